/*
 * Toggles full-screen mode by hiding or showing the activity's action bar. newInstance always
 * returns the action-bar variant, and toggleFullScreen returns false when it changed nothing.
 */
package tw.com.ixvatia.common;

import android.app.Activity;

public abstract class VersionedFullScreenSwitch {
    public static VersionedFullScreenSwitch newInstance() {
        return new HoneycombFullScreenSwitch();
    }

    public abstract boolean toggleFullScreen(Activity activity, boolean isFullScreen);

    private static class OldFullScreenSwitch extends VersionedFullScreenSwitch {
        public boolean toggleFullScreen(Activity activity, boolean isFullScreen) {
            return false;
        }
    }

    private static class HoneycombFullScreenSwitch extends VersionedFullScreenSwitch {
        public boolean toggleFullScreen(Activity activity, boolean isFullScreen) {
            // Activities without an action bar get false and are left as they are.
            if(activity.getActionBar() == null)
                return false;

            if(isFullScreen)
                activity.getActionBar().hide();
            else
                activity.getActionBar().show();

            return true;
        }
    }
}
