/*
 * A JUnit rule that starts a DvrStandIn on a free loopback port before each test and stops it
 * after. Its helpers are used between those two steps. addDvr stores a DvrDatabase row that points
 * at the current port, so it only works after before() has set port. waitUntil repeatedly drains
 * the main looper, so work that the app's background threads post there runs while the test polls
 * for its condition.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.DvrStandIn;
import tw.com.ixvatia.dvr.DvrDatabase;

/**
 * What the job tests share: the stand-in DVR on a free loopback port for each test, DVR rows that
 * point at it, and waiting for the app's threads while the main looper runs.
 */
public class StandInDvrRule extends ExternalResource {
    public final DvrStandIn dvr = new DvrStandIn();
    /**
     * Zero until before() runs; after that it is the port the system picked, because start is
     * given port 0.
     */
    public int port;

    @Override
    protected void before() throws Throwable {
        port = dvr.start("127.0.0.1", 0);
    }

    @Override
    protected void after() {
        try {
            dvr.stop();
        } catch (IOException e) {
            // already stopped
        }
    }

    /** Stores a DVR at the end of the display order that points at the stand-in; returns its id. */
    public long addDvr(String name, String user, String password) {
        DvrDatabase db = new DvrDatabase(RuntimeEnvironment.getApplication());
        // The existing rows are counted so the new DVR goes last. With two rows stored, count is
        // 2, so the row gets order 3 and the value 0x1A2B3C42; every row added this way gets a
        // different value.
        Cursor all = db.getAllDvrs();
        int count = all.getCount();
        // The cursor is closed before the insert, so only the database handle is still open when
        // the row is written.
        all.close();
        long id = db.insertDvr(name, "127.0.0.1", String.valueOf(port), user, password, 0, 0x1A2B3C40 + count, 0, 0, count + 1);
        db.close();
        return id;
    }

    /** Grants the permissions the launcher asks for at start, so that it asks nothing. */
    public static void grantLauncherPermissions() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds; fails after 15 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is taken once. The condition is checked after every idle, so a condition
        // that comes true on the last pass still passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs everything queued on the main looper. Without it, conditions that depend
            // on results posted to the UI thread would never become true.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping; the 15-second deadline still ends
                // the wait.
                Thread.currentThread().interrupt();
            }
        }
    }
}
