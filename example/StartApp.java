import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.DvrStandIn;
import tw.com.ixvatia.androidviewer.R;
import tw.com.ixvatia.dvr.DvrDatabase;

/**
 * Starts the app as Android would, with Robolectric as the host: the stand-in DVR on a loopback
 * port, one DVR stored that points at it, then the activity the manifest names as launcher, and
 * prints what the screen shows. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        DvrStandIn dvr = new DvrStandIn();
        // Port 0 lets the system choose a free port. The returned port is the one stored in the
        // row and printed below.
        int port = dvr.start("127.0.0.1", 0);
        DvrDatabase db = new DvrDatabase(RuntimeEnvironment.getApplication());
        db.insertDvr("Stand-in DVR", "127.0.0.1", String.valueOf(port), "admin", "1234", 0, 1, 0, 0, 1);
        db.close();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's launcher class is loaded by name, and asSubclass checks that it is an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume. Idling the main looper then
        // runs whatever those steps posted.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        ListView list = activity.findViewById(R.id.dvrListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build a fresh row for each position.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.dvrTitle);
            System.out.println("  DVR " + (i + 1) + ": " + title.getText() + "  (stand-in DVR at 127.0.0.1:" + port + ")");
        }
        dvr.stop();
    }
}
