/*
 * Stores DVR connection entries in a local SQLite table named DVRInfo and offers helpers to
 * insert, update, delete and query them. Each entry holds a name, address, port, credentials, flag
 * columns, P2P key data, a filter blob and a display position. The open helper opens the database
 * lazily through getWritableDatabase and getReadableDatabase. onCreate builds the current schema
 * and onUpgrade adds columns one version step at a time. UIOrder is kept as a 1-based display
 * position: deleteDvr closes the gap left by a removed row, renumberUIOrder reassigns positions by
 * name, swapUIOrder exchanges two of them, and getAllDvrs returns rows sorted by it.
 */
package tw.com.ixvatia.dvr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
* <p>Description: 連接設定SQLiteDatabase</P>
*/
public class DvrDatabase extends SQLiteOpenHelper {
    /**
     * 建構子
     * @param context Android Context物件
     */
    public DvrDatabase(Context context) {
        // Schema version 7 is the last step handled in onUpgrade, so a database stored at any
        // version from 1 to 6 is walked forward to this one.
        super(context, "HMDVRInfo.db", null, 7);
    }

    /**
     * 清除所有的DefaultConnection為0(FALSE)
     * @return 清除狀態
     */
    public boolean clearDefaultConnection() {
        ContentValues _cv = new ContentValues();
        _cv.put("DefaultConnection", Integer.valueOf(0));
        SQLiteDatabase _db = getWritableDatabase();
        // The where clause only touches rows whose flag is nonzero, so this returns false when no
        // row was marked default, not only when the update fails.
        int _iRet = _db.update("DVRInfo", _cv, "DefaultConnection<> 0", null);
        return (_iRet > 0);
    }

    /**
     * 清除所有的PushNotify為0 (FALSE)
     * @return 清除狀態
     */
    public boolean clearPushNotify() {
        ContentValues _cv = new ContentValues();
        _cv.put("PushNotify", Integer.valueOf(0));
        SQLiteDatabase _db = getWritableDatabase();
        // As with clearDefaultConnection, false here also means no row had PushNotify set.
        int _iRet = _db.update("DVRInfo", _cv, "PushNotify<> 0", null);
        return (_iRet > 0);
    }

    /**
     * 刪除特定ID的設定
     * @param _id 特定ID
     * @return 刪除狀態
     */
    public boolean deleteDvr(long _id) {
        Cursor _c = getReadableDatabase().query("DVRInfo",
            new String[] { "UIOrder" },
            null,null,null,null,null,null);
        // The row count stands in for the highest position, which holds only while UIOrder values
        // run 1..n without gaps.
        int maxOrder = _c.getCount();
        _c.close();
        _c = getReadableDatabase().query("DVRInfo", 
            new String[] { "UIOrder" },
            "_id=" + _id, null, null, null, null, null);
        // The _id must exist: getInt reads the first row of this cursor, and an empty cursor has
        // no row to read.
        _c.moveToFirst();
        int curOrder = _c.getInt(0);
        //adjust Order: shift the following rows down by one
        if(curOrder<maxOrder) {
        // Positions shift in ascending order so each update matches only one row. Example with
        // four rows, deleting position 2: first 3 becomes 2, then 4 becomes 3. Going downward
        // would turn 4 into 3 and then both rows at 3 into 2. The deleted row still holds 2 during
        // the loop, which is why the final delete matches by _id, not by UIOrder.
        for(int i=curOrder;i<maxOrder;i++) {
            ContentValues _swapCVSource = new ContentValues();
            _swapCVSource.put("UIOrder", i);
            getWritableDatabase().update("DVRInfo", _swapCVSource, "UIOrder=" + (i + 1), null);
        }
        }
        _c.close();
        int _iRet = getWritableDatabase().delete("DVRInfo", "_id=" + _id, null);
        return (_iRet > 0);
    }

