/*
 * SQLite helper for a single message log table, with methods to insert, query, update and delete
 * rows keyed by _id. Every query returns the same projection of all columns. The caller owns each
 * returned Cursor. Schema version 4 is created in one statement, and a version 3 database is
 * upgraded by adding the Status column inside a transaction.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessageLogDatabase extends SQLiteOpenHelper {

    public MessageLogDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static final String DATABASE_NAME = "MessageLog.db";
    /**
     * Opening a database stored under a lower version makes the helper run onUpgrade before any
     * query.
     */
    private static final int DATABASE_VERSION = 4;

    public static final String TB_MESSAGE_LOG = "MessageLog";

    public static final String ID = "_id";
    public static final String Message = "Message";
    public static final String Time = "Time";
    public static final String Type = "Type";
    public static final String DvrIdx = "DvrIdx";
    public static final String TimeText = "TimeText";
    public static final String PreviewTime = "PreviewTime";
    public static final String Channel = "Channel";
    public static final String IP = "IP";
    public static final String Port = "Port";
    public static final String Status = "Status";

    /**
     * All three query methods use this projection, so their cursors share this column order, with
     * _id at index 0 and Status at index 10.
     */
    private static final String[] ALL_KEYS = new String[] {ID, Message, Time, Type,
            DvrIdx, TimeText, PreviewTime, Channel, IP, Port, Status};

    /**
     * Returns true only when at least one row had this _id, so an unknown id gives false.
     */
    public boolean deleteMessage(long index) {
        Log.i("MsgLogDatabase", "Delete message from database!");
        int result = getWritableDatabase().delete(TB_MESSAGE_LOG, ID + "=" + index, null);
        return result > 0;
    }

    public Cursor queryAllMessages() {
        Log.i("MsgLogDatabase", "Query all message from database!");
        // Sorting _id descending returns the newest rows first, because AUTOINCREMENT ids only
        // grow; ids 1, 2, 3 come back as 3, 2, 1.
        return getReadableDatabase().query(TB_MESSAGE_LOG, ALL_KEYS, null, null, null, null, ID + " desc");
    }

    /**
     * The cursor comes back on its first row. If no row matches, moveToFirst fails and getCount is
     * 0, so callers must check that before reading columns.
     */
    public Cursor queryMessageById(long index) {
        Cursor c = getReadableDatabase().query(TB_MESSAGE_LOG, ALL_KEYS, ID + "=" + index,
                null, null, null, null, null);
        Log.i("MsgLogDatabase", "Query message from database!");
        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Returns every message whose DvrIdx matches, with no ORDER BY, positioned on the first row if
     * any exist.
     */
    public Cursor queryMessagesByDvr(int idx) {
        Cursor c = getReadableDatabase().query(TB_MESSAGE_LOG, ALL_KEYS, DvrIdx + "=" + idx,
                null, null, null, null, null);
        Log.i("MsgLogDatabase", "Query DVR info from database!");
        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Status always starts at 1 on insert, and reviewTime is stored in PreviewTime.
     * SQLiteDatabase.insert returns the new _id, or -1 if the insert fails.
     */
    public long insertMessage(String msg, long time, int eventType, int dvrIndex, String text, int reviewTime, int channel, String ip, String port) {
        ContentValues values = new ContentValues();
        values.put(Message, msg);
        values.put(Time, time);
        values.put(Type, eventType);
        values.put(DvrIdx, dvrIndex);
        values.put(TimeText, text);
        values.put(TimeText, text);
        values.put(PreviewTime, reviewTime);
        values.put(Channel, channel);
        values.put(IP, ip);
        values.put(Port, port);
        values.put(Status, 1);

        Log.i("MsgLogDatabase", "Insert message to database!");
        return getWritableDatabase().insert(TB_MESSAGE_LOG, null, values);
    }

    public void clearMessages() {
        // A null WHERE clause deletes every row. Under AUTOINCREMENT, SQLite keeps its id
        // sequence, so ids issued after clearing continue from the highest earlier value.
        getWritableDatabase().delete(TB_MESSAGE_LOG, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A SQLException from the CREATE statement is caught and printed rather than thrown.
        try {
            final StringBuilder createStmtSql = new StringBuilder()
                    .append("CREATE TABLE ").append(TB_MESSAGE_LOG)
                    .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(Message)        .append(" TEXT, ")
                    .append(Time)           .append(" INTEGER, ")
                    .append(Type)           .append(" INTEGER, ")
                    .append(DvrIdx)         .append(" INTEGER, ")
                    .append(TimeText)       .append(" TEXT, ")
                    .append(PreviewTime)    .append(" INTEGER, ")
                    .append(Channel)        .append(" INTEGER, ")
                    .append(IP)             .append(" TEXT, ")
                    .append(Port)           .append(" TEXT, ")
                    .append(Status)         .append(" INTEGER")
                    .append(");");

            db.execSQL(createStmtSql.toString());
            Log.i("MsgLogDatabase", "Create message log database!");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites every column except _id, including Status. Returns true only when a row with this
     * _id existed.
     */
    public boolean updateMessage(long index, String msg, long time, int eventType, int dvrIndex, String timeText, int reviewTime, int channel, String ip, String port, int status)
    {
        ContentValues values = new ContentValues();
        values.put(Message, msg);
        values.put(Time, time);
        values.put(Type, eventType);
        values.put(DvrIdx, dvrIndex);
        values.put(TimeText, timeText);
        values.put(PreviewTime, reviewTime);
        values.put(Channel, channel);
        values.put(IP, ip);
        values.put(Port, port);
        values.put(Status, status);

        Log.i("MsgLogDatabase", "Update message to database!");
        return getWritableDatabase().update(TB_MESSAGE_LOG, values, ID + "=" + index, null) > 0;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an old version of 3 runs the ALTER. Its DEFAULT 0 gives existing rows Status 0,
        // while rows inserted later get 1. For other old versions, no statement runs and the
        // transaction ends without being marked successful.
        if (newVersion > oldVersion) {
            Log.i("MsgLogDatabase", "Upgrade database to new version!");
            db.beginTransaction();
            switch(oldVersion) {
                case 3:
                    // Version 3 lacks the Status column
                    db.execSQL("ALTER TABLE " + TB_MESSAGE_LOG + " ADD COLUMN " + Status + " INTEGER DEFAULT 0");
                    db.setTransactionSuccessful();
                default:
                    break;
            }
            db.endTransaction();
        } else {
            onCreate(db);
        }
        // This switch only logs; neither branch changes the database.
        switch (oldVersion) {
            case 4:
                Log.i("MsgLogDatabase", "Upgrade database not implement!");
                return;
            default:
                Log.i("MsgLogDatabase", "Database version not support!");
                return;
        }
    }
}
