/*
 * Searches for RSS feeds by keyword and lets the user subscribe to or unsubscribe from each
 * result. A search or next-page request runs in GetSearchItemTask, which parses the JSON reply and
 * publishes the items one at a time, so the adapter's list only changes on the UI thread.
 * Scrolling to the last row asks for the next page, and mLoadInProgress with mLoadMoreStart keeps
 * requests from overlapping or repeating. Tapping a row's button either removes the feed or first
 * asks for a display title and then adds it, through AddOrRemoveFeedTask. Content changes and the
 * back key are passed to the hosting RssAddFeedTabActivity.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.SearchedItem;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.RssApi;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RssFeedAddActivity extends Activity {

	
	/**
	 * Page size of a search. The scroll listener takes a result count that is a multiple of this
	 * to mean that more pages may exist: with 20 rows it asks for more from offset 20, but with 23
	 * it stops.
	 */
	private static final int  NUMBER_OF_FEED_PER_SEARCH  = 10;
	
	private static RSSSizeUtil mRssTextSizeUtil = RSSSizeUtil.getInstance();
	
	private EditText mSearchEditText = null; 
	
	private ListView mSearchListView = null;
	
	private ImageButton mSearchBtn = null;
	
	private SearchItemListAdapter mSearchItemListAdapter = null;
	
	private UserInfo mUserInfo = null;
	
	private RssApi mRssApi = RssApi.getInstance();
	
	private DbMgr mDbMgr = DbMgr.getInstance();
	
	private String mCurrentSearchKeyword = null;
	
	/**
	 * Loading textView layout
	 */
	private LinearLayout mLoadTextViewLayout = null;
	
	private Dialog mSearchProgressDialog =  null;
	
	private Dialog mUpdateProgressDialog =  null;
	
	/**
	 * Set when a search or page request is sent and cleared in onPostExecute, so scrolling cannot
	 * start a second request while one is running.
	 */
	private boolean mLoadInProgress = false; 
	
	/**
	 * Result count at which the last next-page request started; 0 after a new search.
	 */
	private int mLoadMoreStart = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.rss_feed_add_activity_layout);
		if(mRssApi != null)
			mRssApi.runSyncThread();
		
		// mUserInfo is looked up by this email extra, and every server call and subscription check
		// below uses it.
		String userEmail =  getIntent().getStringExtra("user_account_email");
		mUserInfo =  mDbMgr.getUserAccount(userEmail);
		
		mSearchEditText =  (EditText)findViewById(R.id.search_input_edittext);
		mSearchListView =  (ListView)findViewById(R.id.search_result_listview);
		mSearchBtn =  (ImageButton)findViewById(R.id.search_start_button);	
		mLoadTextViewLayout = (LinearLayout)findViewById(R.id.load_more_result_layout);
		
		// There are two dialogs: one covers the first page of a search, the other covers an add or
		// remove.
		mSearchProgressDialog = Util.getProgressDialog(this, R.string.searching_the_keyword, R.drawable.dialog_background);
		mUpdateProgressDialog =  Util.getProgressDialog(this, R.string.updating, R.drawable.dialog_background);
		
		mSearchItemListAdapter = new SearchItemListAdapter(this,new ArrayList<SearchedItem>());
		mSearchListView.setAdapter(mSearchItemListAdapter);
		mSearchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row in sight loads the next page, while the last page came back full and
				// the list grew since the last request.
				int count = mSearchItemListAdapter.getCount();
				// Example: with 10 rows and mLoadMoreStart 0, a request starts at offset 10. If it
				// returns 10 more rows, the count of 20 passes again. If it returns none, the
				// count stays 10, equal to mLoadMoreStart, so the same page is not requested
				// again.
				if (!mLoadInProgress && count > mLoadMoreStart && count % NUMBER_OF_FEED_PER_SEARCH == 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					mLoadInProgress = true;
					mLoadMoreStart = count;
					showSearchResultLoading(true);
					// The offset sent is the number of rows already shown. The keyword is the one
					// saved by startSearch, not the current text in the field.
					new GetSearchItemTask().execute(new Object[]{mCurrentSearchKeyword, count});
				}
			}
		});
		
		mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				
                // Only the search action is consumed. Any other editor action returns false and
                // falls through to default handling.
                if(EditorInfo.IME_ACTION_SEARCH == actionId)
                {  
                	startSearch();
                	ret = true;
                }
                
                
				return ret;
			}
		});
		
		mSearchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSearch();		
				
			}
		});
	}
	
	private void startSearch()
	{
		// The keyword is saved so that later page requests reuse it even if the field is edited
		// afterwards.
		mCurrentSearchKeyword= mSearchEditText.getText().toString();

		
		// Empty input does nothing at all: the list is not cleared and no dialog is shown.
		if(!TextUtils.isEmpty(mCurrentSearchKeyword))
		{
			Util.showKeypad(RssFeedAddActivity.this, false);

			// Old rows are cleared before the new request so results for two keywords never mix,
			// and the paging mark is reset to offset 0 to match.
			mSearchItemListAdapter.clear();
			mSearchItemListAdapter.notifyDataSetChanged();
			
			mSearchProgressDialog.show();
			mLoadInProgress = true;
			mLoadMoreStart = 0;
			new GetSearchItemTask().execute(new Object[]{mCurrentSearchKeyword,0});
		}
	
	}
	
	/**
	 * Ends every load, both first page and later pages. It hides the footer and also dismisses the
	 * search dialog if it is showing.
	 */
	private void showSearchResultLoading(boolean show)
	{
		mLoadTextViewLayout.setVisibility(show?View.VISIBLE:View.GONE);
		if(!show && mSearchProgressDialog.isShowing())
		{
			mSearchProgressDialog.dismiss();
		}
	}
	
	private void setContentChanged()
	{
		// This activity must be embedded in an RssAddFeedTabActivity; otherwise the cast fails.
		RssAddFeedTabActivity rssActivity =  (RssAddFeedTabActivity)this.getParent();
		rssActivity.setContentChanged();
	}
	
	/**
	 * Params are the keyword String and the Integer start offset. The result is false when the
	 * reply is empty or cannot be parsed.
	 */
	private class GetSearchItemTask extends AsyncTask<Object, Object, Boolean>
	{

		@Override
		protected Boolean doInBackground(Object... params) {
			
			boolean ret = true;
			String response  =  mRssApi.getSearchFeeds((String)params[0],mUserInfo,(Integer)params[1]);
			if(TextUtils.isEmpty(response))
			{
				ret =  false;
			}
			else
			{
				try {
					
					JSONObject jsonObject =  new JSONObject(response);
					// The reply must be an object with a "data" array whose entries have title,
					// url and contentSnippet. A missing key throws, ends the loop and reports
					// failure, but rows already published stay in the list.
					JSONArray jArray = jsonObject.getJSONArray("data");
					for(int i=0;i < jArray.length();i++)
					{
						
						JSONObject item  = (JSONObject)jArray.get(i);
						SearchedItem searchedItem =  new SearchedItem(item.getString("title"));
						searchedItem.setFeedId(item.getString("url"));
						searchedItem.setSnippet(item.getString("contentSnippet"));
						// The subscribed flag comes from the local database, so the row shows the
						// matching add or delete button.
						searchedItem.setIsSubscribed(mDbMgr.isSubscriptionExist(mUserInfo, searchedItem.getFeedId(), Subscription.TYPE_FEED));
						publishProgress(searchedItem);
						
					}

				} catch (JSONException e) {
					ret =  false;
					e.printStackTrace();
				}
			}
		

			return ret;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			mSearchItemListAdapter.addItem((SearchedItem)values[0]);
			mSearchItemListAdapter.notifyDataSetChanged();
		
		}	
		@Override
		protected void onPostExecute(Boolean result) {
			// Success and failure both end the loading state here. Failure only adds a toast.
			showSearchResultLoading(false);
			mLoadInProgress =  false;
			if(!result)
			{
				Toast.makeText(RssFeedAddActivity.this, R.string.failed_to_search_keyword, Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	
	/**
	 * Params are the SearchedItem alone, or the item plus a custom title. The task removes the
	 * feed if the item is marked subscribed and adds it otherwise.
	 */
	private class AddOrRemoveFeedTask extends AsyncTask<Object, Object, Void>
	{

		@Override
		protected Void doInBackground(Object... params) {
			
			SearchedItem item =  (SearchedItem)params[0];
			Subscription subscription = new Subscription(mUserInfo.getEmail());
			subscription.setFeedId(item.getFeedId());
			subscription.setContinuation("");
			
			if(params.length == 2)
			{
				subscription.setTitle((String)params[1]);
			}
			else
			{
				subscription.setTitle(item.getTitle());
			}
			// Example: a tablet user with 9 feeds counts as 10. In an ad build, if the recommended
			// count is 10 or less, the subscription is flagged as not added.
			int feedcount = DbMgr.getInstance().getUserFeedCount(mUserInfo);
			if(Util.isTabletSize())
				feedcount++;
			boolean isAddedSubscription;
			if(NewsAce.isAd() && feedcount >= MainScreenActivity.getRecommendFeedCount())
			{
				isAddedSubscription = false;
			}
			else
			{
				isAddedSubscription = true;
			}
			subscription.setIsNewSubscription(true);
			subscription.setIsAddedSubscription(isAddedSubscription);
			subscription.setType(Subscription.TYPE_FEED);
			
			boolean ret;
			if(item.isSubscribed())
			{
				// The local database is changed only after the server call succeeds, in both
				// branches.
				ret = mRssApi.removeSubscription(mUserInfo, subscription);
				if(ret)
				{
					mDbMgr.deleteSubscription(mUserInfo, subscription);
					
				}
		
			}
			else
			{
				ret =  mRssApi.addSubscription(mUserInfo, subscription);
				if(ret)
				{
					mDbMgr.updateSubscription(mUserInfo, subscription);
					// A newly added feed gets its item list fetched right away.
					mRssApi.getNextAtomListNow(mUserInfo, subscription);
				}
			}
			
			// The outcome goes through publishProgress so the flag flip and the toast run on the
			// UI thread.
			publishProgress(ret,item);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			
			boolean ret = (Boolean)values[0];
			SearchedItem item  = (SearchedItem) values[1];
			
			if(ret)
			{
				// The flag is flipped only on success. Redrawing the list swaps the row's button,
				// and the parent is told that its content changed.
				item.setIsSubscribed(!item.isSubscribed());
				mSearchItemListAdapter.notifyDataSetChanged();
				setContentChanged();
			}
			else
			{
				// On failure the flag is unchanged, so it still tells which operation failed.
				int resId =  item.isSubscribed()?R.string.failed_to_remove_feed:R.string.failed_to_add_feed;
				Toast.makeText(RssFeedAddActivity.this, resId, Toast.LENGTH_LONG).show();
			}
	
		}
		

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The update dialog is dismissed only after the server call and the UI update have
			// both run.
			mUpdateProgressDialog.dismiss();
		}
		
	}
	


	
	private class SearchItemListAdapter extends BaseAdapter
	{
	    private ArrayList<SearchedItem> list = null;
	    
	    private final LayoutInflater mInflater;
	   
	    public SearchItemListAdapter(Context context, ArrayList<SearchedItem> list) {

	    	this.list = list;
	        mInflater = LayoutInflater.from(context);
	    }
	    
	    public View getView(final int position, View convertView, ViewGroup parent) {

	        View rv = convertView;
	        if ( convertView == null )
	        {
	            // Recycled rows are reused, so every view and the click listener are set again
	            // below for the current item.
	            rv = mInflater.inflate( R.layout.searched_item_layout, null );
	        }
	        TextView titleView = (TextView)rv.findViewById(R.id.search_item_title_textview);
	        TextView snippetView = (TextView)rv.findViewById(R.id.search_item_snippet_textview);
	        TextView feedInfoView = (TextView)rv.findViewById(R.id.search_item_feedinfo_textview);
	        Button addDeleteButton  = (Button)rv.findViewById(R.id.search_item_add_delete_button);

	        final SearchedItem item =  getItem(position);
	        
	        SpannableString spannableString = new SpannableString(item.getTitle());
	        
	        titleView.setTextSize(mRssTextSizeUtil.getSearchTitleTextSize());
	        titleView.setText(spannableString);
	        
            Pattern pattern = Pattern.compile(".*");
            Linkify.TransformFilter filter = new Linkify.TransformFilter() {
				
				@Override
				public final String transformUrl(final Matcher match, String url) {
					return "";
				}
			};
			snippetView.setText(Html.fromHtml(item.getSnippet()));
	        feedInfoView.setText(item.getFeedId());
	       
	        addDeleteButton.setBackgroundResource(item.isSubscribed()?R.drawable.search_feed_del_selector:R.drawable.search_feed_add_selector);
	       
	        addDeleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Removing starts at once. Adding first asks for a title.
					if(item.isSubscribed())
					{
						mUpdateProgressDialog.show();
						new AddOrRemoveFeedTask().execute(new Object[]{item});
					}
					else
					{
						showTitleChangeDialog(item);
					}
					
				}
			});
	       
	        return rv;
	    }
	 
	    public int getCount() {
	        return list.size();
	    }
	 
	    public SearchedItem getItem(int position) {
	        return list.get( position );
	    }
	    
	    public void addItem(SearchedItem item) {
	    	
	    	list.add(item);
	    }
	    
	    
	    public void clear() {
	    	list.clear();
	    }
	 
	    public long getItemId(int position) {
	        return position;
	    }
	    
	
	}
	
	/**
	 * Asks for a display title before subscribing. The title is prefilled with the feed's own
	 * title and fully selected.
	 */
	private void  showTitleChangeDialog(final SearchedItem item)
	{
		final Dialog dlg = new Dialog(this, R.style.transDialogStyle);
		View contentsView = View.inflate(this, R.layout.feed_title_change_dialog, null);
		final EditText titleInputEditText = (EditText)contentsView.findViewById(R.id.feed_title_input_edittext);
		final Button okButton = (Button)contentsView.findViewById(R.id.ok_btn);
		
		titleInputEditText.setText(item.getTitle());
		titleInputEditText.setSelectAllOnFocus(true);
		// The listener is added after setText, so the prefilled title does not trigger it. It
		// disables OK while the trimmed text is empty.
		titleInputEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				okButton.setEnabled(s.toString().trim().length() > 0);	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {

				
			}
		});
		
		
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String titleStr =  titleInputEditText.getText().toString().trim();
				// This re-checks the title at click time, since the trimmed text can still be
				// blank.
				if(TextUtils.isEmpty(titleStr))
				{
					Toast.makeText(RssFeedAddActivity.this, R.string.enter_feed_title_to_display, Toast.LENGTH_SHORT).show();
				}
				else
				{
					mUpdateProgressDialog.show();
					boolean sameTitle = titleStr.equals(item.getTitle());
					// An unchanged title is sent as the one-element form, so the task uses the
					// item's own title.
					if(!sameTitle)
					{
						new AddOrRemoveFeedTask().execute(new Object[]{item,titleStr});
					}
					else
					{
						new AddOrRemoveFeedTask().execute(new Object[]{item});
					}
					// The dialog closes as soon as the task starts, and the update dialog covers
					// the wait.
					dlg.dismiss();
				}
				
			}
		});
		
		Button cancelButton = (Button)contentsView.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				dlg.dismiss();
			}
		});
		
	
		dlg.setContentView(contentsView);
		dlg.show();
		
		
		// The soft keyboard is requested 500 ms after the dialog is shown, for the title field.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(titleInputEditText, 0);
				
			}
		}, 500);
		
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is handed to the parent tab activity and consumed. Every other key gets default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
    		RssAddFeedTabActivity rssActivity =  (RssAddFeedTabActivity)this.getParent();
    		rssActivity.finishActivity();
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	
}
