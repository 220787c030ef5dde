/*
 * Binds cursor rows of stored DVRs into list items inflated from dvr_list_item_view. Each item
 * shows the name, a highlight when its _id matches the selected id, and the push-notify toggle
 * state. The remote-control and notify buttons in every row report clicks to the shared activity
 * listener.
 */
package tw.com.ixvatia.androidviewer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public class DvrListAdapter extends CursorAdapter
{
    private final LayoutInflater inflater;
    protected View.OnClickListener activity=null;
    /**
     * -1 means nothing is selected; each row's _id is compared against it during binding.
     */
    private long selectedId=-1;

    DvrListAdapter(Context context, Cursor cursor)
    {
        super(context, cursor);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only stores the id; rows already on screen keep their old background until they are bound
     * again.
     */
    public void setSelectedId(long id)
    {
        selectedId=id;
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView titleTxt = (TextView) view.findViewById(R.id.dvrTitle);
        ToggleButton notifyButton = (ToggleButton) view.findViewById(R.id.pushnotifyButton);
        ImageButton rcButton = (ImageButton) view.findViewById(R.id.remoteControlButton);

        // Rows whose SyncStatus is not exactly 1 get an asterisk in front of the name.
        if(cursor.getInt(cursor.getColumnIndex("SyncStatus"))==1)
        {
            titleTxt.setText(cursor.getString(cursor.getColumnIndex("Name")));
        }
        else
        {
            titleTxt.setText("*"+cursor.getString(cursor.getColumnIndex("Name")));
        }
        int swValue = cursor.getInt(cursor.getColumnIndex("PushNotify"));

        // The else branch resets the background to 0 because a recycled view may still carry the
        // selected drawable from another row.
        if(cursor.getLong(cursor.getColumnIndex("_id"))==selectedId)
            view.setBackgroundResource(R.drawable.list_selector_background_selected);
        else
            view.setBackgroundResource(0);

        // Both buttons share activity's listener and carry the row _id as an Integer tag, so the
        // listener has to tell them apart by view. A listener assigned later reaches only rows
        // bound after that.
        rcButton.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
        rcButton.setOnClickListener(activity);

        notifyButton.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
        notifyButton.setOnClickListener(activity);

        if (swValue==1)
        {
            notifyButton.setChecked(true);
        }
        else
        {
            notifyButton.setChecked(false);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return inflater.inflate(R.layout.dvr_list_item_view, parent, false);
    }
}
