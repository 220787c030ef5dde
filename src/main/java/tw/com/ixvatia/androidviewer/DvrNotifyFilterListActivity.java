/*
 * Shows, edits and saves the list of push-notification filters stored for one DVR, and pops up a
 * doorbell alert while the screen is visible. onCreate reads the DVR's filter blob from
 * DvrDatabase into PacketHeader objects in filters. The Add, Delete, Edit, OK and Cancel buttons
 * and the matching menu items change that list. populateList rebuilds the ListView from it after
 * each change. Edit sends the whole table through SharedPreferences and the selected filter
 * through intent extras, and onActivityResult rebuilds the list from both. OK writes the list back
 * to the database.
 */
package tw.com.ixvatia.androidviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tw.com.ixvatia.dvr.DvrDatabase;
import tw.com.ixvatia.dvr.PacketHeader;

public class DvrNotifyFilterListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Pairs with viewIds by index: the "title" value fills the text view and the "enabled" value
     * fills the toggle of each row.
     */
    String[]  mapKeys = { "title", "enabled" };
    int[]     viewIds = { R.id.dvrPushnotifyFilterText, R.id.dvrPushnotifyFilterEnableButton };
    private String[] titles = null;
    /**
     * Index of the highlighted row in filters, or -1 when no row is selected; Delete and Edit do
     * nothing while it is -1.
     */
    private int selectedPos = -1;
    /**
     * Holds PacketHeader objects in the same order as the adapter's rows, so a row index is also a
     * filter index.
     */
    public List filters = new ArrayList();
    private long dvrId = 0;
    private OnDoorBellEventReceiver doorbellReceiver = null;
    AlertDialog doorbellDialog = null;
    Bundle doorbellBundle = null;

    private ActivityHandler handler = null;

    /**
     * Creates the handler once; the doorbell receiver drops broadcasts while it is null.
     */
    private void ensureHandler()
    {
        if (handler == null)
            handler = new ActivityHandler(this);
    }

    /**
     * Pads the root view by the system bar insets so content stays clear of the status and
     * navigation bars.
     */
    private void applySystemInsets(View root)
    {
        if (root == null) return;
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
        if (insets == null) return;

        androidx.core.graphics.Insets bars =
            insets.getInsets(WindowInsetsCompat.Type.systemBars());

        root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
    }

    /**
     * Static, holding the activity only weakly, so a queued message does not keep a finished
     * activity alive; messages that arrive after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler
    {
        WeakReference activityRef;

        ActivityHandler(DvrNotifyFilterListActivity activity)
        {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            DvrNotifyFilterListActivity activity = (DvrNotifyFilterListActivity) activityRef.get();
            if (activity != null)
            {
                activity.handleDoorbellMessage(msg);
            }
        }
    }

    /**
     * Acts only on what == 1 messages whose Bundle carries all six doorbell keys, and ignores any
     * other message.
     */
    private void handleDoorbellMessage(Message msg)
    {
        if (msg.what != 1)
            return;

        if (msg.obj == null)
            return;

        Bundle bundle = (Bundle) msg.obj;
        if (!bundle.containsKey("DeviceIndex")
            || !bundle.containsKey("EventTime")
            || !bundle.containsKey("EventChannel")
            || !bundle.containsKey("MessageIndex")
            || !bundle.containsKey("EventType")
            || !bundle.containsKey("MESSAGE"))
            return;

        // Dismisses any earlier alert, so a burst of doorbell events leaves only the newest dialog
        // on screen.
        if (doorbellDialog != null)
        {
            doorbellDialog.dismiss();
            doorbellDialog = null;
        }

        // Kept in a field because the OK listener reads it when clicked, which is after a later
        // event may have replaced it.
        doorbellBundle = bundle;
        doorbellDialog = new AlertDialog.Builder(DvrNotifyFilterListActivity.this)
            .setTitle(getString(R.string.DoorbellTitle))
            .setMessage(bundle.getString("MESSAGE"))
            .setCancelable(true)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Log.d("NotifyFilterList", doorbellBundle.getString("MESSAGE"));
                    Intent intent = new Intent();
                    intent.setClass(DvrNotifyFilterListActivity.this, DecoderActivity.class);
                    // Passes the whole doorbell bundle on unchanged to DecoderActivity.
                    intent.putExtras(doorbellBundle);
                    startActivity(intent);
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .create();
        doorbellDialog.show();
    }

    /**
     * Builds a fresh adapter from filters each time, so toggle states always come from version and
     * the highlight from selectedPos.
     */
    void populateList()
    {
        List items = new ArrayList();
        
        for (int i = 0; i < filters.size(); i++)
        {
            Map map = new HashMap();
            PacketHeader filter = (PacketHeader) filters.get(i);
            // Reads four bit fields from flags: bits 0-4, 5-10, 11-15 and 16-21. For example,
            // flags = 30 << 5 | 8 prints "08 : 30 - 00 : 00".
            map.put("title", String.format(Locale.US, "%02d : %02d - %02d : %02d", filter.flags & 0x1F, (filter.flags >> 5) & 0x3F, (filter.flags >> 11) & 0x1F, (filter.flags >> 16) & 0x3F));
            // A version of 1 shows the row as enabled, and any other value shows it as disabled.
            if (filter.version == 1)
                map.put("enabled", true);
            else
                map.put("enabled", false);
            items.add(map);
        }
        
        FilterAdapter adapter = new FilterAdapter(this, items, R.layout.dvr_pushnotify_setting_list_item, mapKeys, viewIds);
        ListView listView = (ListView) findViewById(R.id.filterListview);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    /**
     * Copies each row's toggle state back into its filter's version as 1 or 0; this relies on the
     * adapter rows and filters having the same order and length.
     */
    void saveEnabledStates()
    {
        ListView listView = (ListView) findViewById(R.id.filterListview);
        FilterAdapter adapter = (FilterAdapter) listView.getAdapter();
        for (int i = 0; i < adapter.items.size(); i++)
        {
            PacketHeader filter = (PacketHeader) filters.get(i);
            Map    map = (Map) adapter.items.get(i);
            Boolean state = (Boolean) map.get("enabled");
            if (state)
                filter.version = 1;
            else
                filter.version = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 1 is the edit screen. A cancelled edit leaves the list as it was.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            // The edit path writes the full table here before launching the edit screen, so the
            // list is rebuilt from that copy rather than from the current filters.
            SharedPreferences storage = getSharedPreferences("FilterInfo", MODE_PRIVATE);
            if (storage.contains("FilterSelectPos") && storage.contains("FilterData"))
            {
                filters.clear();

                // parse table data
                selectedPos = storage.getInt("FilterSelectPos", -1);
                String dataString = storage.getString("FilterData", null);
                // Clears the stored copy after reading it, so a later result without a fresh write
                // finds no keys and leaves the list alone.
                storage.edit().clear().apply();
                byte[] filterBytes = Base64.decode(dataString, Base64.DEFAULT);
                // Each record is six little-endian ints, which is 24 bytes; a trailing partial
                // record is dropped, so 50 bytes give 2 filters.
                int numFilters = filterBytes.length / 24;

                ByteBuffer buffer = ByteBuffer.wrap(filterBytes);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < numFilters; i++)
                {
                    PacketHeader filter = new PacketHeader();
                    filter.version = buffer.getInt();
                    filter.flags = buffer.getInt();
                    filter.widthLimit = buffer.getInt();
                    filter.heightLimit = buffer.getInt();
                    filter.sizeLimit = buffer.getInt();
                    filter.offset = buffer.getInt();
                    filters.add(filter);
                }

                // parse return data
                Bundle retBundle = data.getExtras();
                // The edit screen returns the edited fields as a byte array, and readSubHeader
                // applies it to the filter at the returned index.
                byte[] subData = retBundle.getByteArray("FilterData");
                int filterIndex = retBundle.getInt("FilterIndex");

                PacketHeader filter = (PacketHeader) filters.get(filterIndex);
                filter.readSubHeader(subData);

                populateList();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.filterListCancel:
                finish();
                break;

            case R.id.filterListAdd:
                // At most 8 filters are allowed; a ninth Add does nothing.
                if (filters.size() < 8)
                {
                    PacketHeader filter = new PacketHeader();
                    filters.add(filter);
                    populateList();
                }
                break;

            case R.id.filterListDelete:
                if (selectedPos != -1)
                {
                    // Removing a row shifts the indices of the rows after it, so the selection is
                    // cleared rather than left pointing at another filter.
                    filters.remove(selectedPos);
                    selectedPos = -1;
                    populateList();
                }
                break;

            case R.id.filterListEdit:
                if (selectedPos == -1 || filters.size() == 0)
                {
                    break;
                }

                // Sized for 24 bytes per filter; if toBytes returns a longer array, put throws
                // BufferOverflowException.
                byte[] bytes = new byte[filters.size() * 24];
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                for (int i = 0; i < filters.size(); i++)
                {
                    PacketHeader filter = (PacketHeader) filters.get(i);
                    buffer.put(filter.toBytes());
                }
                String filterString = Base64.encodeToString(bytes, Base64.DEFAULT);

                SharedPreferences storage = getSharedPreferences("FilterInfo", MODE_PRIVATE);
                // Two separate editors are used here, and onActivityResult reads these values only
                // when both keys are present.
                storage.edit().putInt("FilterSelectPos", selectedPos).apply();
                storage.edit().putString("FilterData", filterString).apply();

                PacketHeader filter = (PacketHeader) filters.get(selectedPos);
                // Sends five ints (flags, width, height, size and offset, without version) in
                // little-endian order, 20 bytes in all.
                bytes = new byte[4 * 5];
                buffer = ByteBuffer.wrap(bytes);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.putInt(filter.flags);
                buffer.putInt(filter.widthLimit);
                buffer.putInt(filter.heightLimit);
                buffer.putInt(filter.sizeLimit);
                buffer.putInt(filter.offset);

                Intent intent = new Intent();
                Bundle data = new Bundle();
                intent.setClass(DvrNotifyFilterListActivity.this, DvrNotifyConfigActivity.class);
                data.putByteArray("FilterData", bytes);
                data.putInt("FilterIndex", selectedPos);
                // The titles received in onCreate are passed on unchanged to the edit screen.
                data.putStringArray("title", titles);
                intent.putExtras(data);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
                break;

            case R.id.filterListOK:
                // Nothing is written if the DVR row no longer exists; the result is still
                // returned.
                DvrDatabase db = new DvrDatabase(this);
                Cursor cursor = db.getDvr(dvrId);
                if (cursor.moveToFirst())
                {
                    if (filters.size() != 0)
                    {
                        bytes = new byte[filters.size() * 24];
                        buffer = ByteBuffer.wrap(bytes);
                        for (int i = 0; i < filters.size(); i++)
                        {
                            PacketHeader tempFilter = (PacketHeader) filters.get(i);
                            buffer.put(tempFilter.toBytes());
                        }
                        // Saves the concatenated records and sets the sync status to 0; an empty
                        // list stores null instead of a zero-length blob.
                        db.setSyncStatusAndFilterData(dvrId, 0, bytes);
                    }
                    else
                        db.setSyncStatusAndFilterData(dvrId, 0, null);
                }
                cursor.close();
                db.close();

                intent = new Intent();
                data = new Bundle();
                data.putLong("id", dvrId);
                intent.putExtras(data);
                // The caller gets the dvr id back so it can tell which entry changed.
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvr_pushnotify_setting_list);
        ensureHandler();
        
        ((Button) findViewById(R.id.filterListOK)).setOnClickListener(this);
        ((Button) findViewById(R.id.filterListCancel)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.filterListAdd)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.filterListEdit)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.filterListDelete)).setOnClickListener(this);
        
        Bundle data = getIntent().getExtras();
        // Assumes the launching intent carries "title" and "id" extras; a missing title array
        // makes clone throw.
        titles = data.getStringArray("title").clone();
        dvrId = data.getLong("id");

        DvrDatabase db = new DvrDatabase(this);
        Cursor cursor = db.getDvr(dvrId);
        if (cursor.moveToFirst())
        {
            // A DVR with no stored blob starts with an empty list.
            byte[] filterData = cursor.getBlob(cursor.getColumnIndex("FilterData"));
            if (filterData != null)
            {
                // Same 24-byte record layout as onActivityResult, so trailing bytes are ignored
                // here too.
                int numFilters = filterData.length / 24;
                ByteBuffer buffer = ByteBuffer.wrap(filterData);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < numFilters; i++)
                {
                    PacketHeader filter = new PacketHeader();
                    filter.version = buffer.getInt();
                    filter.flags = buffer.getInt();
                    filter.widthLimit = buffer.getInt();
                    filter.heightLimit = buffer.getInt();
                    filter.sizeLimit = buffer.getInt();
                    filter.offset = buffer.getInt();
                    filters.add(filter);
                }
            }
        }
        cursor.close();
        db.close();

        // Returns early when the layout has no layoutRoot view, so insets are applied only when
        // that view exists.
        populateList();

        View root = findViewById(R.id.layoutRoot);
        if (root == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            applySystemInsets(v);
            // Consuming the insets stops child views from applying the same padding again.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Rebuilds the list only so the new row gets the selected background.
        selectedPos = position;
        populateList();
    }

    /**
     * Menu ids 3, 2 and 1 repeat the Add, Delete and Edit buttons, including the limit of 8 and
     * the -1 checks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case 3:
                if (filters.size() < 8)
                {
                    PacketHeader filter = new PacketHeader();
                    filters.add(filter);
                    populateList();
                }
                break;

            case 2:
                if (selectedPos != -1)
                {
                    filters.remove(selectedPos);
                    selectedPos = -1;
                    populateList();
                }
                break;

            case 1:
                if (selectedPos == -1 || filters.size() == 0)
                {
                	break;
                }

                // Writes the same SharedPreferences table and 20-byte extras as the Edit button,
                // so onActivityResult handles both in the same way.
                byte[] bytes = new byte[filters.size() * 24];
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                for (int j = 0; j < filters.size(); j++)
                {
                    PacketHeader filter = (PacketHeader) filters.get(j);
                    buffer.put(filter.toBytes());
                }
                String filterString = Base64.encodeToString(bytes, Base64.DEFAULT);

                SharedPreferences storage = getSharedPreferences("FilterInfo", MODE_PRIVATE);
                storage.edit().putInt("FilterSelectPos", selectedPos).apply();
                storage.edit().putString("FilterData", filterString).apply();

                PacketHeader filter = (PacketHeader) filters.get(selectedPos);
                bytes = new byte[4 * 5];
                buffer = ByteBuffer.wrap(bytes);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.putInt(filter.flags);
                buffer.putInt(filter.widthLimit);
                buffer.putInt(filter.heightLimit);
                buffer.putInt(filter.sizeLimit);
                buffer.putInt(filter.offset);

                Intent intent = new Intent();
                Bundle data = new Bundle();
                intent.setClass(DvrNotifyFilterListActivity.this, DvrNotifyConfigActivity.class);
                data.putByteArray("FilterData", bytes);
                data.putInt("FilterIndex", selectedPos);
                data.putStringArray("title", titles);
                intent.putExtras(data);
                startActivityForResult(intent, 1);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Removes the group before adding the items, because this runs each time the menu opens
        // and would otherwise add them again.
        menu.removeGroup(0);
        menu.add(0, 3, 0, R.string.Add);
        menu.add(0, 1, 1, R.string.Edit);
        menu.add(0, 2, 2, R.string.Delete);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the row's views on its tag, so recycled rows skip findViewById.
     */
    private final class FilterViewHolder {
        TextView text;
        ToggleButton toggle;
    }

    /**
     * Overrides getView to add the selected-row background and writes toggle clicks back into the
     * row maps and filters.
     */
    private final class FilterAdapter extends SimpleAdapter {
        LayoutInflater inflater;
        /**
         * Shares the item list passed to SimpleAdapter, so edits to these maps are what
         * saveEnabledStates reads.
         */
        List items;

        FilterAdapter(Context context, List items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final HashMap map = (HashMap) items.get(position);

            FilterViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new FilterViewHolder();
                convertView = inflater.inflate(R.layout.dvr_pushnotify_setting_list_item, null);
                viewHolder.text = (TextView) convertView.findViewById(R.id.dvrPushnotifyFilterText);
                viewHolder.toggle = (ToggleButton) convertView.findViewById(R.id.dvrPushnotifyFilterEnableButton);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FilterViewHolder) convertView.getTag();
            }

            // Both branches set the background, so a recycled view does not keep the highlight of
            // the row it showed before.
            if (selectedPos == position)
                convertView.setBackgroundResource(R.drawable.list_selector_background_selected);
            else
                convertView.setBackgroundDrawable(null);

            viewHolder.text.setText((String) ((Map) items.get(position)).get("title"));
            viewHolder.toggle.setChecked((Boolean) ((Map) items.get(position)).get("enabled"));
            // The listener is set on every bind, so a recycled toggle writes to the current row's
            // map and not an old one.
            viewHolder.toggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    map.put("enabled", ((ToggleButton) view).isChecked());
                    // Updates version at once, so the state survives the next populateList and is
                    // included when OK saves.
                    saveEnabledStates();
                }
            });

            return convertView;
        }
    }

    /**
     * Forwards each doorbell broadcast to the handler as a what == 1 message, so the dialog is
     * built in handleDoorbellMessage.
     */
    public class OnDoorBellEventReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("NotifyFilterList", "Receive DOORBELL!");
            if (handler != null)
            {
                Message msg = handler.obtainMessage(1, intent.getExtras());
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registered in onStart and unregistered in onStop, so doorbell alerts appear only while
        // the activity is visible.
        IntentFilter filter = new IntentFilter("tw.com.ixvatia.androidviewer.DOORBELL");
        doorbellReceiver = new OnDoorBellEventReceiver();

        registerReceiver(doorbellReceiver, filter);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        unregisterReceiver(doorbellReceiver);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 on, a receiver must state whether it is exported; this one is not, so it
        // gets only broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }
}
