package tw.com.ixvatia.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.MessageLogDatabase;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String names(Cursor cursor) {
        StringBuilder text = new StringBuilder();
        while (cursor.moveToNext()) {
            text.append(cursor.getString(1)).append(' ');
        }
        cursor.close();
        return text.toString().trim();
    }

    @Test
    public void version3DatabaseIsUpgradedAndNumbered() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("HMDVRInfo.db"), null);
        old.execSQL("CREATE TABLE DVRInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Address TEXT, Port TEXT, UserName TEXT, Password TEXT, PushNotify INTEGER, Key INTEGER, SyncStatus INTEGER DEFAULT 1, FilterData BLOB)");
        for (String name : new String[] {"Shop", "Home", "Barn"}) {
            old.execSQL("INSERT INTO DVRInfo (Name, Address, Port, UserName, Password, PushNotify, Key) VALUES (?, '10.0.0.1', '80', 'admin', 'pw', 0, 5)", new Object[] {name});
        }
        old.setVersion(3);
        old.close();

        DvrDatabase db = new DvrDatabase(context);
        assertEquals("Shop Home Barn", names(db.getAllDvrs()));
        Cursor orders = db.getReadableDatabase().rawQuery("SELECT UIOrder, DefaultConnection, P2PKeyExpireDate FROM DVRInfo ORDER BY _id", null);
        for (int order = 1; orders.moveToNext(); order++) {
            assertEquals(order, orders.getInt(0));
            assertEquals(0, orders.getInt(1));
            assertEquals(0, orders.getInt(2));
        }
        orders.close();
        db.close();
    }

    @Test
    public void deleteRenumbersTheDisplayOrder() {
        DvrDatabase db = new DvrDatabase(context);
        long[] ids = new long[4];
        for (int i = 0; i < 4; i++) {
            ids[i] = db.insertDvr("DVR" + i, "10.0.0." + i, "80", "admin", "pw", 0, i, 0, 0, i + 1);
        }
        assertTrue(db.deleteDvr(ids[1]));
        Cursor orders = db.getReadableDatabase().rawQuery("SELECT Name, UIOrder FROM DVRInfo ORDER BY UIOrder", null);
        String[] expected = {"DVR0", "DVR2", "DVR3"};
        for (int i = 0; i < 3; i++) {
            assertTrue(orders.moveToNext());
            assertEquals(expected[i], orders.getString(0));
            assertEquals(i + 1, orders.getInt(1));
        }
        assertFalse(orders.moveToNext());
        orders.close();
        db.close();
    }

    @Test
    public void messageLogStoresQueriesAndDeletes() {
        MessageLogDatabase log = new MessageLogDatabase(context);
        long first = log.insertMessage("Motion CH2", 1700000000L, 1, 0x1A2B3C4D, "2023/11/14 22:13:20", 10, 2, "10.0.0.9", "80");
        long second = log.insertMessage("Doorbell", 1700000100L, 4, 0x1A2B3C4D, "2023/11/14 22:15:00", 0, 1, "10.0.0.9", "80");

        Cursor row = log.queryMessageById(first);
        assertEquals("Motion CH2", row.getString(row.getColumnIndex("Message")));
        assertEquals(0x1A2B3C4D, row.getInt(row.getColumnIndex("DvrIdx")));
        assertEquals(1, row.getInt(row.getColumnIndex("Status")));
        row.close();
        Cursor all = log.queryAllMessages();
        assertTrue(all.moveToFirst());
        assertEquals(second, all.getLong(0));
        all.close();

        assertTrue(log.deleteMessage(first));
        assertFalse(log.deleteMessage(first));
        Cursor rest = log.queryAllMessages();
        assertEquals(1, rest.getCount());
        rest.close();
        log.clearMessages();
        rest = log.queryAllMessages();
        assertEquals(0, rest.getCount());
        rest.close();
        log.close();
    }
}
