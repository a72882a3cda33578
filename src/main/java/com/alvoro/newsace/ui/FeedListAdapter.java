/*
 * Shows a list of Subscription objects as rows that display each title. Rows are recycled through
 * convertView, so each call rewrites the title and the delete icon's visibility. The list is kept
 * by reference, not copied, and the delete-icon flag applies to every row.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Subscription;

import java.util.ArrayList;

/**
 * Adapter class for feed list view 
 *
 */
public class FeedListAdapter extends BaseAdapter {

    private ArrayList<Subscription> mItems = null;
    private final LayoutInflater mInflater;
    private boolean mShowDeleteIcon;

    public FeedListAdapter(Context context, ArrayList<Subscription> list, boolean showDeleteIcon) {
        mItems = list;
        mInflater = LayoutInflater.from(context);
        mShowDeleteIcon = showDeleteIcon;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Subscription getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // With a null parent, the layout attributes on the row's root element are not applied
            // when it is inflated.
            rowView = mInflater.inflate(
                    R.layout.feed_list_item_layout,
                    null);
        }

        Subscription item = getItem(position);
        
        ((TextView) rowView.findViewById(R.id.feed_item_name_text_view)).setText(item.getTitle());
        ImageView deleteIcon = (ImageView) rowView.findViewById(R.id.feed_item_delete_icon);
        // GONE removes the icon's space as well, so the title gets the full width when deletion is
        // off.
        deleteIcon.setVisibility(mShowDeleteIcon ? View.VISIBLE : View.GONE);
        return rowView;
    }

}
