/*
 * Binds message rows from a cursor into message_list_item_view items, showing the Message and
 * TimeText columns and a status icon.
 */
package tw.com.ixvatia.androidviewer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MessageListAdapter extends CursorAdapter
{
    private final LayoutInflater inflater;

    MessageListAdapter(Context context, Cursor cursor)
    {
        super(context, cursor);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The three views are looked up on every bind; newView only inflates the layout.
        ImageView imageView = (ImageView) view.findViewById(R.id.imgStatus);
        TextView messageText = (TextView) view.findViewById(R.id.msgText);
        TextView timeText = (TextView) view.findViewById(R.id.msgTime);

        messageText.setText(cursor.getString(cursor.getColumnIndex("Message")));
        timeText.setText(cursor.getString(cursor.getColumnIndex("TimeText")));
        // Status 1 shows the bullet icon; any other value passes resource 0, which clears the
        // image so a recycled row does not keep an earlier icon.
        if(cursor.getInt(cursor.getColumnIndex("Status"))==1)
            imageView.setImageResource(R.drawable.ic_bullet_key_permission);
        else
            imageView.setImageResource(0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return inflater.inflate(R.layout.message_list_item_view, parent, false);
    }
}
