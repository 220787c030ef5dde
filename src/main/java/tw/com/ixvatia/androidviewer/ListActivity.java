/*
 * Shows the stored devices as a single-choice list and routes the user to DecoderActivity or
 * ModifyActivity. onStart rebuilds the list every time the screen starts and clears the selection.
 * If no device is stored, it opens ModifyActivity with DeviceIndex -1. A first tap marks a row,
 * and a second tap on the same row opens the decoder. The Add, Edit and Delete menu items act on
 * the row id saved by the last tap.
 */
package tw.com.ixvatia.androidviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.data.DatabaseListView;

import net.NetworkUtils;

import tw.com.ixvatia.dvr.DvrDatabase;

public class ListActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Both fields hold -1 while nothing is chosen. onStart and a delete reset them to -1 each time
	 * the list is rebuilt.
	 */
	private int checkedPosition = -1;
	/**
	 * selectedIndex keeps the row id from onItemClick, cast to int, which Edit and Delete pass on;
	 * checkedPosition keeps the list position and is used only for the second-tap test.
	 */
	private int selectedIndex = -1;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The cast holds because this listener is only attached to DatabaseListView instances
        // built in this class.
        DatabaseListView dblv = (DatabaseListView)adapterView;
        // A second tap on the already checked row opens the device
        if (dblv.getCheckedItemPosition() == checkedPosition)
        {
            // Without a network the decoder is not started; the alert's OK listener does nothing
            // beyond the dialog's own dismissal.
            if (NetworkUtils.isNetworkAvailable(this))
            {
                Intent intent = new Intent();
                intent.setClass(this, DecoderActivity.class);
                Bundle bundle = new Bundle();
                // The decoder gets the row id as a long, while ModifyActivity gets DeviceIndex as
                // an int.
                bundle.putLong("DeviceIndex", id);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.No_Network_Title)
                        .setMessage(R.string.No_Network_Message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        })
                        .show();
            }
        }
		// This is recorded after the comparison, so a first tap only marks the row. Example: with
		// checkedPosition -1, tapping row 2 gives no match and sets checkedPosition to 2; tapping
		// row 2 again matches and opens the decoder.
		checkedPosition = dblv.getCheckedItemPosition();
		selectedIndex = (int)id;
	}

	// Menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Bundle bundle;
        Intent intent;

		// Ids 3, 1 and 2 are the Add, Edit and Delete items added in onPrepareOptionsMenu.
		switch (item.getItemId())
		{
		case 3:
			intent = new Intent();
			intent.setClass(this, ModifyActivity.class);
			bundle = new Bundle();
			bundle.putInt("DeviceIndex", -1);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case 1:
			// Edit needs both values, so after onStart or a delete it does nothing until a row is
			// tapped again.
			if (selectedIndex != -1 && checkedPosition != -1)
			{
				intent = new Intent();
				intent.setClass(this, ModifyActivity.class);
				bundle = new Bundle();
				bundle.putInt("DeviceIndex", selectedIndex);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case 2:
			if (selectedIndex >= 0)
			{
				DvrDatabase dvrDb = new DvrDatabase(this);
				dvrDb.deleteDvr(selectedIndex);
				// The deleted row's id and position no longer exist in the rebuilt list.
				selectedIndex = -1;
				checkedPosition = -1;
				// The count taken after deletion decides between opening the add screen and
				// rebuilding the list.
				Cursor remaining = dvrDb.getAllDvrs();
				int count = remaining.getCount();
				remaining.close();
				if (count == 0)
				{
					intent = new Intent();
					intent.setClass(this, ModifyActivity.class);
					bundle = new Bundle();
					bundle.putInt("DeviceIndex", -1);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else
				{
					// A fresh list view is built with the same setup as in onStart rather than
					// refreshing the old one.
					DatabaseListView dblv = new DatabaseListView(this);
					dblv.setChoiceMode(DatabaseListView.CHOICE_MODE_SINGLE);
					dblv.setOnItemClickListener(this);
					dblv.populateList(this, dvrDb);
					this.setContentView(dblv);
				}
				dvrDb.close();
			}
			break;
		}
		// The superclass result is returned even when an item was handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// onPrepareOptionsMenu runs each time the menu is shown, so group 0 is cleared first;
		// otherwise the three items would pile up.
		menu.removeGroup(0);
		menu.add(0, 3, 0, R.string.Add); // Add
		menu.add(0, 1, 1, R.string.Edit); // Edit
		menu.add(0, 2, 2, R.string.Delete); // Delete

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Positions and ids from the previous list would not match the list built below.
		selectedIndex = -1;
		checkedPosition = -1;
		DvrDatabase dvrDb = new DvrDatabase(this);
		DatabaseListView dblv = new DatabaseListView(this);
		dblv.setChoiceMode(DatabaseListView.CHOICE_MODE_SINGLE);
		dblv.setOnItemClickListener(this);
		dblv.populateList(this, dvrDb);        
        this.setContentView(dblv);
		Cursor all = dvrDb.getAllDvrs();
		int count = all.getCount();
		all.close();
		if (count == 0) {
			Intent intent = new Intent(); // No devices yet: open ModifyActivity to add one
			intent.setClass(this, ModifyActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("DeviceIndex", -1);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		dvrDb.close();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API level 33, RECEIVER_NOT_EXPORTED limits any receiver registered through this
		// activity to broadcasts from this app; lower levels use the two-argument call.
		if (Build.VERSION.SDK_INT >= 33) {
			return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			return super.registerReceiver(receiver, filter);
		}
	}
}
