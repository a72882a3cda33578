/*
 * Drives a two-list screen for choosing which feeds to schedule. The tag list shows an optional
 * user-subscription row followed by recommend tags that have subscriptions, sorted by their
 * localized names. Picking a tag rebuilds the feed list for it. Ticking a feed row adds or removes
 * its ScheduleFeedInfo in mUpdateSubscriptionMap, which is keyed by feed id and seeded from the
 * constructor's feeds. That map persists across tag switches and is handed out live by
 * getUpdateList. When the tag list first renders, its first row selects itself, and that is what
 * loads the first feed list.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.ScheduleData;
import com.alvoro.newsace.data.ScheduleFeedInfo;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ScheduleFeedList {
	
	private Context mContext = null;
	private UserInfo mUserInfo = null;
	/**
	 * Raw key of the user-subscription row; TAG_USER_STR is its display text.
	 */
	private final String TAG_USER = "user_google_reader";
	private String TAG_USER_STR = null;
	private ArrayList<Subscription> mFeedList = new ArrayList<Subscription>();
	/**
	 * Starts as the bare TAG_USER. After any selection it holds the key wrapped in tildes, such as
	 * "~" + TAG_USER + "~", which is the form loadFeedList and the adapters compare against.
	 */
	private String mCurrentTag = TAG_USER;
	private LogoLoader mLogoLoader = null;
	
	private ListView mTagListView = null;
	private ListView mFeedListView = null;

	private boolean mIsWithoutAccount = false;

	/**
	 * Maps each localized display name to its raw tag. If two tags localize to the same name, the
	 * later one replaces the earlier, leaving one row.
	 */
	private SortedMap<String, String> mRecommendTagMap = new TreeMap<String, String>(); //with locale
	
	private HashMap<String, ScheduleFeedInfo> mUpdateSubscriptionMap = new HashMap<String, ScheduleFeedInfo>();

	public ScheduleFeedList(Context context, ListView tagListView, ListView feedListView, ArrayList<ScheduleFeedInfo> feeds, LogoLoader logoLoader) {
		mContext = context;
		mIsWithoutAccount = Preferences.getWithoutAccount();
		TAG_USER_STR = mContext.getString(R.string.user_subscription);
		mUserInfo = DbMgr.getInstance().getUserAccount(Preferences.getCurrentAccount());
		mLogoLoader = logoLoader;

		// Seeds the selection, so feeds already scheduled show as checked.
		if (feeds != null && feeds.size() > 0) {
			mUpdateSubscriptionMap.clear();
			for (ScheduleFeedInfo fi : feeds) {
				mUpdateSubscriptionMap.put(fi.getId(), fi);
			}
		}

		mRecommendTagMap.clear();
		ArrayList<String> tags = DbMgr.getInstance().getRecommendTagNameList();
		final int count = tags.size();
		for(int i=0; i< count; i++)
		{
			// mUserInfo has to be loaded above, because this check uses it.
			if(DbMgr.getInstance().hasRecommendSubscriptionWithTag(mUserInfo, tags.get(i)))
				mRecommendTagMap.put(Util.getLocaleStrForTagName(tags.get(i)), tags.get(i));
		}

		mTagListView = tagListView;
		mTagListView.setAdapter(new TagListAdapter());

		mFeedListView = feedListView;
		// With mCurrentTag still bare, this first load matches no subscription, so the list starts
		// empty until row 0 selects itself.
		updateFeedList();
	}
	
	private void updateFeedList() {
		// A new adapter is built on every tag change, and its constructor refills the shared
		// mFeedList.
		mFeedListView.setAdapter(new FeedListAdapter(mCurrentTag));
    	mFeedListView.setCacheColorHint(mContext.getResources().getColor(R.color.color_transparent));
    	mFeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.schedule_feed_checkbox);
				boolean isAdd = !checkbox.isChecked();
				checkbox.setChecked(isAdd);
				Subscription s = (Subscription) view.getTag();
				if (isAdd) {
					// An existing entry is kept rather than replaced, so info passed to the
					// constructor survives re-ticking.
					if (!mUpdateSubscriptionMap.containsKey(s.getFeedId())) {
						mUpdateSubscriptionMap.put(s.getFeedId(), ScheduleData
								.createScheduleFeedInfo(s));
					}
				} else {
					mUpdateSubscriptionMap.remove(s.getFeedId());
				}
			}
		});
	}


	private void loadFeedList(String tag)
	{
		mFeedList.clear();
		// Temporarily switch the current recommend tag to query its subscriptions
		String savedTag = Preferences.getCurrentRecommendTag(mUserInfo);
		Preferences.setCurrentRecommendTag(mUserInfo, tag);
		ArrayList<Subscription> subscriptions = DbMgr.getInstance()
				.getSubscriptionListByTag(mUserInfo, null);
		Preferences.setCurrentRecommendTag(mUserInfo, savedTag);
		if (subscriptions != null && subscriptions.size() > 0) {
			for (Subscription s : subscriptions) {
				if (!s.getTitle().equals(" 0") &&
						!s.getTitle().equals(" 1") &&
						!s.getTitle().equals(" 2") &&
						!s.getTitle().equals(" 3") &&
						s.getType() != Subscription.TYPE_PHOTO) {
					// The user row lists every subscription that is not of the recommend type. A
					// recommend tag lists recommend-type subscriptions whose tag string contains
					// the tilde-wrapped key.
					if (tag.equals("~" + TAG_USER + "~")
							&& s.getType() != Subscription.TYPE_RECOMMEND) {
						mFeedList.add(s);
					} else if (!tag.equals(TAG_USER)
									&& s.getType() == Subscription.TYPE_RECOMMEND
									&& s.getTagAsString().contains(tag)) {
						mFeedList.add(s);
					}
				}
			}
		}
	}

	/**
	 * Returns the field itself, not a copy, so later ticks show in it and a caller's changes
	 * affect this list.
	 */
	public HashMap<String, ScheduleFeedInfo> getUpdateList() {
		return mUpdateSubscriptionMap;
	}

	private class TagListAdapter extends BaseAdapter {
		private View selectedView = null;
		private Set<String> mKeys = null;
		public TagListAdapter() {
			mKeys = mRecommendTagMap.keySet();
		}
		
		@Override
		public int getCount() {
			// Example: with 3 recommend tags there are 4 rows with an account and 3 without.
			return mRecommendTagMap.size() + (mIsWithoutAccount ? 0 : 1);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
		
		public String getTag(int position) 
		{
			// Positions index the key set in sorted order of localized names; toArray builds a new
			// array on each call.
			return mRecommendTagMap.get(mKeys.toArray()[position]);
		}
		
		public String getLocaleStr(int position) 
		{
			return (String) mKeys.toArray()[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// With an account, row 0 is the user row and row p maps to key p - 1; for example, row
			// 2 is the second key.
			final String tag = mIsWithoutAccount ? getTag(position) : (position == 0 ? TAG_USER : getTag(position - 1));
			String localeStr = mIsWithoutAccount ? getLocaleStr(position) : (position == 0 ? TAG_USER_STR : getLocaleStr(position - 1));
			View view = convertView;
			if (view == null)
				view = LayoutInflater.from(mContext).inflate(R.layout.tagdlg_list_item, null);
			view.setPadding(5, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
			TextView name = (TextView) view.findViewById(R.id.tagdlg_list_item_name);
			name.setText(localeStr);
			name.setTag(tag);
			
			// Only true before the first selection, so row 0 selects itself and triggers the first
			// real feed load. Without an account, row 0 is the first recommend tag.
			if (mCurrentTag.equals(TAG_USER) && position == 0) {
				setSelectedTagView(view, 0);
			}
			else if (mCurrentTag.equals("~" + tag + "~"))
				name.setTextColor(mContext.getResources().getColor(R.color.sky_blue));
			else
				name.setTextColor(mContext.getResources().getColor(R.color.tag_item_normal));
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setSelectedTagView(view, position);
				}
			});
			return view;
		}

		private void setSelectedTagView(View view, int position) {
			// Wraps the row's key in tildes to match mCurrentTag's form; the same position mapping
			// as getView applies.
			String selectedTag = "~" + (mIsWithoutAccount ? getTag(position) :  (position == 0 ? TAG_USER : getTag(position - 1))) + "~";

			// Re-clicking the current tag does nothing, so the feed list is not rebuilt.
			if (!selectedTag.equals(mCurrentTag)) {
				if (selectedView != null) {
					TextView name1 = (TextView) selectedView.findViewById(R.id.tagdlg_list_item_name);
					name1.setTextColor(mContext.getResources().getColor(R.color.tag_item_normal));
				}
				selectedView = view;
				TextView name2 = (TextView) selectedView.findViewById(R.id.tagdlg_list_item_name);
				name2.setTextColor(mContext.getResources().getColor(R.color.sky_blue));

				mCurrentTag = selectedTag;
				updateFeedList();
			}
		}
	}

	private class FeedListAdapter extends BaseAdapter {
		public FeedListAdapter(String tag)
		{
			// Loads mFeedList from the current tag before the ListView asks for a count.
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
			View view = convertView;
			if (view == null)
				view = LayoutInflater.from(mContext).inflate(R.layout.schedule_list_feed_item,
						null);
			TextView name = (TextView) view.findViewById(R.id.title);
			ImageView logo = (ImageView) view.findViewById(R.id.logo);
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.schedule_feed_checkbox);
			Subscription sub = mFeedList.get(position);
			String feedId = sub.getFeedId();
			// Logos are shown only for recommend tags; the user row's feeds have none.
			if (mCurrentTag.equals("~" + TAG_USER + "~")) {
				logo.setVisibility(View.GONE);
			} else {
				logo.setVisibility(View.VISIBLE);
				mLogoLoader.displayLogo(logo, DbMgr.getInstance().getLogoRes(feedId), null, 2);
			}
			name.setText(mFeedList.get(position).getTitle());
			// Read from the shared selection map, so ticks made under other tags show again here.
			checkbox.setChecked(mUpdateSubscriptionMap.containsKey(feedId));
			// The click listener reads this Subscription back to get the feed id.
			view.setTag(sub);
			
			return view;
		}
	}
}