    /**
     * 取得所有的設定
     * @return Set資料結果
     */
    public Cursor getAllDvrs() {
        // Unlike the single-row getters, this cursor is left before the first row, and the caller
        // owns it and must close it.
        Cursor _c = getReadableDatabase().query("DVRInfo",
            new String[] { "_id", "Name", "Address", "Port", "UserName", "Password", 
            "PushNotify", "Key", "SyncStatus", "FilterData", "ShowAllChannel", "DefaultConnection",
            "P2PKey", "P2PType", "P2PKeyExpireDate" },
            null, null,null, null, "UIOrder");
        return _c;
    }

    /**
     * 取得特定ID之設定
     * @param _id 特定ID
     * @return Set資料結果
     */
    public Cursor getDvr(long _id) {
        Cursor _c = getReadableDatabase().query("DVRInfo", 
            new String[] { "_id", "Name", "Address", "Port", "UserName", "Password",
            "PushNotify", "Key", "SyncStatus", "FilterData", "ShowAllChannel", "DefaultConnection",
            "P2PKey", "P2PType", "P2PKeyExpireDate" },
            "_id=" + _id, null, null, null, null);
        // moveToFirst positions the cursor on the match. When no row has this _id, the cursor is
        // empty and stays before the first row, so callers should check getCount before reading.
        if (_c != null) {
            _c.moveToFirst();
        }
        return _c;
    }

    /**
     * 取得預設連線DVR之設定
     * @return Set資料結果
     */
    public Cursor getDefaultDvr() {
        // The query has no ordering. If more than one row has a nonzero DefaultConnection, which
        // one is positioned first is up to SQLite.
        Cursor _c = getReadableDatabase().query("DVRInfo", 
            new String[] { "_id", "Name", "Address", "Port", "UserName", "Password",
            "PushNotify", "Key", "SyncStatus", "FilterData", "ShowAllChannel", "DefaultConnection",
            "P2PKey", "P2PType", "P2PKeyExpireDate" },
            "DefaultConnection<> 0", null, null, null, null);
        if (_c != null) {
            _c.moveToFirst();
        }
        return _c;
    }

    /**
     * 取得特定Key之設定
     * @param _key 特定Key
     * @return Set資料結果
     */
    public Cursor getDvrByKey(int _key) {
        // Key is matched as an integer, and several rows may share a key. Only the first returned
        // row is positioned.
        Cursor _c = getReadableDatabase().query("DVRInfo", 
            new String[] { "_id", "Name", "Address", "Port", "UserName", "Password",
            "PushNotify", "Key", "SyncStatus", "FilterData", "ShowAllChannel", "DefaultConnection",
            "P2PKey", "P2PType", "P2PKeyExpireDate" },
            "Key=" + _key, null, null, null, null);
        if (_c != null) {
            _c.moveToFirst();
        }
        return _c;
    }

    /**
     * 依名稱搜尋特定之設定
     * @param _name 特定名稱
     * @return Set資料結果
     */
    public Cursor searchDvrByName(String _name) {
        Cursor _c = getReadableDatabase().query("DVRInfo", 
            new String[] { "_id", "Name", "Address", "Port", "UserName", "Password",
            "PushNotify", "Key", "SyncStatus", "FilterData", "ShowAllChannel", "DefaultConnection",
            "P2PKey", "P2PType", "P2PKeyExpireDate" },
            "Name LIKE ?", new String[] { "%" + _name + "%" }, null, null, null);
        if (_c != null) {
            _c.moveToFirst();
        }
        return _c;
    }

