/*
 * Feeds a RecyclerView where the user drags DVR entries into a new order, keeping an in-memory
 * list of SortItem (icon, name, id) in step with the database's UI order. Items are loaded from
 * getAllDvrs on construction and again by refreshItems. Each drag step reported through
 * onItemMoved swaps the two rows' UI order in the database and then swaps the list entries. A
 * touch-down on a row's icon asks the DragStartListener to start the drag.
 */
package tw.com.ixvatia.androidviewer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ItemActionListener;
import app.data.ItemTouchViewHolder;
import app.data.SortItem;

import java.util.ArrayList;
import java.util.Collections;

import tw.com.ixvatia.dvr.DvrDatabase;

public class DvrSortAdapter extends RecyclerView.Adapter<DvrSortAdapter.SortItemViewHolder> implements ItemActionListener
{
    /**
     * Holds SortItem objects in the order getAllDvrs returned them, so list indexes equal adapter
     * positions.
     */
    private ArrayList items;
    private final DragStartListener dragStartListener;
    private Context context;

    /**
     * Opens its own DvrDatabase, copies _id and Name from each row, then closes both the cursor
     * and the database, so no cursor is held afterwards. An empty table leaves the list empty
     * because moveToFirst fails.
     */
    public DvrSortAdapter(Context context,DragStartListener dragStartListener)
    {
        DvrDatabase db= new DvrDatabase(context);
        Cursor cursor=db.getAllDvrs();

        this.context = context;
        items = new ArrayList<SortItem>();
        if (cursor.moveToFirst())
        {
            do
            {
                long dvrid=cursor.getLong(cursor.getColumnIndex("_id"));
                String name=cursor.getString(cursor.getColumnIndex("Name"));

                SortItem item = new SortItem(R.drawable.ic_reorder, name, dvrid);
                items.add(item);
            }
            while (cursor.moveToNext());
        }
        this.dragStartListener = dragStartListener;
        cursor.close();
        db.close();
    }

    @Override
    public void onItemRemoved(int position)
    {
        // empty
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition)
    {
        // Ids are read before the in-memory swap, so they belong to the rows at the old positions.
        // Example: a move from 2 to 3 passes (firstId, 3, secondId, 4) to swapUIOrder.
        long firstId=((SortItem)items.get(fromPosition)).getId();
        long secondId=((SortItem)items.get(toPosition)).getId();
        DvrDatabase db=new DvrDatabase(this.context);
        db.swapUIOrder(firstId,fromPosition+1,secondId,toPosition+1);   // UIOrder counts from 1
        db.close();
        // Swapping the list after the database keeps both orders matching; notifyItemMoved
        // animates the step without rebinding every row.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public SortItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.dvr_sort_item, parent, false);

        return new SortItemViewHolder(view);
    }

    /**
     * Renumbers UI order in the database before reading, then rebuilds the list from scratch and
     * redraws every row.
     */
    public void refreshItems()
    {
        DvrDatabase db= new DvrDatabase(this.context);
        db.renumberUIOrder();
        Cursor cursor=db.getAllDvrs();
        this.items.clear();
        if (cursor.moveToFirst())
        {
            do
            {
                long dvrid=cursor.getLong(cursor.getColumnIndex("_id"));
                String name=cursor.getString(cursor.getColumnIndex("Name"));

                SortItem item = new SortItem(R.drawable.ic_reorder, name, dvrid);
                items.add(item);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SortItemViewHolder holder, int position)
    {
        bindSortItem(holder, position);
    }

    public void bindSortItem(final SortItemViewHolder holder, int position)
    {
        SortItem item = (SortItem) this.items.get(position);
        holder.iconView.setImageResource(item.getIconResId());
        holder.labelView.setText(item.getName());
        // The ImageView that acts as the "handle" for moving an item
        // gets an OnTouchListener that notifies the adapter's
        // DragStartListener when the ImageView is touched.
        holder.iconView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the down action starts a drag; returning false leaves the event to the
                // view's normal handling.
                if (MotionEventCompat.getActionMasked(event)
                    == MotionEvent.ACTION_DOWN)
                {
                    dragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    /**
     * Implemented by the hosting screen, which receives the holder whose handle was pressed and
     * starts dragging it.
     */
    public interface DragStartListener
    {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public static class SortItemViewHolder extends RecyclerView.ViewHolder implements
        ItemTouchViewHolder
    {
        public ImageView iconView;
        public TextView labelView;

        public SortItemViewHolder(View view)
        {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.sortItemImageView);
            labelView = (TextView) view.findViewById(R.id.sortItemTextView);
        }

        /**
         * Light grey while the item is picked up; onItemCleared sets color 0, which is fully
         * transparent.
         */
        @Override
        public void onItemSelected()
        {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemCleared()
        {
            itemView.setBackgroundColor(0);
        }
    }
}
