/*
 * Shows a list of TeemoDialogListItem rows in a translucent, untitled dialog, in one of two modes
 * picked by checkedIndex. With -1, tapping a row sends its position and item to the callback and
 * dismisses. With an index of 0 or more, taps only move the single-choice check and redraw the
 * rows. OK then reports the checked row, and Cancel calls onCancel; both dismiss. The adapter
 * reads hasChecked and the ListView's checked position to draw each row's check box. With no
 * callback set, every action still dismisses.
 */
package com.syvalin.mxlock;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Implementation of Teemo Dialog
 *
 */
public class TeemoListDialog extends Dialog {

    private ListItemAdapter mListItemAdapter;
    private ListView mListView;

    /**
     * onClickItem receives the chosen position and its item, and onCancel is called only by the
     * Cancel button in checked mode.
     */
    interface OnTeemoDialogCallback {
        void onClickItem(int which, TeemoDialogListItem item);

        void onCancel();
    }

    /**
     * set Callback when click item
     *
     * @param onTeemoDialogCallback callback interface
     */
    public void setOnTeemoDialogCallback(OnTeemoDialogCallback onTeemoDialogCallback) {
        mTeemoDialogCallback = onTeemoDialogCallback;
    }

    /**
     * initialize Teemo dialog
     *
     * @param context context
     * @param resource resource id of list item layout
     * @param objects List of item
     */
    public TeemoListDialog(Context context,int resource, List<TeemoDialogListItem> objects)
    {
        // -1 selects plain list mode, with no check and no OK or Cancel buttons.
        this(context,resource,objects,-1);
    }

    /**
     * initialize Teemo dialog with checkbox list
     *
     * @param context context
     * @param resource resource id of list item layout
     * @param objects List of item
     * @param checkedIndex checkedItemPosition
     */
    public TeemoListDialog(Context context,int resource, List<TeemoDialogListItem> objects, int checkedIndex) {
        // Everything after setContentView expects the dialog layout to hold listView, btn_cancel,
        // btn_ok and android.R.id.title.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // set layout of Teemo dialog
        setContentView(R.layout.teemo_dialog_list);

        // create listAdapter
        mListItemAdapter = new ListItemAdapter(context, resource, objects);

        // create ListView
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mListItemAdapter);

        // single choice for the built-in check box
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Field initializers run before this constructor body, so hasChecked set here stays true
        // even though its declaration appears later in the class.
        if (checkedIndex > -1) {
            hasChecked = true;
            mListView.setItemChecked(checkedIndex, true);
            // create Button for Checkbox Mode
            Button btn_cancel, btn_ok;
            btn_cancel = (Button) findViewById(R.id.btn_cancel);
            btn_ok = (Button) findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mTeemoDialogCallback != null) {
                        // The checked position is read when OK is pressed, so it reports the row
                        // last tapped, or checkedIndex if no row was tapped.
                        mTeemoDialogCallback.onClickItem(mListView
                                        .getCheckedItemPosition(),
                                mListItemAdapter.getItem(mListView
                                        .getCheckedItemPosition()));
                    }
                    dismiss();
                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mTeemoDialogCallback != null)
                        mTeemoDialogCallback.onCancel();
                    dismiss();
                }
            });
            // The buttons are made visible only in checked mode; in list mode they keep the
            // visibility set in the layout.
            btn_cancel.setVisibility(View.VISIBLE);
            btn_ok.setVisibility(View.VISIBLE);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (!hasChecked) {
                    if (mTeemoDialogCallback != null)
                        mTeemoDialogCallback.onClickItem(position,
                                mListItemAdapter.getItem(position));
                    dismiss();
                } else {
                    // The ListView has already moved its single check; notifying the adapter makes
                    // getView redraw every check box from the new position.
                    mListItemAdapter.notifyDataSetChanged();
                }
            }
        });

        // Below API 14, turning off the scrolling cache and using a transparent cache colour hint
        // stops an opaque cache from covering the translucent background while scrolling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mListView.setScrollingCacheEnabled(false);
            mListView.setCacheColorHint(0x00000000);
        }

        // set divider
        ColorDrawable divider = new ColorDrawable(context.getResources().getColor(
                R.color.teemo_black_alpha20));
        mListView.setDivider(divider);
        mListView.setDividerHeight(1);

    }

    /**
     * Custom Check Box (Checking with Button)
     */
    public Boolean hasChecked = false;

    /**
     * Null until setOnTeemoDialogCallback is called; every listener checks it before use.
     */
    private OnTeemoDialogCallback mTeemoDialogCallback;

    @Override
    public void setTitle(CharSequence title) {
        // Writes to the title view inside the dialog's own layout, not the window title; the
        // constructor has already set that layout.
        TextView txt = (TextView) findViewById(android.R.id.title);
        txt.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        TextView txt = (TextView) findViewById(android.R.id.title);
        txt.setText(titleId);
    }

    /**
     * Just for internal implementation
     */
    private class ItemViewHolder {
        public ImageView icon;
        public TextView label;
        public CheckBox checkbox;
    }

    /**
     * Just for internal implementation
     */
    public class ListItemAdapter extends ArrayAdapter<TeemoDialogListItem> {

        /**
         * Stored so getView can inflate the row layout given to the constructor.
         */
        int resourceId;

        public ListItemAdapter(Context context, int textViewResourceId,
                               List<TeemoDialogListItem> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder itemViewHolder = null;

            // A new row caches its child views in a holder on the view's tag; recycled rows get
            // the holder back and skip the lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resourceId, null);
                itemViewHolder = new ItemViewHolder();
                itemViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                itemViewHolder.label = (TextView) convertView
                        .findViewById(R.id.label);
                itemViewHolder.checkbox = (CheckBox) convertView
                        .findViewById(android.R.id.checkbox);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }
            TeemoDialogListItem item = getItem(position);

            // Visibility is set in both branches because a recycled row may still show the
            // previous item's icon or hidden state.
            if (item.icon == null) {
                itemViewHolder.icon.setVisibility(View.GONE);
            } else {
                itemViewHolder.icon.setVisibility(View.VISIBLE);
                itemViewHolder.icon.setImageDrawable(item.icon);
            }

            itemViewHolder.label.setText(item.title);

            // In checked mode the row layout must have android.R.id.checkbox. Each row is set
            // directly from the ListView's checked position, so exactly one check box shows as
            // checked.
            if (hasChecked) {
                if (mListView.getCheckedItemPosition() == position) {
                    itemViewHolder.checkbox.setChecked(true);
                } else {
                    itemViewHolder.checkbox.setChecked(false);
                }
            }
            return convertView;
        }

    }

}
