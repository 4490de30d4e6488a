package com.dralerio.lagureggaebarat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the screens: sets the content view through the subclass's hook and shows the
 * action bar when the subclass enables it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    static class ActivityHelper {

        /** Whether the activity names a parent activity to navigate up to. */
        boolean isParentReachable(Activity activity, String theme) {
            // Only checks that a parent name is declared for the activity; the theme argument is
            // not consulted.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass hook runs after super.onCreate, and the action bar is looked up only
        // afterwards, so the bar in place once the content is set is the one that gets hidden.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A null action bar, as with a theme that has none, is left alone; isToolbarEnabled only
        // decides whether an existing bar is hidden.
        if (actionBar != null && !isToolbarEnabled()) {
            actionBar.hide();
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // The inflater and the detail flag are ignored; the result is the framework default for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
