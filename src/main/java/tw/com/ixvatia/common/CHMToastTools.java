/*
 * Shows short messages through one shared Toast, so a new message replaces the one on screen
 * instead of queuing behind it.
 */
package tw.com.ixvatia.common;

import android.content.Context;
import android.widget.Toast;

public class CHMToastTools {
    private static Toast _toast = null;

    public static void cancelText(boolean releasePtr) {
        if (_toast != null)
            _toast.cancel();

        // Releasing makes the next showText build a new Toast from its own context; otherwise the
        // Toast made with the first context keeps being reused.
        if (releasePtr)
            _toast = null;
    }

    public static void showText(Context context, String msg) {
        if (_toast == null)
            _toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        else {
            _toast.cancel();
            _toast.setText(msg);
        }

        _toast.show();
    }
}
