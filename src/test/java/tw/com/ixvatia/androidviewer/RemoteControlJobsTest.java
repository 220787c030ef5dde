/*
 * Opens RemoteControlActivity as a user would: the launcher is built from the launch intent, the
 * DVR row's remote-control button is clicked, and the intent it started is built into the screen.
 * Tests then click keys, touch the PTZ and touchpad tabs, or change the DVR's info properties, and
 * poll with waitUntil until the rule's DVR has recorded the sessions, keys or relay state they
 * expect. Every controller opened is kept in opened and torn down after each test, newest first.
 * awaitKeys flattens remoteKeys, which holds four ints per key, and compares the whole sequence.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ixvatia.androidviewer.StandInDvrRule.waitUntil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.FragmentTabHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs R1-R5: the remote control opened from a row of the launcher, against the stand-in DVR.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlJobsTest {
    @Rule
    public StandInDvrRule device = new StandInDvrRule();
    /**
     * Controllers in the order they were opened, remote controls after the launcher they came
     * from.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // Newest first, so each remote control closes before its launcher.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    /** The launcher, started from the manifest's launcher intent. */
    static ADvrViewerActivity launcher(List<ActivityController<?>> opened) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tw.com.ixvatia.androidviewer");
        ActivityController<ADvrViewerActivity> controller = Robolectric.buildActivity(ADvrViewerActivity.class, launch).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The shown row of the DVR with that id. */
    static View row(ADvrViewerActivity launcher, long id) {
        ListView list = launcher.findViewById(R.id.dvrListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The item id at the absolute position of each shown child is compared with the row
            // id; a row not shown fails with an AssertionError.
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == id) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** Clicks the row's remote-control button and builds the screen it starts. */
    static RemoteControlActivity openRemoteControl(ADvrViewerActivity launcher, long id, List<ActivityController<?>> opened) {
        row(launcher, id).findViewById(R.id.remoteControlButton).performClick();
        // Robolectric only records the started activity, so it is built by hand from that intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RemoteControlActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RemoteControlActivity> controller = Robolectric.buildActivity(RemoteControlActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Waits for an error dialog with that text, clicks its OK. */
    static void confirmMessage(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // Polls until the latest dialog is showing with exactly the expected message.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted, such as finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RemoteControlActivity connected() {
        long id = device.addDvr("Shop", "admin", "1234");
        RemoteControlActivity rc = openRemoteControl(launcher(opened), id, opened);
        // Only once streaming is set do keys reach the DVR.
        waitUntil(() -> rc.streaming);
        return rc;
    }

    private void awaitKeys(int... expected) {
        // Waits for at least as many entries as expected, then compares them all, so an extra
        // entry fails as well.
        waitUntil(() -> device.dvr.remoteKeys.size() >= expected.length / 4);
        int[] got = new int[device.dvr.remoteKeys.size() * 4];
        for (int i = 0; i < got.length; i++) {
            // Entry i / 4, field i % 4: i = 5 reads field 1 of entry 1.
            got[i] = device.dvr.remoteKeys.get(i / 4)[i % 4];
        }
        assertArrayEquals(expected, got);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static int image(View button) {
        // The resource id the button's drawable was created from, so state images can be compared
        // by id.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowButtonOpensTheRemoteControlConnectedToThatDvr() {
        RemoteControlActivity rc = connected();
        // Exactly one session is open with the DVR.
        assertEquals(1, device.dvr.openSessions.get());
        assertTrue(rc.findViewById(R.id.rcKeyMenu).isShown());
    }

    @Test
    public void aDvrLackingRemoteControlGetsTheRefusal() {
        long id = device.addDvr("Shop", "admin", "1234");
        ADvrViewerActivity launcher = launcher(opened);
        // Each row gives an info property, a value that lacks the feature, and the message
        // expected.
        Object[][] lacks = {{"HC", "65536", R.string.NotSupportRemoteControl}, {"FV", "1.2.0.97", R.string.NotSupportRemoteControl},
                {"PRC1", "0", R.string.NoPermission}, {"RC", "0", R.string.NotEnableRemoteControl}};
        for (Object[] lack : lacks) {
            // The old value is restored after each case, so each opening lacks only one property.
            String kept = device.dvr.info.getProperty((String) lack[0]);
            device.dvr.info.setProperty((String) lack[0], (String) lack[1]);
            RemoteControlActivity rc = openRemoteControl(launcher, id, opened);
            confirmMessage((Integer) lack[2]);
            // After OK the screen closes itself.
            assertTrue(rc.isFinishing());
            device.dvr.info.setProperty((String) lack[0], kept);
        }
    }

    @Test
    public void keypadKeysReachTheDvr() {
        RemoteControlActivity rc = connected();
        for (int key : new int[] {R.id.rcKeyMenu, R.id.rcKeyDown, R.id.rcKeyEnter, R.id.rcKeyNum5}) {
            rc.findViewById(key).performClick();
        }
        // Each key sends one entry with 0x41 first and the key's code second.
        awaitKeys(0x41, 0x80000007, 0, 0, 0x41, 0x8000000a, 0, 0, 0x41, 0x80000008, 0, 0, 0x41, 0x80000011, 0, 0);
    }

    @Test
    public void ptzTabKeysReachTheDvrOnPressAndRelease() {
        RemoteControlActivity rc = connected();
        ((FragmentTabHost) rc.findViewById(R.id.tabhostRemoteControl)).setCurrentTabByTag("b");
        waitUntil(() -> rc.findViewById(R.id.rcPtzUp) != null);
        View up = rc.findViewById(R.id.rcPtzUp);
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        rc.findViewById(R.id.rcKeyEnter).performClick();
        // The press sends two entries and the release one, 0x2d, the second press code without its
        // top bit; Enter follows.
        awaitKeys(0x41, 0x80000024, 0, 0, 0x41, 0x8000002d, 0, 0, 0x41, 0x2d, 0, 0, 0x41, 0x80000008, 0, 0);
    }

    @Test
    public void touchpadClicksAndMovesReachTheDvr() throws Exception {
        RemoteControlActivity rc = connected();
        ((FragmentTabHost) rc.findViewById(R.id.tabhostRemoteControl)).setCurrentTabByTag("c");
        waitUntil(() -> rc.findViewById(R.id.rcTouchPad) != null);
        View pad = rc.findViewById(R.id.rcTouchPad);
        // a click gives press and release together at 200 ms; a held press after it, the press at
        // 200 ms and the release only when let go
        for (int button : new int[] {R.id.rcMouseL, R.id.rcMouseR}) {
            // The release code is the press code plus 0x100: 0x102 is released as 0x202.
            int code = button == R.id.rcMouseL ? 0x102 : 0x103;
            touch(rc.findViewById(button), MotionEvent.ACTION_DOWN, 1, 1);
            touch(rc.findViewById(button), MotionEvent.ACTION_UP, 1, 1);
            awaitKeys(0x52, code, 0, 0, 0x52, code + 0x100, 0, 0);
            touch(rc.findViewById(button), MotionEvent.ACTION_DOWN, 1, 1);
            awaitKeys(0x52, code, 0, 0, 0x52, code + 0x100, 0, 0, 0x52, code, 0, 0);
            // Holds the press before it is let go.
            Thread.sleep(100);
            touch(rc.findViewById(button), MotionEvent.ACTION_UP, 1, 1);
            awaitKeys(0x52, code, 0, 0, 0x52, code + 0x100, 0, 0, 0x52, code, 0, 0, 0x52, code + 0x100, 0, 0);
            // Cleared so the right button's sequence starts from empty.
            device.dvr.remoteKeys.clear();
        }
        // Two taps on the pad give the single entry 0x302.
        for (int tap = 0; tap < 2; tap++) {
            touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
            touch(pad, MotionEvent.ACTION_UP, 50, 50);
        }
        // Moves are scaled by display density: 30 × density right and 20 × density up arrive as
        // (30, -20).
        float density = rc.getDisplayDensity();
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        // The first move stays at the down point, so it adds no distance.
        touch(pad, MotionEvent.ACTION_MOVE, 50, 50);
        touch(pad, MotionEvent.ACTION_MOVE, 50 + 30 * density, 50 - 20 * density);
        touch(pad, MotionEvent.ACTION_UP, 50 + 30 * density, 50 - 20 * density);
        awaitKeys(0x52, 0x302, 0, 0, 0x52, 4, 30, -20);
    }

    @Test
    public void relayKeysShowTheRelayStateAndSwitchTheRelay() {
        device.dvr.info.setProperty("RP02", "7");
        // Only relay bit 0 is on at start.
        device.dvr.relays = 0x1;
        RemoteControlActivity rc = connected();
        int[] keys = {R.id.rcKeyCtrl1, R.id.rcKeyCtrl2, R.id.rcKeyCtrl3, R.id.rcKeyCtrl4};
        // Key 1 shows on, key 2 off, and key 4 disabled.
        waitUntil(() -> image(rc.findViewById(keys[0])) == R.drawable.rc_ctrl_on);
        assertEquals(R.drawable.rc_ctrl_off, image(rc.findViewById(keys[1])));
        assertEquals(R.drawable.rc_ctrl_disable, image(rc.findViewById(keys[3])));
        rc.findViewById(R.id.rcCtrlGroup).performClick();
        // The disabled key 4 sends nothing; key 2 sends the one entry and sets bit 1, so relays
        // becomes 0x3.
        rc.findViewById(keys[3]).performClick();
        rc.findViewById(keys[1]).performClick();
        awaitKeys(0x41, 0x8000002a, 0, 0);
        waitUntil(() -> image(rc.findViewById(keys[1])) == R.drawable.rc_ctrl_on);
        assertEquals(0x3, device.dvr.relays);
    }
}
