/*
 * Robolectric tests for DVRs stored under a P2P id: the app fetches a key from the key server,
 * caches it in the DVR row, and reaches the device through a tunnel. Before each test, the JVM's
 * HTTP proxy and the per-id tunnel system properties all point at the port of the DVR the rule
 * runs; after each test every opened screen is destroyed and the properties are cleared.
 * device.dvr.p2pIds decides which ids the key server answers for, and storedKey reads the cached
 * key straight from the database to show whether it was written, kept or cleared. The launcher,
 * row and remote-control helpers come from RemoteControlJobsTest.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ixvatia.androidviewer.RemoteControlJobsTest.confirmMessage;
import static tw.com.ixvatia.androidviewer.RemoteControlJobsTest.launcher;
import static tw.com.ixvatia.androidviewer.RemoteControlJobsTest.openRemoteControl;
import static tw.com.ixvatia.androidviewer.RemoteControlJobsTest.row;
import static tw.com.ixvatia.androidviewer.StandInDvrRule.waitUntil;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.ixvatia.dvr.DvrDatabase;

/**
 * Job X1: DVRs stored under a P2P id, reached through the key server and the tunnel stand-in. The
 * checker's fixed key-server host is reached through the stand-in as the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PJobsTest {
    /** Ids whose de-interleaved first 12 characters are the stand-in's ID; odd and even last character. */
    static final String ODD_ID = "ABCDEFGHIJKLMNOPQRS1", EVEN_ID = "ABCDEFGHIJKLMNOPQRS2";
    /** An id whose device id is not the stand-in's, and one the key server does not know. */
    static final String OTHER_ID = "ZBCDEFGHIJKLMNOPQRS3", UNKNOWN_ID = "ABCDEFGHIJKLMNOPQRS5";

    @Rule
    public StandInDvrRule device = new StandInDvrRule();
    /**
     * Controllers are added in the order the screens were opened; closeScreens destroys them
     * newest first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Each insert bumps rows, so the two values derived from it differ between the DVRs stored in
     * one test.
     */
    private int rows = 0;

    @Before
    public void pointTheKeyServerAndTunnelAtTheStandIn() {
        device.dvr.info.setProperty("ID", "ACEGIKLJHFDB");
        // With the proxy set, HTTP requests to the key server's fixed host go to the rule's port,
        // and each tunnel.<id> property sends that id's tunnel to the same port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(device.port));
        for (String id : new String[] {ODD_ID, EVEN_ID, OTHER_ID, UNKNOWN_ID}) {
            System.setProperty("tunnel." + id, "127.0.0.1:" + device.port);
        }
    }

    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        // The properties are JVM-wide, so they are cleared for the tests that run after this one
        // in the same process.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        for (String id : new String[] {ODD_ID, EVEN_ID, OTHER_ID, UNKNOWN_ID}) {
            System.clearProperty("tunnel." + id);
        }
    }

    private long addP2PDvr(String p2pId) {
        DvrDatabase db = new DvrDatabase(RuntimeEnvironment.getApplication());
        long id = db.insertDvr("DVR " + p2pId, p2pId, String.valueOf(device.port), "admin", "1234", 0, 0x5A000000 + rows, 0, 0, ++rows);
        db.close();
        return id;
    }

    /** The row's cached key while it is valid, else "". */
    private String storedKey(long id) {
        DvrDatabase db = new DvrDatabase(RuntimeEnvironment.getApplication());
        Cursor row = db.getDvr(id);
        String key = row.getString(row.getColumnIndex("P2PKey"));
        long expires = row.getLong(row.getColumnIndex("P2PKeyExpireDate"));
        row.close();
        db.close();
        // The expiry is compared in seconds; an expired key, or an expiry of 0, reads as "".
        return expires > System.currentTimeMillis() / 1000 ? key : "";
    }

    @Test
    public void theKeyComesFromTheKeyServerThenFromTheCachedColumns() {
        long far = addP2PDvr(ODD_ID);
        long unknown = addP2PDvr(UNKNOWN_ID);
        device.dvr.p2pIds.add(ODD_ID);
        ADvrViewerActivity launcher = launcher(opened);
        RemoteControlActivity first = openRemoteControl(launcher, far, opened);
        waitUntil(() -> first.streaming);
        // The first session gets the key from the key server and caches a 28-character key in the
        // row.
        assertEquals(28, storedKey(far).length());
        opened.remove(opened.size() - 1).pause().stop().destroy();

        // The key server no longer answers for ODD_ID, so the second session can only stream with
        // the cached key.
        device.dvr.p2pIds.clear();
        RemoteControlActivity second = openRemoteControl(launcher, far, opened);
        waitUntil(() -> second.streaming);

        // UNKNOWN_ID was never added to p2pIds, so with no cached key the connection fails.
        openRemoteControl(launcher, unknown, opened);
        confirmMessage(R.string.ConnectionFail);
    }

    @Test
    public void liveViewRunsThroughTheTunnel() {
        long far = addP2PDvr(EVEN_ID);
        device.dvr.p2pIds.add(EVEN_ID);
        ADvrViewerActivity launcher = launcher(opened);
        ListView list = launcher.findViewById(R.id.dvrListView);
        View row = row(launcher, far);
        list.performItemClick(row, list.getPositionForView(row), far);
        list.performItemClick(row, list.getPositionForView(row), far);
        // The viewer is built from the intent the launcher started for a result after the two
        // clicks on the DVR's row.
        ActivityController<DecoderActivity> viewer = Robolectric.buildActivity(DecoderActivity.class,
                shadowOf(launcher).getNextStartedActivityForResult().intent).setup();
        opened.add(viewer);
        waitUntil(() -> {
            // ReadPic(0) is null until a frame has been decoded; the check waits until the pixel
            // at (80, 60) is strongly red.
            Bitmap picture = viewer.get().videoDecoder == null ? null : (Bitmap) viewer.get().videoDecoder.ReadPic(0);
            return picture != null && Color.red(picture.getPixel(80, 60)) > 200 && Color.green(picture.getPixel(80, 60)) < 60;
        });
        assertEquals(28, storedKey(far).length());
    }

    @Test
    public void pushRegistrationRunsThroughTheTunnelAndAFailureClearsTheTriedRowsKey() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE).edit().putString("regIdFCM", "token-1").commit();
        app.getSharedPreferences("NotifyID", Context.MODE_PRIVATE).edit().putString("DeviceMacAddress", "02:00:00:00:00:01").commit();
        long far = addP2PDvr(ODD_ID);
        long other = addP2PDvr(OTHER_ID);
        device.dvr.p2pIds.add(ODD_ID);
        device.dvr.p2pIds.add(OTHER_ID);
        ADvrViewerActivity launcher = launcher(opened);
        // Registration for the ODD_ID row runs through the tunnel, and the toggle turns on only
        // after the DVR has taken the push.
        row(launcher, far).findViewById(R.id.pushnotifyButton).performClick();
        waitUntil(() -> ((ToggleButton) row(launcher, far).findViewById(R.id.pushnotifyButton)).isChecked());
        assertEquals(1, device.dvr.pushes.size());
        assertTrue(device.dvr.pushes.get(0).on);
        assertEquals("token-1", device.dvr.pushes.get(0).token);

        ListView list = launcher.findViewById(R.id.dvrListView);
        View row = row(launcher, far);
        list.performItemClick(row, list.getPositionForView(row), far);
        // OTHER_ID's device id is not the one the DVR reports, so registration fails, and the
        // failure clears the cached key of the row that was tried.
        row(launcher, other).findViewById(R.id.pushnotifyButton).performClick();
        confirmMessage(R.string.Register_Dvr_Pushnotify_Fail);
        assertEquals("", storedKey(other));
    }
}
