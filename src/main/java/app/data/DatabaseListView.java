/*
 * List view that fills itself from the DVR table with one single-choice row per record, showing
 * its Name column. An empty table is reported to observers instead. Observer registration and
 * dispatch are delegated to a CObservableMachine.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import tw.com.ixvatia.common.CObservableMachine;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;
import tw.com.ixvatia.dvr.DvrDatabase;

public class DatabaseListView extends ListView implements IObservable {
    private CObservableMachine observers = new CObservableMachine();

    public DatabaseListView(Context context) {
        super(context);
    }

    /**
     * Each call queries a fresh cursor. When the table is empty, the previous adapter and its
     * cursor stay on screen unchanged.
     */
    public void populateList(Context context, DvrDatabase db) {
        int viewItemId = android.R.layout.simple_list_item_single_choice;
        Cursor cursor = db.getAllDvrs();

        // No adapter will own an empty cursor, so it is closed here. Observers of type "Empty
        // Database" are notified with null data.
        if (cursor.getCount() == 0) {
            notifyObserver("Empty Database", null);
            cursor.close();
            return;
        }

        // The adapter holds the cursor, so it stays open on this path; the cursor of the adapter it
        // replaces is closed. Each row shows the Name column in text1 of a single-choice item.
        if (cursor.moveToFirst()) {
            String[] from = new String[]{"Name"};
            int[] to = new int[]{android.R.id.text1};

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, viewItemId, cursor, from, to);
            // Setting the new adapter before closing the old cursor keeps the list from reading a
            // closed cursor. On the first call there is no previous adapter, so nothing is closed.
            CursorAdapter lastAdapter = (CursorAdapter) getAdapter();
            setAdapter(adapter);
            if (lastAdapter != null)
                lastAdapter.getCursor().close();
        }
    }

    //*************************************************************************************************************************************************
    // Implement IObservable interface.
    //
    @Override
    public void addObserver(IObserver ob, String type) {
        // Observers register under a type string; populateList itself only sends the "Empty
        // Database" type.
        observers.addObserver(ob, type);
    }

    @Override
    public void notifyObserver(String type, Object data) {
        observers.notifyObserver(type, data);
    }

    @Override
    public void removeObserver(IObserver ob, String type) {
        observers.removeObserver(ob, type);
    }
    //*************************************************************************************************************************************************
}
