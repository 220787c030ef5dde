/*
 * Exercises the DVR list screens end to end under Robolectric. Rows are seeded through
 * DvrDatabase, and each screen is built from the intent the launcher actually started. Results are
 * read both from the screen (shown, sorted, fields) and from the table. When a test moves to
 * another screen it pauses and stops the launcher, then restarts and resumes it, so the list
 * reloads from the database on return. menu, views and shown are package-level so BackupJobsTest
 * reuses them.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.DatabaseListView;

import tw.com.ixvatia.dvr.DvrDatabase;

/** The DVR list jobs L1-L10, each from the launcher (or the screen the app opens) to its result. */
@RunWith(RobolectricTestRunner.class)
public class DvrListJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private long insert(String name, int order, int defaultConnection) {
        DvrDatabase db = new DvrDatabase(app);
        // A defaultConnection of 1 makes the row the one whose live view opens at start, as
        // defaultDvrOpensItsLiveViewAtStart shows.
        long id = db.insertDvr(name, "127.0.0.1", "80", "admin", "1234", 0, order, 0, defaultConnection, order);
        db.close();
        return id;
    }

    /** Name=UIOrder pairs of the table, in display order. */
    private String table() {
        DvrDatabase db = new DvrDatabase(app);
        Cursor c = db.getReadableDatabase().rawQuery("SELECT Name, UIOrder FROM DVRInfo ORDER BY UIOrder", null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            // Adds a space only between pairs, giving strings such as "A=1 C=2 B=3".
            out.append(out.length() == 0 ? "" : " ").append(c.getString(0)).append('=').append(c.getInt(1));
        }
        c.close();
        db.close();
        return out.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<ADvrViewerActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ADvrViewerActivity> controller = Robolectric.buildActivity(ADvrViewerActivity.class, launch).setup();
        idle();
        return controller;
    }

    /** What the launcher's list shows, top to bottom. */
    static List<String> shown(Activity launcher) {
        ListView list = launcher.findViewById(R.id.dvrListView);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        // Asks the adapter for a fresh row per position (convertView null), so the names come from
        // the data rather than from what is laid out. A list with no adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.dvrTitle)).getText().toString());
        }
        return names;
    }

    private static void pick(Activity launcher, int position) {
        // Goes through the list's item click listener, the same path as a tap, which selects the
        // row in the launcher.
        shadowOf((ListView) launcher.findViewById(R.id.dvrListView)).performItemClick(position);
        idle();
    }

    /**
     * Collects depth-first, the root before its children and the children in order. Index 0 is
     * therefore the first match in layout order, and fields relies on this to read name, address,
     * port, user and password.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static DeviceEditView form(Activity modify) {
        return views(modify.getWindow().getDecorView(), DeviceEditView.class).get(0);
    }

    /** Name, address, port, user and password as the form shows them. */
    private static List<String> fields(DeviceEditView form) {
        List<String> texts = new ArrayList<>();
        for (EditText field : views(form, EditText.class)) {
            texts.add(field.getText().toString());
        }
        return texts;
    }

    /** Picks an item of the activity's own options menu, as the menu shows it. */
    static MenuItem menu(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        // Only onPrepareOptionsMenu fills the menu here, so id must be an item that method adds.
        // The returned item lets callers read its title after the selection.
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        activity.onOptionsItemSelected(item);
        idle();
        return item;
    }

    @Test
    public void openListsStoredDvrsAsksPermissionsChecksPhoneIdAndClearsNotifications() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification first, so the launch must be what cancels it.
        notifications.notify(1, new Notification.Builder(app, "x").setSmallIcon(R.drawable.icon).build());
        Activity empty = launch().get();
        assertEquals(Arrays.asList(), shown(empty));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(16, shadowOf(empty).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(empty).getLastRequestedPermission().requestedPermissions).contains("android.permission.CAMERA"));
        // With no ANDROID_ID set yet, the launch shows the Need_Wifi_MacAddress_Message prompt.
        assertEquals(app.getString(R.string.Need_Wifi_MacAddress_Message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        insert("Shop", 1, 0);
        long home = insert("Home", 2, 0);
        DvrDatabase db = new DvrDatabase(app);
        // Home differs from Shop only by this call, and it is the row listed with the star.
        db.setSyncStatus(home, 0);
        db.close();
        Activity filled = launch().get();
        assertEquals(Arrays.asList("Shop", "*Home"), shown(filled));
        // "0123456789abcdef" becomes "456789ABCDEF": the last twelve characters, upper-cased.
        assertEquals("456789ABCDEF", app.getSharedPreferences("NotifyID", 0).getString("DeviceMacAddress", null));
    }

    @Test
    public void searchShowsTheDvrsWhoseNameMatches() {
        insert("Shop", 1, 0);
        insert("Home", 2, 0);
        insert("Shed", 3, 0);
        Activity launcher = launch().get();
        EditText search = launcher.findViewById(R.id.dvrListSearch);
        // "Sh" matches Shop and Shed and keeps their stored order; clearing the text brings all
        // three back.
        search.setText("Sh");
        idle();
        assertEquals(Arrays.asList("Shop", "Shed"), shown(launcher));
        search.setText("");
        idle();
        assertEquals(Arrays.asList("Shop", "Home", "Shed"), shown(launcher));
    }

    @Test
    public void addSavesTheFormAndCancelLeavesTheList() {
        ActivityController<ADvrViewerActivity> launcher = launch();
        launcher.get().findViewById(R.id.btnAddDVR).performClick();
        Intent add = shadowOf(launcher.get()).getNextStartedActivity();
        // -1 in DeviceIndex asks the form for a new row.
        assertEquals(-1, add.getExtras().get("DeviceIndex"));
        // Stopping the launcher here and resuming it later mirrors leaving and returning, which is
        // when the list reloads.
        launcher.pause().stop();
        Activity modify = Robolectric.buildActivity(ModifyActivity.class, add).setup().get();
        List<EditText> inputs = views(form(modify), EditText.class);
        inputs.get(0).setText("Shop");
        inputs.get(1).setText("127.0.0.1");
        inputs.get(2).setText("8000");
        inputs.get(3).setText("user");
        inputs.get(4).setText("5678");
        form(modify).saveButton.performClick();
        assertTrue(modify.isFinishing());
        launcher.restart().resume();
        idle();
        assertEquals(Arrays.asList("Shop"), shown(launcher.get()));
        DvrDatabase db = new DvrDatabase(app);
        Cursor row = db.getAllDvrs();
        row.moveToFirst();
        // Columns 2 to 5 of getAllDvrs hold address, port, user and password.
        assertEquals("127.0.0.1 8000 user 5678", row.getString(2) + " " + row.getString(3) + " " + row.getString(4) + " " + row.getString(5));
        row.close();
        db.close();

        launcher.get().findViewById(R.id.btnAddDVR).performClick();
        launcher.pause().stop();
        modify = Robolectric.buildActivity(ModifyActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
        views(form(modify), EditText.class).get(0).setText("Mistake");
        form(modify).cancelButton.performClick();
        assertTrue(modify.isFinishing());
        launcher.restart().resume();
        idle();
        assertEquals(Arrays.asList("Shop"), shown(launcher.get()));
        // Cancel wrote nothing, and the saved row got order 1.
        assertEquals("Shop=1", table());
    }

    @Test
    public void editShowsTheStoredValuesAndSavesTheChange() {
        insert("Shop", 1, 0);
        long home = insert("Home", 2, 0);
        ActivityController<ADvrViewerActivity> launcher = launch();
        pick(launcher.get(), 1);
        launcher.get().findViewById(R.id.btnEditDVR).performClick();
        Intent edit = shadowOf(launcher.get()).getNextStartedActivity();
        // Edit carries the selected row's key, not its list position.
        assertEquals(home, edit.getExtras().get("DeviceIndex"));
        launcher.pause().stop();
        Activity modify = Robolectric.buildActivity(ModifyActivity.class, edit).setup().get();
        assertEquals(Arrays.asList("Home", "127.0.0.1", "80", "admin", "1234"), fields(form(modify)));
        List<EditText> inputs = views(form(modify), EditText.class);
        inputs.get(0).setText("Office");
        inputs.get(4).requestFocus();   // the user looks at the password field, then saves
        // Saving with the password focused must keep its stored value: the name becomes Office
        // while 1234 stays.
        form(modify).saveButton.performClick();
        launcher.restart().resume();
        idle();
        assertEquals(Arrays.asList("Shop", "Office"), shown(launcher.get()));
        DvrDatabase db = new DvrDatabase(app);
        Cursor row = db.getDvr(home);
        assertEquals("Office 1234", row.getString(1) + " " + row.getString(5));
        row.close();
        db.close();
    }

    @Test
    public void deleteAfterConfirmRenumbersTheOrder() {
        insert("Shop", 1, 0);
        insert("Home", 2, 0);
        insert("Shed", 3, 0);
        Activity launcher = launch().get();
        pick(launcher, 0);
        launcher.findViewById(R.id.btnDeleteDVR).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Home", "Shed"), shown(launcher));
        // Orders are renumbered from 1 with no gap left by the deleted row.
        assertEquals("Home=1 Shed=2", table());
    }

    /** The names the reorder screen shows, top to bottom. */
    private static List<String> sorted(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads each position's bound row, so every row must be laid out on the screen.
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.sortItemTextView)).getText().toString());
        }
        return names;
    }

    /** Drags a row one row down, by its handle or by a long press on its name, as a finger would. */
    private static void dragDown(RecyclerView list, int position, boolean longPress) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // A long press starts the drag from the name, and a plain touch starts it from the handle
        // image.
        View grip = row.findViewById(longPress ? R.id.sortItemTextView : R.id.sortItemImageView);
        float x = grip.getLeft() + grip.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Waits twice the long-press timeout so the press counts as long before any move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        }
        // Six moves of a quarter row each carry the finger 1.5 rows down, past the next row's
        // middle. With rows 100 high, y goes to 25, 50, and so on up to 150.
        for (int step = 1; step <= 6; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() / 4f, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 1.5f * row.getHeight(), 0));
        // Lets the drop settle and its save run before the caller reads the list and the table.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void reorderByNameAndByDragIsTheLaunchersOrder() {
        insert("C", 1, 0);
        insert("B", 2, 0);
        insert("A", 3, 0);
        ActivityController<ADvrViewerActivity> launcher = launch();
        // Item 9 starts the reorder screen, whose intent is then run as its own activity.
        menu(launcher.get(), 9);
        Intent reorder = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.pause().stop();
        ActivityController<ReorderActivity> screen = Robolectric.buildActivity(ReorderActivity.class, reorder).setup();
        idle();
        RecyclerView list = screen.get().findViewById(R.id.recyclerViewSortDvr);
        screen.get().findViewById(R.id.buttonReorderByName).performClick();
        idle();
        // Sort by name reverses the seeded C, B, A order before the drag.
        assertEquals(Arrays.asList("A", "B", "C"), sorted(list));
        dragDown(list, 1, false);
        assertEquals(Arrays.asList("A", "C", "B"), sorted(list));
        screen.pause().stop().destroy();
        launcher.restart().resume();
        idle();
        assertEquals(Arrays.asList("A", "C", "B"), shown(launcher.get()));
        // The drag's order is stored as UIOrder 1 to 3 and shown by the launcher after it resumes.
        assertEquals("A=1 C=2 B=3", table());
    }

    @Test
    public void dragAfterTheReorderScreenCameBackMovesTheRowOnce() {
        insert("A", 1, 0);
        insert("B", 2, 0);
        insert("C", 3, 0);
        // Built without an intent, then stopped and resumed, to check drags after the screen comes
        // back.
        ActivityController<ReorderActivity> screen = Robolectric.buildActivity(ReorderActivity.class).setup();
        screen.pause().stop().restart().resume();
        idle();
        RecyclerView list = screen.get().findViewById(R.id.recyclerViewSortDvr);
        dragDown(list, 1, true);
        assertEquals(Arrays.asList("A", "C", "B"), sorted(list));
        // The table is read while the screen is still open, so the move is saved as soon as it is
        // dropped.
        assertEquals("A=1 C=2 B=3", table());
    }

    @Test
    public void fullScreenMenuItemFlipsTheStoredRatioSetting() {
        Activity launcher = launch().get();
        assertEquals(app.getString(R.string.FullScreen), menu(launcher, 10).getTitle());
        // Each getBoolean default is the opposite of the expected value, so passing also proves
        // the key was written.
        assertEquals(false, app.getSharedPreferences("fixRatio", 0).getBoolean("fixRatio", true));
        assertEquals(app.getString(R.string.FixRatio), menu(launcher, 10).getTitle());
        assertEquals(true, app.getSharedPreferences("fixRatio", 0).getBoolean("fixRatio", false));
    }

    @Test
    public void defaultDvrOpensItsLiveViewAtStart() {
        insert("Shop", 1, 0);
        long home = insert("Home", 2, 1);
        Activity launcher = launch().get();
        shadowOf(launcher).getNextStartedActivityForResult();   // the permission request, started last
        ShadowActivity.IntentForResult live = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(DecoderActivity.class.getName(), live.intent.getComponent().getClassName());
        // The live view gets the default row's key and the REQ_DIRECT_CONNECT request code.
        assertEquals(home, live.intent.getExtras().get("DeviceIndex"));
        assertEquals(ADvrViewerActivity.REQ_DIRECT_CONNECT, live.requestCode);
    }

    /** Opens the app menu button's list and picks a position. */
    private static void appMenu(Activity launcher, int position) {
        launcher.findViewById(R.id.btnAPPMenu).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
    }

    @Test
    public void appMenuButtonListRunsTheMenuActions() {
        insert("Shop", 1, 0);
        long home = insert("Home", 2, 0);
        Activity launcher = launch().get();
        pick(launcher, 1);
        appMenu(launcher, 0);
        // Positions 0 and 1 of the app menu list open the add form and the edit form for the
        // selected Home.
        assertEquals(-1, shadowOf(launcher).getNextStartedActivity().getExtras().get("DeviceIndex"));
        appMenu(launcher, 1);
        assertEquals(home, shadowOf(launcher).getNextStartedActivity().getExtras().get("DeviceIndex"));
        appMenu(launcher, 6);
        // Position 6 opens the reorder screen and position 7 flips the stored ratio setting.
        assertEquals(ReorderActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        appMenu(launcher, 7);
        assertEquals(false, app.getSharedPreferences("fixRatio", 0).getBoolean("fixRatio", true));
        // Delete comes last because it removes the selected Home; after the confirm only Shop is
        // left.
        appMenu(launcher, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Shop"), shown(launcher));
    }

    @Test
    public void listActivityOpensAddsEditsAndDeletes() {
        // Resolving the explicit intent checks that the manifest declares ListActivity.
        assertEquals(ListActivity.class.getName(), new Intent(app, ListActivity.class).resolveActivity(app.getPackageManager()).getClassName());
        Activity legacy = Robolectric.buildActivity(ListActivity.class).setup().get();
        // With an empty table, the legacy screen goes straight to the add form.
        assertEquals(-1, shadowOf(legacy).getNextStartedActivity().getExtras().get("DeviceIndex"));

        long shop = insert("Shop", 1, 0);
        legacy = Robolectric.buildActivity(ListActivity.class).setup().get();
        DatabaseListView list = views(legacy.getWindow().getDecorView(), DatabaseListView.class).get(0);
        // The first tap selects the row and the second opens it with the row's key as a long
        // extra.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        assertEquals(shop, shadowOf(legacy).getNextStartedActivity().getLongExtra("DeviceIndex", -1));
        menu(legacy, 1);
        Activity modify = Robolectric.buildActivity(ModifyActivity.class, shadowOf(legacy).getNextStartedActivity()).setup().get();
        assertEquals("Shop", fields(form(modify)).get(0));
        views(form(modify), EditText.class).get(0).setText("Office");
        form(modify).saveButton.performClick();
        // Save writes the change at once, without going back to the list screen.
        assertEquals("Office=1", table());

        menu(legacy, 3);
        modify = Robolectric.buildActivity(ModifyActivity.class, shadowOf(legacy).getNextStartedActivity()).setup().get();
        views(form(modify), EditText.class).get(0).setText("Home");
        form(modify).saveButton.performClick();
        // Item 3 adds a row, which goes last with order 2.
        assertEquals("Office=1 Home=2", table());

        menu(legacy, 2);
        // Item 2 deletes the selected Office, and Home moves up to order 1.
        assertEquals("Home=1", table());
        // the deleted row is chosen no more: Edit opens nothing, and one tap on the row now at its
        // position only picks that row
        menu(legacy, 1);
        list = views(legacy.getWindow().getDecorView(), DatabaseListView.class).get(0);
        shadowOf(list).performItemClick(0);
        assertNull(shadowOf(legacy).getNextStartedActivity());
    }
}