    /**
     * 新增DVR設定
     * @param _name 名稱
     * @param _address IP或Domain Name
     * @param _port Port
     * @param _userName 使用者名稱
     * @param _password 密碼
     * @param _pushNotify 是否推播通知
     * @param _key KEY
     * @return 新增之ID
     */
    public long insertDvr(String _name, String _address, String _port,
        String _userName, String _password, int _pushNotify, int _key, int _showAllChannel, int _defaultConnection, int _uiOrder) {
        ContentValues _newDVRLink = new ContentValues();
        _newDVRLink.put("Name", _name);
        _newDVRLink.put("Address", _address);
        _newDVRLink.put("Port", _port);
        _newDVRLink.put("UserName", _userName);
        _newDVRLink.put("Password", _password);
        _newDVRLink.put("PushNotify", Integer.valueOf(_pushNotify));
        _newDVRLink.put("Key", Integer.valueOf(_key));        
        // New rows start unsynced-ready with SyncStatus 1 and no filter data, the same default
        // that the version-3 upgrade gives existing rows.
        _newDVRLink.put("SyncStatus", Integer.valueOf(1));
        _newDVRLink.putNull("FilterData");
        _newDVRLink.put("ShowAllChannel", Integer.valueOf(_showAllChannel));
        _newDVRLink.put("DefaultConnection", Integer.valueOf(_defaultConnection));
        // P2PType and P2PKeyExpireDate are not set, and the created table gives them no default,
        // so they start as NULL until setP2PKey runs.
        _newDVRLink.putNull("P2PKey");
        // The position is stored as given; nothing here checks it against other rows, so the
        // caller decides where the new row appears in getAllDvrs.
        _newDVRLink.put("UIOrder", _uiOrder);
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        long _newRecordRowNo = getWritableDatabase().insert("DVRInfo", null,
            _newDVRLink);
        return _newRecordRowNo;
    }

    /**
     * 檢查是否有任何一筆設定需要推播通知
     * @return 檢查狀態
     */
    public boolean hasPushNotify() {
        Cursor _c = getReadableDatabase().query("DVRInfo", 
            new String[] { "_id", "PushNotify" },
            "PushNotify<> 0", null, null, null, null, null);
        if (_c != null) {
            // Only the count matters. The result is true when at least one row has a nonzero
            // PushNotify.
            if (_c.getCount() == 0) {
                _c.close();
                return false;
            } else {
                _c.close();
            }
        }
        return true;
    }
    
    /**
     * 選取所有條目依照名稱排序，以順序從1重新編號UIOrder
     */
    public void renumberUIOrder() {
        //get all table cursor
        SQLiteDatabase _db = getWritableDatabase();
        // Rows are read in Name order and numbered from 1. Example: names B, A, C receive
        // positions 2, 1, 3. Rows with equal names come back in an order SQLite chooses.
        Cursor _c = _db.query("DVRInfo", new String[] { "_id" }, null, null,
            null, null, "Name");
        int iNo = 1;
        if (_c.moveToFirst()) {
            do {
                ContentValues _cv = new ContentValues();
                _cv.put("UIOrder", iNo);
                _db.update("DVRInfo", _cv, "_id=" + _c.getInt(0), null);
                iNo++;
            } while (_c.moveToNext());
        }
        _c.close();
        // Closing here releases the helper's shared handle. The next getWritableDatabase or
        // getReadableDatabase call reopens it.
        _db.close();
    }
    
    /**
     * 交換兩個ID對應的_uiOrder數值
     */
    public void swapUIOrder(long _id1,int _uio1,long _id2,int _uio2)
    {
        //exchange UIOrder for those two rows
        SQLiteDatabase _db = getWritableDatabase();
        // The values are exchanged from the arguments, not read from the table, so each _uio must
        // be the row's current UIOrder. Example: ids 5 and 9 at positions 2 and 3 end at 3 and 2.
        ContentValues _cv1 = new ContentValues();
        _cv1.put("UIOrder",_uio2);
        _db.update("DVRInfo", _cv1, "_id=" + _id1, null);
        ContentValues _cv2 = new ContentValues();
        _cv2.put("UIOrder",_uio1);
        _db.update("DVRInfo", _cv2, "_id=" + _id2, null);
        _db.close();
    }

    /**
     * 設定特定ID之SyncStatus
     * @param _connectionId 特定ID
     * @param _syncStatus SyncStatus
     * @return 設定狀態
     */
    public boolean setSyncStatus(long _connectionId, int _syncStatus) {
        ContentValues _cv = new ContentValues();
        _cv.put("SyncStatus", Integer.valueOf(_syncStatus));
        SQLiteDatabase _db = getWritableDatabase();
        int _iRet = _db.update("DVRInfo", _cv,
            "_id=" + _connectionId, null);
        return (_iRet > 0);
    }

