/*
 * Lets the user choose which subscription a home-screen widget shows: picking a tag in the
 * category list fills the feed list with that tag's subscriptions. The widget id arrives as the
 * "widgetId" intent extra. Picking a feed stores its id against that widget in Preferences,
 * broadcasts a widget update carrying the same id, and closes the dialog. The selected tag is kept
 * in mCurrentTag in a tilde-wrapped form that both adapters share: the tag adapter changes it and
 * rebuilds the feed adapter, which reloads the shared mFeedList from the database.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class SetWidgetDialog extends Activity {

	private Context mContext = null;
	private int mWidgetId = -1;
	private UserInfo mUserInfo = null;
    /**
     * Shared with FeedListAdapter; each new adapter clears and refills it, so only the newest
     * adapter's data is current.
     */
    private ArrayList<Subscription> mFeedList = new ArrayList<Subscription>();
	/**
	 * Key for the row of the user's own subscriptions, which has no entry in mRecommendTagMap;
	 * TAG_USER_STR holds that row's display label, read from resources in onCreate.
	 */
	private final String TAG_USER = "user_google_reader";
	private String TAG_USER_STR = null;

	/**
	 * Starts unwrapped, and loadFeedList adds nothing for the bare TAG_USER, so the feed list
	 * stays empty until the tag list draws row 0 and setSelectedTagView replaces this with the
	 * ~name~ form.
	 */
	private String mCurrentTag = TAG_USER;
	private LogoLoader mLogoLoader = null;
	
	/**
	 *@brief  category list & mapping
	 */
	private SortedMap<String, String> mRecommendTagMap = new TreeMap<String, String>(); //localized tag name, recommend tag name  
	private ListView mTagListView = null;
	private ListView mFeedListView = null;
	/**
	 * When true the user row is left out, and list position 0 is the first recommended tag.
	 */
	private boolean mIsWithoutAccount = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		mContext = this;
		 
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mWidgetId = getIntent().getIntExtra("widgetId", -1);

		if (mWidgetId < 0) 
			finish();
		
		setContentView(R.layout.widget_setting_dialog);
		
		
        mIsWithoutAccount = Preferences.getWithoutAccount();
        TAG_USER_STR = mContext.getString(R.string.user_subscription);
        
		mUserInfo = DbMgr.getInstance().getUserAccount(Preferences.getCurrentAccount());
		mLogoLoader = new LogoLoader(getApplicationContext());

        mTagListView = (ListView)findViewById(R.id.category_listview);
        mRecommendTagMap.clear();
        
        ArrayList<String> recommendTagList = DbMgr.getInstance().getRecommendTagNameList();
        int count = recommendTagList.size();
        // Only tags with at least one recommended subscription for this account are listed. The
        // TreeMap keeps them sorted by localized name; two tags with the same localized name
        // collapse into one entry, and the later tag wins.
        for (int i = 0; i < count; i++) {
        	if (DbMgr.getInstance().hasRecommendSubscriptionWithTag(mUserInfo, recommendTagList.get(i)))
        		mRecommendTagMap.put(Util.getLocaleStrForTagName(recommendTagList.get(i)), recommendTagList.get(i));
        }

        mTagListView.setAdapter(new TagListAdapter());

		mFeedListView = (ListView) findViewById(R.id.listview);
		updateFeedList();

		Button cancelBtn = (Button)findViewById(R.id.btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View buttonView) {

				finish();
			}
		}); 

		
		
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		// Any pause, such as leaving for the home screen, closes the dialog rather than leaving it
		// to resume later.
		finish();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        
        // A new adapter reloads the feeds and re-creates their rows for the new configuration; the
        // tag list keeps its adapter.
        updateFeedList();
    }
	
    private void updateFeedList() {
    	mFeedListView.setAdapter(new FeedListAdapter(mCurrentTag));
    	// A transparent cache hint keeps the list from drawing a solid background behind rows
    	// while scrolling.
    	mFeedListView.setCacheColorHint(getResources().getColor(R.color.color_transparent));
	    	
    	mFeedListView.setOnItemClickListener(
    		new AdapterView.OnItemClickListener() {
    				
    			@Override
    			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
    	
    				// The feed id comes from the row tag set in FeedListAdapter.getView, because
    				// getItem returns null.
    				String feedId = (String) view.getTag();
    				

    				Preferences.setSubscriptionIdByWidgetId(feedId, mWidgetId);
    				
    				Intent updateWidget = new Intent();
    				// Sent with the custom "widgetId" extra rather than the standard widget-ids
    				// extra, so the receiver must read that key.
    				updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    				updateWidget.putExtra("widgetId", mWidgetId);
    				mContext.sendBroadcast(updateWidget);

    				finish();
    			}
    		}
    	);
		
	}
	
	/**
	 * The constructor fills the shared mFeedList for the given tag, so a tag change needs a new
	 * adapter rather than a data-changed notification.
	 */
	private class FeedListAdapter extends BaseAdapter {

    	public FeedListAdapter(String tag) {

    		loadFeedList(tag);
    	}
    	
		@Override
		public int getCount() {

			return mFeedList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row;

			if (null == convertView) {
				row = LayoutInflater.from(mContext).inflate(R.layout.widget_list_item, null);
 
			} else {

				row = convertView;
			}

			TextView name = (TextView) row.findViewById(R.id.title);
			ImageView logo = (ImageView) row.findViewById(R.id.logo);
			
			String feedId = mFeedList.get(position).getFeedId();
			
			// User subscriptions get a folder or feed icon beside the title; recommended feeds
			// instead show a logo loaded through LogoLoader, with the title icon cleared so
			// recycled rows drop it.
			if (mCurrentTag.equals("~" + TAG_USER + "~")){
				logo.setVisibility(View.GONE);
				// type 4 is shown with the folder icon
				name.setCompoundDrawablesWithIntrinsicBounds(mFeedList.get(position).getType() == Subscription.TYPE_FOLDER ? R.drawable.icon_folder2 : R.drawable.icon_feed2, 0, 0, 0);
			}
			else {
				logo.setVisibility(View.VISIBLE);
				mLogoLoader.displayLogo(logo, DbMgr.getInstance().getLogoRes(feedId), null, 2);
				name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			
		    name.setText(mFeedList.get(position).getTitle());
		    // Read back by the feed click listener in updateFeedList.
		    row.setTag(feedId);
			
			return row;
		}
	}
    
    /**
     * The tag is in mCurrentTag's form. The database query takes its tag from the preferences, not
     * from an argument.
     */
    private void loadFeedList(String tag) {
   	 
    	mFeedList.clear();

    	// temporarily switch the current recommend tag to query the list, then restore it
    	String currentTag = Preferences.getCurrentRecommendTag(mUserInfo);
    	Preferences.setCurrentRecommendTag(mUserInfo, tag);
    	ArrayList<Subscription> subList = DbMgr.getInstance().getSubscriptionListByTag(mUserInfo, null);
    	Preferences.setCurrentRecommendTag(mUserInfo, currentTag);
    	
    	if (subList != null && subList.size() > 0) {
    		for (Subscription s : subList ) {
    			if (!s.getTitle().equals(" 0") && !s.getTitle().equals(" 1") && !s.getTitle().equals(" 2") && !s.getTitle().equals(" 3")	
    	    			&& (s.getType() != Subscription.TYPE_PHOTO)) {
    	    			
    				// For the wrapped user tag, every non-recommended subscription is kept. For
    				// any other tag, recommended subscriptions whose tag string contains the
    				// wrapped tag are kept. The bare TAG_USER matches neither branch and yields an
    				// empty list.
    				if  (tag.equals("~" + TAG_USER + "~") && s.getType() != Subscription.TYPE_RECOMMEND) {
    					mFeedList.add(s);
    				} 
    				else if (!tag.equals(TAG_USER) 
	    					&& s.getType() == Subscription.TYPE_RECOMMEND 
	    					&& s.getTagAsString().contains(tag)) {	    				
	    				mFeedList.add(s);
	    			}


    			}
    		}
    	}
    }
    
	/**
	 * @brief Adapter for the category list
	 * 
	 */
	private class TagListAdapter extends BaseAdapter {
		/**
		 * Row currently painted as selected, so its color can be reset when another tag is picked;
		 * null until a selection is made.
		 */
		private View selectedView = null;
		/**
		 * Live key view of mRecommendTagMap, in sorted order; map indexes are positions in it.
		 */
		private Set<String> mKeys = null;

		public TagListAdapter() {
			mKeys = mRecommendTagMap.keySet();
		}

		@Override
		public int getCount() {
			// One extra row for the user subscriptions when an account is used; e.g. 3 tags give 4
			// rows.
			int size = mRecommendTagMap.size();
			if (!mIsWithoutAccount) {
				size++;
			}
			return size;
		}

		@Override
		public Object getItem(int position) {			
			return null;
		}

		public String getTag(int position) {
			// The key set is turned into an array on every call, so each lookup costs time linear
			// in the number of tags.
			return mRecommendTagMap.get(mKeys.toArray()[position]);
		}

		public String getLocaleStr(int position) {
			return (String) mKeys.toArray()[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		   @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	           String tag;
	           
	           // With an account, row 0 is the user row and row n shows map entry n-1; without
	           // one, positions match map indexes.
	           if(mIsWithoutAccount) {
	               tag = getTag(position);
	           } else {
	               if( position == 0 ) {
	                   tag = TAG_USER;
	               } else {
	                   tag = getTag(position - 1);
	               }   
	           }

	           String strLocale;

	           if(mIsWithoutAccount) {
	               strLocale = getLocaleStr(position);
	           } else {
	               if(position == 0) {
	                   strLocale = TAG_USER_STR;
	               } else {
	                   strLocale = getLocaleStr(position - 1);
	               }
	           }

	           View row;
	           
	           if(null == convertView) {
	                row = LayoutInflater.from(mContext).inflate(R.layout.tagdlg_list_item, null);
	           } else {
	               row = convertView;
	           }

	           // Sets only the left padding, to 5 px, and keeps the layout's other paddings.
	           row.setPadding(5, row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());

	           TextView tv = (TextView) row.findViewById(R.id.tagdlg_list_item_name);
	           tv.setText(strLocale);
	           tv.setTag(tag);

	           // Drawing row 0 while the tag is still bare makes the first selection: with an
	           // account it selects the wrapped user tag; without one it selects the first
	           // recommended tag.
	           if (mCurrentTag.equals(TAG_USER) && position == 0) {
	               setSelectedTagView(row, position);
	               
	           } else if (mCurrentTag.equals("~" + tag + "~")) {
	              // The shown row is the one to reset when another tag is picked.
	              selectedView = row;
	              tv.setTextColor(getResources().getColor(R.color.sky_blue));              
	           } else {
	               tv.setTextColor(getResources().getColor(R.color.tag_item_normal));
	           }

	           row.setOnClickListener(new View.OnClickListener() {
	               @Override
	               public void onClick(View v) {
	                   setSelectedTagView(v, position);
	                   
	               }
	           });

	           return row;
	       }
		   
		   @SuppressWarnings("deprecation")
		private void setSelectedTagView (View selected, int position) {
			   
			   // Builds the same ~name~ form that mCurrentTag holds; e.g. position 2 with an
			   // account gives map entry 1 wrapped in tildes.
			   String selectedStr = "~" + (mIsWithoutAccount ? getTag(position) : position == 0 ? TAG_USER : getTag(position -1))
					   						+ "~";
			   
			   // Picking the tag that is already selected does nothing, so the feed list is not
			   // reloaded.
			   if (!selectedStr.equals(mCurrentTag)) {
				   
				   if (selectedView != null) {
					   TextView tv = (TextView) selectedView.findViewById(R.id.tagdlg_list_item_name);
					   tv.setTextColor(getResources().getColor(R.color.tag_item_normal));
				   }
	
				   selectedView = selected;
				   TextView tv = (TextView) selectedView
						   .findViewById(R.id.tagdlg_list_item_name);
				   tv.setTextColor(getResources().getColor(R.color.sky_blue));
				   
				   mCurrentTag = selectedStr;
				   updateFeedList();

			   }

		   }
	}
	
}
