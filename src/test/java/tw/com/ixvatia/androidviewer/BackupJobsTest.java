/*
 * Drives backup and import through the real launcher under Robolectric. storeDvrs seeds two rows,
 * one with filter data. backup picks the Backup menu item and fills its dialog to get the share
 * chooser, and importFile replays the shared URI as an incoming ACTION_SEND. The tests compare
 * table() snapshots, so a round trip must bring back every stored column but Key, and a wrong
 * password must leave the rows unchanged.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tw.com.ixvatia.dvr.DvrDatabase;
import tw.com.ixvatia.dvr.PacketHeader;

/** B1 share the DVR list as an encrypted file, B2 import such a file shared to the app. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * One application context serves every helper, so each helper's DvrDatabase opens the same
     * table.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. Without it, a cached path would still point FileProvider at the
     * earlier test's folder.
     */
    @Before
    public void forgetTheLastTestsCacheFolder() {
        // FileProvider keeps its paths in a static map; each test has a new data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Runs everything queued on the main looper, so posted UI work such as dialogs and list
     * refreshes has finished before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two DVRs, the second the default one, showing all channels, with two push filters. */
    private void storeDvrs() {
        DvrDatabase db = new DvrDatabase(app);
        db.insertDvr("Shop", "127.0.0.1", "8000", "admin", "1234", 0, 11, 0, 0, 1);
        long home = db.insertDvr("Home", "127.0.0.1", "8001", "user", "5678", 0, 12, 1, 1, 2);
        // array() returns the whole 48-byte backing array; any bytes the two headers leave
        // unfilled are stored as zeros.
        ByteBuffer filters = ByteBuffer.allocate(48);
        filters.put(PacketHeader.encodeHeader(1, 0x1FFBB800, 0xffff, 0xffff, 0xffff, 0, ByteOrder.LITTLE_ENDIAN));
        filters.put(PacketHeader.encodeHeader(0, 0x00000F00, 0x0101, 0x0202, 0x7f, 8, ByteOrder.LITTLE_ENDIAN));
        // Only Home gets filter data, so the round trip also covers a non-null blob next to a row
        // without one.
        db.setSyncStatusAndFilterData(home, 0, filters.array());
        db.close();
    }

    /** Every row's stored values but the Key, in display order. */
    private String table() {
        DvrDatabase db = new DvrDatabase(app);
        // hex() turns the blob into text that getString can compare. Key is left out because rows
        // are compared across a delete and a re-import.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT Name, Address, Port, UserName, Password, ShowAllChannel, DefaultConnection, hex(FilterData), UIOrder FROM DVRInfo ORDER BY UIOrder", null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Puts commas between columns and a newline after the last one, so each row is one
                // line of the snapshot.
                out.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : "\n");
            }
        }
        c.close();
        db.close();
        return out.toString();
    }

    private Activity launch(Intent intent) {
        // setup() runs create, start and resume; the idle that follows lets the launcher's posted
        // work finish.
        Activity launcher = Robolectric.buildActivity(ADvrViewerActivity.class, intent).setup().get();
        idle();
        return launcher;
    }

    /** Menu Backup, file number and password typed into its dialog; returns the share sheet's intent. */
    private Intent backup(String fileNumber, String password) {
        // Uses the package's launch intent, the same one a tap on the app icon sends.
        Activity launcher = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        DvrListJobsTest.menu(launcher, 6);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.file_number_edit)).setText(fileNumber);
        ((EditText) dialog.findViewById(R.id.file_password_edit)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Drains every queued start and keeps the last ACTION_CHOOSER. If Backup started no
        // chooser, the result is null and the callers fail on their next call.
        Intent chooser = null;
        Intent started;
        while ((started = shadowOf(launcher).getNextStartedActivity()) != null) {   // also the start's live view and permission request
            chooser = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : chooser;
        }
        return chooser;
    }

    /** The launcher started by Android for a file shared to the app, the password typed into its dialog. */
    private Activity importFile(Uri file, String password) {
        // Also checks the manifest, because resolveActivity must find an activity that accepts
        // this share. setClassName then makes the intent explicit for buildActivity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, file);
        ResolveInfo target = app.getPackageManager().resolveActivity(share, 0);
        share.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        Activity launcher = launch(share);
        // The prompt is an AppCompat dialog, which is not an android.app.AlertDialog, so it is
        // fetched with getLatestDialog and its first EditText takes the password.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        DvrListJobsTest.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return launcher;
    }

    @Test
    public void backupHandsTheEncryptedFileToTheShareSheet() throws Exception {
        storeDvrs();
        Intent chooser = backup("7", "secret1");
        // The chooser wraps the real ACTION_SEND in EXTRA_INTENT, and that is the intent the
        // asserts look at.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/octet-stream", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("tw.com.ixvatia.androidviewer.fileprovider", uri.getAuthority());
        // The read grant is needed so the app chosen in the sheet can open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The file number "7" appears as "-07" in the name, zero-padded to two digits.
        byte[] file = Files.readAllBytes(new File(app.getCacheDir(), "backupaddrbook-07").toPath());
        InputStream shared = app.getContentResolver().openInputStream(uri);
        // The provider URI must serve exactly the bytes written to the cache file.
        assertArrayEquals(file, shared.readAllBytes());
        shared.close();
        // A plain name is absent from the file, so the rows are not stored as readable text.
        assertFalse(new String(file, "US-ASCII").contains("Shop"));
    }

    @Test
    public void sharedFileWithItsPasswordGivesBackTheSameDvrs() {
        storeDvrs();
        String before = table();
        // Follows chooser, then EXTRA_INTENT, then EXTRA_STREAM to reach the backup's URI.
        Uri file = backup("3", "secret1").<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        DvrDatabase db = new DvrDatabase(app);
        // Changes the table after the backup, so it only matches the snapshot again if the import
        // replaces the whole list.
        db.deleteDvr(1);
        db.insertDvr("Other", "127.0.0.1", "9000", "admin", "1234", 0, 13, 0, 0, 2);
        db.close();

        Activity launcher = importFile(file, "secret1");
        // Other is gone and Shop is back, with every column, blob and order as before.
        assertEquals(before, table());
        assertEquals(Arrays.asList("Shop", "*Home"), DvrListJobsTest.shown(launcher));
        Intent started;
        // Only starts without a component may appear, so opening the default DVR's live view after
        // the import fails here.
        while ((started = shadowOf(launcher).getNextStartedActivity()) != null) {
            assertNull("the default DVR's live view opened over the import", started.getComponent());
        }
        db = new DvrDatabase(app);
        // The imported rows must not share a key.
        Cursor keys = db.getReadableDatabase().rawQuery("SELECT DISTINCT Key FROM DVRInfo", null);
        assertEquals(2, keys.getCount());
        keys.close();
        db.close();
    }

    @Test
    public void wrongPasswordShowsTheParseFailureAndKeepsTheList() {
        storeDvrs();
        Uri file = backup("3", "secret1").<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        DvrDatabase db = new DvrDatabase(app);
        // Other exists only after the backup, so it is in before but not in the file, and a failed
        // import must keep it.
        db.insertDvr("Other", "127.0.0.1", "9000", "admin", "1234", 0, 13, 0, 0, 3);
        db.close();
        String before = table();

        importFile(file, "nothing1");
        // The failure shows as a framework AlertDialog, unlike the password prompt.
        assertEquals(app.getString(R.string.ProfieParseFail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(before, table());
    }
}