    /**
     * 設定特定ID之新的SyncStatus與FilterData
     * @param _connectionId 特定ID
     * @param _syncStatus 新的SyncStatus
     * @param _filterData 新的FilterData
     * @return 設定狀態
     */
    public boolean setSyncStatusAndFilterData(long _connectionId,
        int _syncStatus, byte[] _filterData) {
        ContentValues _cv = new ContentValues();
        _cv.put("SyncStatus", Integer.valueOf(_syncStatus));
        // A null array clears the stored filter instead of leaving the previous blob in place.
        if (_filterData == null) {
            _cv.putNull("FilterData");
        } else {
            _cv.put("FilterData", _filterData);
        }
        SQLiteDatabase _db = getWritableDatabase();
        int _iRet = _db.update("DVRInfo", _cv,
            "_id=" + _connectionId, null);
        return (_iRet > 0);
    }

    /**
     * 設定特定ID之新的P2PKey
     * @param _connectionId 特定ID
     * @param _p2pKey P2PKey
     * @param _p2pType P2P類型
     * @param _keyExpireDate KEY到期日
     * @return 設定狀態
     */
    public boolean setP2PKey(long _connectionId,
        String _p2pKey, int _p2pType, int _keyExpireDate) {
        ContentValues _cv = new ContentValues();
        // A null key is stored as NULL. Type and expiry are always overwritten together with the
        // key.
        _cv.put("P2PKey", _p2pKey);
        _cv.put("P2PType", Integer.valueOf(_p2pType));
        _cv.put("P2PKeyExpireDate", Integer.valueOf(_keyExpireDate));
        SQLiteDatabase _db = getWritableDatabase();
        int _iRet = _db.update("DVRInfo", _cv,
            "_id=" + _connectionId, null);
        return (_iRet > 0);
    }

