package com.dralerio.lagureggaebarat;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

// The start of a screen: mvn -q test -Dtest=Launch -Dscreen=Audio609716 (any of the four).
// Starts it as the host would, prints what it shows and writes the window to target/<screen>.png.
// Without -Dscreen it does nothing.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreenHost.Binding.class, ScreenHost.Dialogs.class})
public class Launch {

    // Passes without doing anything unless the screen property is set.
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen");
        if (screen == null || screen.length() == 0)
            return;
        ScreenHost host = new ScreenHost();
        try {
            // The screen is the name of a class in this package, e.g. Audio609716.
            Activity activity = host.start(Class.forName(Launch.class.getPackage().getName() + "." + screen)
                    .asSubclass(Activity.class)).get();
            System.out.print(ScreenHost.describe(activity.getWindow().getDecorView()));
            File png = new File("target", screen + ".png").getAbsoluteFile();
            ScreenHost.writePng(activity, png);
            System.out.println("Window written to " + png);
        } finally {
            // Closed even when starting the screen or writing the file fails.
            host.close();
        }
    }
}
