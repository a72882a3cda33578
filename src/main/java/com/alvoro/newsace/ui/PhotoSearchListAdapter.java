/*
 * Lists photo-feed subscriptions, each row showing its title, a Flickr or Picasa icon and a delete
 * button. The adapter keeps the caller's ArrayList itself, so deleting a row also removes the
 * subscription from that list; it is then removed from the database, and the ListView is hidden
 * once nothing is left.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;

import java.util.ArrayList;

//simple adapter
public class PhotoSearchListAdapter extends BaseAdapter {

	private ArrayList<Subscription> list = null;
	private final LayoutInflater mInflater;
	private UserInfo mUserInfo = null;
	private ListView mListView = null;
	private DbMgr mDbMgr = DbMgr.getInstance();
	
	public PhotoSearchListAdapter(Context context, ArrayList<Subscription> list, UserInfo userInfo, ListView listView){
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		this.mUserInfo = userInfo;
		this.mListView = listView;
		
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Subscription getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift after any deletion.
		return position;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		// Recycled rows are reused as they are; title, icon and click listener are all set again
		// below.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.photo_search_list_item, null);
		} else {
			view = convertView;
		}

		final Subscription s = list.get(position);
		
		TextView titleTextView = (TextView) view.findViewById(R.id.flickr_item_title);
		Button deleteBtn = ( Button ) view.findViewById(R.id.flickr_item_delete_btn);
		
		// Any feed id without "api.flickr.com" in it gets the Picasa icon.
		int img = s.getFeedId().contains("api.flickr.com")?R.drawable.flickr_icon:R.drawable.picasa_icon; 
		titleTextView.setCompoundDrawablesWithIntrinsicBounds(img, 0, 0, 0);
		
		titleTextView.setText(s.getTitle());
		
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The subscription captured for this row is removed by equality, not by position,
				// so earlier deletions cannot make it remove the wrong row.
				list.remove(s);
				notifyDataSetChanged();
				mDbMgr.deleteSubscription(mUserInfo, s);
				
				// Hiding the ListView when the list is empty leaves no empty list on screen.
				if(list.size() == 0) mListView.setVisibility(View.GONE);
			}
			
		});
		
		return view;
	}	
	
}
