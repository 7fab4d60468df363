package com.syvalin.mxlock;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralbetro.tialock.util.DisplayHelper;

/**
 * Pororo menu: a list with a frame entry and a sticker entry, each opening PororoGridList of that
 * type. PororoGridList and PororoDetail come back here by starting this activity again, so it
 * finishes once an entry has been opened.
 */
public class PororoPreferenceList extends ListActivity {
	private static final int ENTRY_FRAME = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Row ENTRY_FRAME is the frame entry; the other row is the sticker entry.
		String[] entries = {
				getString(R.string.pororo_frame_title),
				getString(R.string.pororo_sticker_title)
		};
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
		// The list shows the same background image as the other screens.
		getListView().setBackgroundDrawable(new BitmapDrawable(getResources(), DisplayHelper.getBackgroundImage(this)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getApplicationContext(), PororoGridList.class);
		if (position == ENTRY_FRAME) {
			// The choice of entry travels to PororoGridList as the intent type.
			intent.setType(PororoGridList.TYPE_FRAME);
		} else {
			intent.setType(PororoGridList.TYPE_STIKER);
		}
		startActivity(intent);
		// This must follow startActivity to take effect. The grid slides in from the right while
		// this menu slides out to the left.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		finish();
	}
}