    @Override
    public void onCreate(SQLiteDatabase _db) {
        try {
            // Fresh installs get the full version-7 schema directly and skip onUpgrade. No column
            // defaults are declared here, so columns left out of an insert are NULL.
            _db.execSQL("CREATE TABLE DVRInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Address TEXT, Port TEXT, UserName TEXT, Password TEXT, PushNotify INTEGER, Key INTEGER, SyncStatus INTEGER, FilterData BLOB, ShowAllChannel INTEGER, DefaultConnection INTEGER, P2PKey TEXT, P2PType INTEGER, P2PKeyExpireDate INTEGER, UIOrder INTEGER);");
            Log.i("CHMGenericDVRDatabase", "Create DVR info database!");
        } catch (SQLException _e) {
            _e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            Log.i("CHMGenericDVRDatabase", "Upgrade database to new version!");
            boolean _transactionSuccess = false;
            _db.beginTransaction();
            // The cases have no break, so an older version runs every later step in order.
            // Example: from version 4 it adds DefaultConnection, then the three P2P columns, then
            // UIOrder.
            switch (oldVersion) {
            case 1:
                //upgrade the database from version 1 to version 2
                _db.execSQL("ALTER TABLE DVRInfo ADD COLUMN PushNotify INTEGER DEFAULT 0");
                _db.execSQL("ALTER TABLE DVRInfo ADD COLUMN Key INTEGER DEFAULT 0");
            case 2:
                //upgrade the database from version 2 to version 3
                _db.execSQL("ALTER TABLE DVRInfo ADD COLUMN SyncStatus INTEGER DEFAULT 1");
                _db.execSQL("ALTER TABLE DVRInfo ADD COLUMN FilterData BLOB");
            case 3:
                //upgrade the database from version 3 to version 4
                _db.execSQL("ALTER TABLE DVRInfo ADD COLUMN ShowAllChannel INTEGER DEFAULT 0");
            case 4:
                //upgrade the database from version 4 to version 5
                _db.execSQL("ALTER TABLE DVRInfo ADD COLUMN DefaultConnection INTEGER DEFAULT 0");
            case 5:
                //upgrade the database from version 5 to version 6
                _db.execSQL("ALTER TABLE DVRInfo ADD COLUMN P2PKey TEXT");
                _db.execSQL("ALTER TABLE DVRInfo ADD COLUMN P2PType INTEGER DEFAULT 0");
                _db.execSQL("ALTER TABLE DVRInfo ADD COLUMN P2PKeyExpireDate INTEGER DEFAULT 0");
            case 6:
                //upgrade the database from version 6 to version 7
                _db.execSQL("ALTER TABLE DVRInfo ADD COLUMN UIOrder INTEGER DEFAULT 0");
                // The flag is set only after the last step is reached. A stored version outside 1
                // to 6 matches no case, and the transaction ends without being marked successful.
                _transactionSuccess =true;
                
            }
            if (_transactionSuccess) {
                _db.setTransactionSuccessful();
            }
            // endTransaction commits only when setTransactionSuccessful was called, and otherwise
            // rolls back the added columns.
            _db.endTransaction();
            
            //version 1 had no Key column: give every row a unique key
            if (oldVersion == 1) {
                // This runs after the commit, once the Key column exists. Keys start from the
                // current time in milliseconds cast to int, keeping its low 32 bits, and increase
                // by one per row, so rows get distinct keys within this pass.
                Cursor _c = _db.query("DVRInfo", 
                        new String[] { "_id" },
                        null, null, null, null, null);
                
                int _uniqueKey =(int) System.currentTimeMillis();
                if (_c.moveToFirst()) {
                    do {
                        long _id = _c.getInt(0);
                        ContentValues _cvQuery = new ContentValues();
                        _cvQuery.put("Key", _uniqueKey);
                        _uniqueKey++;
                        _db.update("DVRInfo", _cvQuery, "_id=" + _id, null);
                    } while (_c.moveToNext());
                }
                _c.close();
            }
            //number UIOrder from 1 in _id order
            if (_transactionSuccess){
                // Numbering runs 1..n with no gaps, which is what deleteDvr's count-based shift
                // needs. Example: three rows receive 1, 2 and 3.
                Cursor _c = _db.query("DVRInfo", 
                        new String[] { "_id" },
                        null, null, null, null, null);
                
                int _uniqueKey =1;
                if (_c.moveToFirst()) {
                    do {
                        long _id = _c.getInt(0);
                        ContentValues _cvQuery = new ContentValues();
                        _cvQuery.put("UIOrder", _uniqueKey);
                        _uniqueKey++;
                        _db.update("DVRInfo", _cvQuery, "_id=" + _id, null);
                    } while (_c.moveToNext());
                }
                _c.close();
            }
        } else {
            onCreate(_db);
        }
    }

    /**
     * 更新DVR的資訊
     * @param _id 特定ID
     * @param _name 名稱
     * @param _address IP或Domain Name
     * @param _port Port
     * @param _userName 使用者名稱
     * @param _password 密碼
     * @param _pushNotify 是否推播通知
     * @param _key KEY
     * @return 更新狀態
     */
    public boolean updateDvr(long _id, String _name, String _address,
        String _port, String _userName, String _password, int _pushNotify, int _key, int _showAllChannel, int _defaultConnection) {
        ContentValues _cv = new ContentValues();
        _cv.put("Name", _name);
        _cv.put("Address", _address);
        _cv.put("Port", _port);
        _cv.put("UserName", _userName);
        _cv.put("Password", _password);
        _cv.put("PushNotify", Integer.valueOf(_pushNotify));
        _cv.put("Key", Integer.valueOf(_key));
        _cv.put("ShowAllChannel", Integer.valueOf(_showAllChannel));
        _cv.put("DefaultConnection", Integer.valueOf(_defaultConnection));
        // Editing an entry resets its P2P key, type and expiry to NULL, so setP2PKey must run
        // again to restore them. SyncStatus, FilterData and UIOrder are left unchanged.
        _cv.putNull("P2PKey");
        _cv.putNull("P2PType");
        _cv.putNull("P2PKeyExpireDate");
        int _iRet = getWritableDatabase().update("DVRInfo", _cv,
            "_id=" + _id, null);
        return (_iRet > 0);
    }
}
