/*
 * Checks that DvrDatabase upgrades a version 3 database. The test writes the old DVRInfo table
 * with raw SQL under the same file name and marks it as version 3. Opening DvrDatabase must then
 * keep the rows in insertion order, number UIOrder 1, 2, 3 by _id, and set DefaultConnection and
 * P2PKeyExpireDate to 0.
 */
package tw.com.ixvatia.dvr;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String names(Cursor cursor) {
        StringBuilder text = new StringBuilder();
        // Reads column 1 of each row; the method closes the cursor itself.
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
            // Only the name is bound, so the three rows differ in nothing but Name and _id.
            old.execSQL("INSERT INTO DVRInfo (Name, Address, Port, UserName, Password, PushNotify, Key) VALUES (?, '10.0.0.1', '80', 'admin', 'pw', 0, 5)", new Object[] {name});
        }
        // The stored version 3 is what DvrDatabase compares with its own version when it opens the
        // file.
        old.setVersion(3);
        old.close();

        DvrDatabase db = new DvrDatabase(context);
        assertEquals("Shop Home Barn", names(db.getAllDvrs()));
        Cursor orders = db.getReadableDatabase().rawQuery("SELECT UIOrder, DefaultConnection, P2PKeyExpireDate FROM DVRInfo ORDER BY _id", null);
        // order counts up alongside the _id order: Shop gets 1, Home 2 and Barn 3.
        for (int order = 1; orders.moveToNext(); order++) {
            assertEquals(order, orders.getInt(0));
            assertEquals(0, orders.getInt(1));
            assertEquals(0, orders.getInt(2));
        }
        orders.close();
        db.close();
    }
}
