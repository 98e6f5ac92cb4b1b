/*
 * Runs the common setup of every screen in onCreate. The subclass's setContentView runs first,
 * then the toolbar becomes the support action bar when one is found and enabled, then a post to
 * the decor view runs onDelayedAdLoad unless the screen is finishing. Up navigation uses
 * parentClass, which takes the first name from getParentClassNamesArray that loads and is not the
 * activity's own class. The other protected hooks return defaults for subclasses to override.
 */
package net.mivorio.dev341420.app396730;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout and toolbar, and leads up to the parent screen
 * named by getParentClassNamesArray.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Finds whether an activity's parent screen exists, so the toolbar can lead up to it. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // style is not used; reachability depends only on parentClass.
            return parentClass(activity) != null;
        }
    }

    static Class<?> parentClass(Activity activity) {
        // An activity that is not a MivorioActivity, or one with the default null array, has no
        // parent.
        String[] names = activity instanceof MivorioActivity ? ((MivorioActivity) activity).getParentClassNamesArray() : null;
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    // Skipping the activity's own class keeps Up from restarting the same screen.
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next name
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow shows only when isParentReachable says so, and that is false unless
                // overridden.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The screen may have been finished between onCreate and the time the post runs.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    /** Called with the toolbar's swatch colours; -1 means none. */
    protected void onToolbarSwatchReady(int swatch, int secondary) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // inflater and addItems are ignored; the menu is handled by the AppCompat default.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = parentClass(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP reuses a parent already on the back stack and drops the screens above it,
            // and finish ends this one.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Runs once the screen is shown, for the screen's ads. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}
