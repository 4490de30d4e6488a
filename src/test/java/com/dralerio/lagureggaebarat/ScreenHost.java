package com.dralerio.lagureggaebarat;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The host's part for a screen under Robolectric: the device it runs on (storage mounted, media
// info with a duration for any source, an asset known to the media shadows by its place in the
// package), the remote entries at http://localhost:8089/ served from 127.0.0.1:8089, started
// services handed to their services and bound services connected (HostServices), and what the
// screen shows, as text and as a PNG.
public class ScreenHost {

    /**
     * Every media source reports 200000 ms, which the screens show as 3:20.
     */
    public static final int DURATION = 200000;
    private static final String BASE = "http://localhost:8089/";

    public final Application app = RuntimeEnvironment.getApplication();
    public final HostServices services = new HostServices();
    public final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();  //requests per path
    public volatile boolean statusPageFails;  //the streams' 7.html pages answer 404
    private final HttpServer server;

    public ScreenHost() throws Exception {
        // The fixed port matches BASE, where the screens' remote entries point.
        server = bind();
        server.createContext("/", this::serve);
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Asset descriptors turn into "asset@<offset>", so a test can register tags for an asset
        // through assetSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> assetSource(offset));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This is set last, once the server and shadows are ready. The static shadows reach the
        // host through it, so only the newest host is served.
        current = this;
    }

    private static ScreenHost current;

    // Test classes that start screens name the two shadows below in @Config(shadows = ...).

    // Connects a bound service the way the system does: the host's instance of the intent's
    // service (the one started intents reach too), its onBind, onServiceConnected posted.
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {

        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            try {
                // The service instance comes from the host's HostServices, so a bound connection
                // and started intents share one instance.
                final Service service = current.services.get(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class));
                // onServiceConnected is posted, not called, so the caller sees bindService return
                // before the connection arrives, as on a device.
                new Handler(Looper.getMainLooper()).post(
                        () -> connection.onServiceConnected(intent.getComponent(), service.onBind(intent)));
                return true;
            } catch (ClassNotFoundException e) {
                // A component class that cannot be loaded is reported the same way the system
                // reports a failed bind.
                return false;
            }
        }
    }

    // Managed dialogs as Android keeps them (Robolectric keeps its own): prepared each time they
    // are shown, saved and restored with a recreated screen.
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {

        @ForType(Activity.class)
        interface ManagedDialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct runs Activity's own showDialog instead of Robolectric's, so onPrepareDialog
            // runs and the dialog goes into the saved state.
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    // The port may be held by a run in another worktree of this machine: wait for it.
    private static HttpServer bind() throws Exception {
        // Up to 1200 retries 100 ms apart give about 120 s before the BindException is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                if (tries == 1200)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    // The data source the media shadows see for an asset descriptor starting at that offset.
    public static String assetSource(long offset) {
        return "asset@" + offset;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Every request is counted, 404s included, before it is answered; tests use these counts
        // to check that a page was asked for only once.
        hits.merge(path, 1, Integer::sum);
        int code = 200;
        String type = "audio/wav";
        // Any other path answers 2044 zero bytes as audio/wav, so a cached download ends up as a
        // non-empty file.
        byte[] body = new byte[2044];
        if (path.endsWith(".m3u")) {
            type = "audio/x-mpegurl";
            // Each list expands to the two web entries, titled "Web Track 1" and "Web Track 2".
            body = ("#EXTM3U\n#EXTINF:-1,Web Track 1\n" + BASE + "web1.wav\n#EXTINF:-1,Web Track 2\n" + BASE + "web2.wav\n")
                    .getBytes("UTF-8");
        } else if (path.endsWith("/7.html")) {
            type = "text/html";
            code = statusPageFails ? 404 : 200;
            // ScreenJobsTest reads these fields back: 12 and 9 as current listeners, 30 as peak,
            // 100 as max, 128 as bitrate and "Live Song" as the song.
            body = ("<html><body>" + (statusPageFails ? "Not found" : "12,1,30,100,9,128,Live Song")
                    + "</body></html>").getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // A 404 still sends its "Not found" body, since the length passed is the body's, never -1.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public int hits(String path) {
        Integer count = hits.get(path);
        return count != null ? count : 0;
    }

    public <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Work that setup started in the service and in background tasks finishes before the test
        // looks at the screen.
        settle();
        return controller;
    }

    // Runs what the screen set going until nothing is pending.
    public void settle() throws Exception {
        services.run();
    }

    public void close() {
        server.stop(0);
        services.destroy();
    }

    // The shown text views, image buttons and seek bars, one a line, in the order of the views.
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group drops all
        // its children.
        if (!view.isShown())
            return;
        // Text views with empty text are left out, and image views show up only when they have a
        // content description.
        if (view instanceof TextView && ((TextView) view).getText().length() != 0)
            out.append(((TextView) view).getText()).append('\n');
        else if (view instanceof SeekBar)
            out.append("[seek bar ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax()).append("]\n");
        else if (view instanceof ImageView && view.getContentDescription() != null)
            out.append('[').append(view.getContentDescription()).append("]\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
