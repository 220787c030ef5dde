package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import tw.com.ixvatia.dvr.DvrDatabase;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherFromTheManifestListsTheStoredDvrs() throws Exception {
        DvrDatabase db = new DvrDatabase(RuntimeEnvironment.getApplication());
        db.insertDvr("Shop", "127.0.0.1", "80", "admin", "1234", 0, 1, 0, 0, 1);
        db.insertDvr("Home", "127.0.0.1", "80", "admin", "1234", 0, 2, 0, 0, 2);
        db.close();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tw.com.ixvatia.androidviewer");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.dvrListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Shop", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.dvrTitle)).getText().toString());
        assertEquals("Home", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.dvrTitle)).getText().toString());
    }
}
