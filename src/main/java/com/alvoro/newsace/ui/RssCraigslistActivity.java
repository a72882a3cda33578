/*
 * Builds a Craigslist RSS subscription from a saved city, a category and subcategory picked in
 * spinners, and optional search filters, then adds it for the user account passed in the intent.
 * onCreate reads the city from Preferences, opening the region picker when either city value is
 * empty, and fills the category spinner. Picking a category refills the subcategory spinner, and
 * picking a subcategory clears the filter fields and shows or hides filter layouts. The search key
 * or button opens a title dialog whose OK runs AddOrRemoveFeedTask, which reads the visible
 * filters, builds either a search URL or an index.rss URL, stores and fetches the subscription,
 * and reports back on the UI thread.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.CraigsList;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.RssApi;

import java.util.ArrayList;

public class RssCraigslistActivity extends Activity {
	private Context mContext;
	
	private EditText mSearchEditText = null;
	private ImageButton	mSearchBtn = null;
	
	private UserInfo mUserInfo = null;
	private RssApi mRssApi = RssApi.getInstance();
	private DbMgr mDbMgr = DbMgr.getInstance();
	
	private Dialog mUpdateProgressDialog = null;
	
	private Spinner mCategoryList;
    private Spinner mSubCategoryList;
    private ArrayList<String> mCategoryStrs;
    private ArrayList<String> mSubCategoryStrs;
    
    private String mCityStr;
    private String mCityUrl;
    
    private Button mRegionButton;
    
    /**
     * Request code for the region picker; onActivityResult handles only results carrying this
     * code.
     */
    private int RC_SET_CL_REGION = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	setContentView(R.layout.rss_cr_feed_add_activity_layout);

    	if (mRssApi != null) {
    		mRssApi.runSyncThread();
    	}
    	
    	// The account looked up from this extra supplies the email and owner for every
    	// subscription the task adds.
    	String email = this.getIntent().getStringExtra("user_account_email");
		mUserInfo = mDbMgr.getUserAccount(email);
		
    	// Shown when the title dialog's OK starts the task and dismissed in the task's
    	// onPostExecute.
    	mUpdateProgressDialog = Util.getProgressDialog(this, R.string.updating, R.drawable.dialog_background);
    	
    	mSearchEditText = (EditText) findViewById(R.id.search_input_edittext);
    	mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    	mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	boolean result = false;
            	
                // Search action from the soft keyboard
        		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        			showTitleChangeDialog();
        			result = true;
        		}
        		
    			return result;
            }
        });
    	mSearchBtn = (ImageButton) findViewById(R.id.search_start_button);
    	mSearchBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showTitleChangeDialog();
			}
		});
    	
        mRegionButton = (Button) findViewById(R.id.region_button);
        mRegionButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setRegion();
			}
		});        
        
        // Runs after mRegionButton is assigned, because loadCLInfo sets its text when a saved city
        // exists.
        loadCLInfo();
        
    	// Posted to the view's queue, so focus is requested after onCreate returns rather than
    	// during setup.
    	mSearchEditText.post(new Runnable() {
    		@Override
    		public void run() {
    			mSearchEditText.requestFocus();
    		}
    	});
	}
	
	/**
	 * Passes the current city, which may be null on first use, and expects cityStr and cityUrl
	 * extras back through onActivityResult.
	 */
	private void setRegion() {
		Intent intent = new Intent(mContext, RssSetCraigslistActivity.class);
		intent.putExtra("cityStr", mCityStr);
		startActivityForResult(intent, RC_SET_CL_REGION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK the new city is written to Preferences, so later launches skip the picker,
		// and the categories are reloaded for the new URL; a cancelled picker keeps the previous
		// city.
		if (requestCode == RC_SET_CL_REGION) {
			if (resultCode == RESULT_OK) {
				mCityStr = data.getStringExtra("cityStr");
				mCityUrl = data.getStringExtra("cityUrl");
				
				Preferences.setCLCityStr(mCityStr);
				Preferences.setCLCityUrl(mCityUrl);
				mRegionButton.setText(mCityStr);
				
				loadCategoryInfo();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void loadCLInfo() {
        mCityStr = Preferences.getCLCityStr();
        mCityUrl = Preferences.getCLCityUrl();

        // If either saved value is empty the picker is started, but the method carries on;
        // loadCategoryInfo then does nothing until mCityUrl is set by onActivityResult.
        if (TextUtils.isEmpty(mCityStr) || TextUtils.isEmpty(mCityUrl)) {
        	setRegion();
        } else {
        	mRegionButton.setText(mCityStr);
        }
        
        mCategoryList = (Spinner) findViewById(R.id.categoryList);
        mSubCategoryList = (Spinner) findViewById(R.id.subCategoryList);
        
        loadCategoryInfo();
	}
	
	/**
	 * Last category index written to Preferences; -1 means none saved. It lets the listener write
	 * only when the selection actually changes.
	 */
	private int mLastCategorySelectedPosition = -1;
	
	private void loadCategoryInfo() {
		// With no city URL the spinners keep no adapter and mSubCategoryStrs stays null, which
		// showTitleChangeDialog checks.
		if (!TextUtils.isEmpty(mCityUrl)) {
			mLastCategorySelectedPosition = Preferences.getCLCategory();
			mCategoryStrs = CraigsList.getInstance().getCategoryList(mCityUrl);
			
	        // Create an ArrayAdapter using the category list
	        ArrayAdapter<String> categoryArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.cr_list_item, mCategoryStrs);
	        // Apply the adapter to the spinner
	        mCategoryList.setAdapter(categoryArrayAdapter);
	        // Restores the saved category index; a negative value leaves the spinner's default
	        // first item.
	        if (mLastCategorySelectedPosition >= 0) {
	        	mCategoryList.setSelection(mLastCategorySelectedPosition);
	        }
	        
	        // Each category selection builds a fresh subcategory list and adapter for that
	        // category and registers a new subcategory listener.
	        mCategoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					int position = mCategoryList.getSelectedItemPosition();
					mSubCategoryStrs = CraigsList.getInstance().getSubCateroryList(mCityUrl, mCategoryStrs.get(position));
					ArrayAdapter<String> subCategoryArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.cr_list_item, mSubCategoryStrs);
			        // Apply the adapter to the spinner
			        mSubCategoryList.setAdapter(subCategoryArrayAdapter);
			        
			        mSubCategoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							setSubLayoutVisibility();
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}				        	
			        });
			        
			        // Called directly as well, so the filter layouts match the new subcategory
			        // list right away.
			        setSubLayoutVisibility();
			        
			        // Example: restoring saved index 3 fires this listener with position 3, which
			        // matches and writes nothing; choosing index 5 saves 5.
			        if (mLastCategorySelectedPosition != position) {
			        	Preferences.setCLCategory(position);
			        	mLastCategorySelectedPosition = position;
			        }
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {					
				}
	        	
	        });
		}

	}
	
	/**
	 * params[0] is the trimmed search text and params[1] the feed title; only params[1] is read,
	 * the query is taken from the search box itself.
	 */
	private class AddOrRemoveFeedTask extends AsyncTask<Object, Object, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			int minAsk = 0;
			// Hidden fields, and numbers too large for an int, count as 0, and 0 means "no filter"
			// when the URL is built.
			if (findViewById(R.id.search_range_min).getVisibility() == View.VISIBLE) {
				if (!TextUtils.isEmpty(((EditText) findViewById(R.id.search_range_min)).getText())) {
					try {
						// A negative number parses here but fails the greater-than-zero checks
						// below, so it adds no parameter either.
						minAsk = new Integer(((EditText) findViewById(R.id.search_range_min)).getText().toString());
					} catch (NumberFormatException e) {
					}
				}
			}
			int maxAsk = 0;
			if (findViewById(R.id.search_range_max).getVisibility() == View.VISIBLE) {
				if (!TextUtils.isEmpty(((EditText) findViewById(R.id.search_range_max)).getText())) {
					try {
						maxAsk = new Integer(((EditText) findViewById(R.id.search_range_max)).getText().toString());
					} catch (NumberFormatException e) {
					}
				}
			}
			int minSqft = 0;
			if (findViewById(R.id.search_area_min).getVisibility() == View.VISIBLE) {
				if (!TextUtils.isEmpty(((EditText) findViewById(R.id.search_area_min)).getText())) {
					try {
						minSqft = new Integer(((EditText) findViewById(R.id.search_area_min)).getText().toString());
					} catch (NumberFormatException e) {
					}
				}
			}
			int maxSqft = 0;
			if (findViewById(R.id.search_area_max).getVisibility() == View.VISIBLE) {
				if (!TextUtils.isEmpty(((EditText) findViewById(R.id.search_area_max)).getText())) {
					try {
						maxSqft = new Integer(((EditText) findViewById(R.id.search_area_max)).getText().toString());
					} catch (NumberFormatException e) {
					}
				}
			}
			// Read whether or not the checkbox is shown, unlike the house fields below.
			boolean hasPic = ((CheckBox) findViewById(R.id.has_image)).isChecked();
			int bedrooms = 0;
			// isShown also needs the house layout around these fields to be visible.
			if (findViewById(R.id.bedroom_no).isShown()) {
				// The value sent is the spinner index, so index 0 adds no bedroom filter and index
				// 2 sends bedrooms=2.
				bedrooms = ((Spinner)findViewById(R.id.bedroom_no)).getSelectedItemPosition();
			}
			boolean cat = false;
			if (findViewById(R.id.house_cat).isShown()) {
				cat = ((CheckBox) findViewById(R.id.house_cat)).isChecked();
			}
			boolean dog = false;
			if (findViewById(R.id.house_dog).isShown()) {
				dog = ((CheckBox) findViewById(R.id.house_dog)).isChecked();
			}
			
			String q = ((EditText) findViewById(R.id.search_input_edittext)).getText().toString();
			
			String url = "";
			
			// Category path comes from the current spinner selections, matched against the lists
			// loaded for mCityUrl.
			String categoryStr = CraigsList.getInstance().getCategoryUrl(mCategoryStrs.get(mCategoryList.getSelectedItemPosition()), 
					mSubCategoryStrs.get(mSubCategoryList.getSelectedItemPosition()));
			
			// Any active filter or non-empty query selects the search URL; otherwise the plain
			// category feed is used.
			if (minAsk > 0 || maxAsk > 0 || minSqft > 0 || maxSqft > 0 || hasPic || bedrooms > 0 || cat || dog || !TextUtils.isEmpty(q)) {
				url = String.format("%s/search/%s", mCityUrl, categoryStr);
				// A trailing slash from the category path is dropped so the query string follows
				// the path directly.
				if (url.endsWith("/")) {
					url = url.substring(0, url.length() - 1);
				}
				url += "?";
				if (!TextUtils.isEmpty(q)) {
					// Each parameter gets an ampersand only when something already follows the
					// question mark, so the first one comes right after it.
					if (!url.endsWith("?")) {
						url += "&";
					}
					url = url + String.format("query=%s", Uri.encode(q));
				}
				if (minAsk > 0) {
					if (!url.endsWith("?")) {
						url += "&";
					}
					url = url + String.format("minAsk=%d", minAsk);
				}
				if (maxAsk > 0) {
					if (!url.endsWith("?")) {
						url += "&";
					}
					url = url + String.format("maxAsk=%d", maxAsk);
				}
				if (minSqft > 0) {
					if (!url.endsWith("?")) {
						url += "&";
					}
					url = url + String.format("minSqft=%d", minSqft);
				}
				if (maxSqft > 0) {
					if (!url.endsWith("?")) {
						url += "&";
					}
					url = url + String.format("maxSqft=%d", maxSqft);
				}
				if (bedrooms > 0) {
					if (!url.endsWith("?")) {
						url += "&";
					}
					url = url + String.format("bedrooms=%d", bedrooms);
				}
				if (cat) {
					if (!url.endsWith("?")) {
						url += "&";
					}
					url += "addTwo=purrr";
				}
				if (dog) {
					if (!url.endsWith("?")) {
						url += "&";
					}
					url += "addThree=wooof";
				}
				if (hasPic) {
					if (!url.endsWith("?")) {
						url += "&";
					}
					url += "hasPic=1";
				}
				
				// Because the branch needs at least one filter, a parameter always precedes this;
				// with only hasPic set the URL ends in ?hasPic=1&srchType=A&format=rss.
				url += "&srchType=A&format=rss";
				
				Log.e("CL Url", url);
			} else {
				// Example: a city URL plus category path sss gives city/sss, then the slash and
				// index.rss are appended; a path already ending in a slash gets no second one.
				url = String.format("%s/%s", mCityUrl, categoryStr);
				if (!url.endsWith("/")) {
					url += "/";
				}
				url += "index.rss";
			}
			
			Subscription sk = new Subscription(mUserInfo.getEmail());
			// The built URL serves as the feed id, with an empty continuation.
			sk.setFeedId(url);
			sk.setContinuation("");
		
			String title = (String)(params[1]);
			sk.setTitle(title);
			
			// On a tablet one is added to the feed count before the limit test below.
			int cnt = DbMgr.getInstance().getUserFeedCount(mUserInfo);
			if (Util.isTabletSize()) cnt++;

			sk.setIsNewSubscription(true);
			
			// When NewsAce.isAd() is false the subscription is always marked added; otherwise only
			// while the count is under the recommended count, e.g. a limit of 5 and a tablet with
			// 4 feeds gives 5, which is not under 5, so false.
			boolean isOk = (!NewsAce.isAd() || cnt < MainScreenActivity.getRecommendFeedCount());
			sk.setIsAddedSubscription(isOk);
			
			sk.setType(Subscription.TYPE_FEED);
	
			// Only a successful add is stored in the local database and fetched at once.
			boolean succeed = mRssApi.addSubscription(mUserInfo, sk);
			
			if (succeed) {
				mDbMgr.updateSubscription(mUserInfo, sk);
				
				// Now fetch it
				mRssApi.getNextAtomListNow(mUserInfo, sk);
			}
			
			// Hands the result to onProgressUpdate on the UI thread; onPostExecute then closes the
			// progress dialog.
			publishProgress(succeed);
			return null;
		}
		
		protected void onProgressUpdate(Object... progress) {
			boolean succeed = (Boolean)(progress[0]);
			
			if (succeed) {
				// On success the hosting tab activity is told its content changed and then closed.
				RssAddFeedTabActivity activity = (RssAddFeedTabActivity) getParent();
				
				activity.setContentChanged();
				activity.finishActivity();
			} 
			
			// A toast is shown on both success and failure.
			Toast.makeText(RssCraigslistActivity.this, succeed ? R.string.succeessfully_added_feed : R.string.failed_to_add_feed, Toast.LENGTH_LONG).show();
		}
		
		protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mUpdateProgressDialog.dismiss();
		}
	}
	
	private void showTitleChangeDialog() {
		// Without a region there are no categories yet, so the region picker opens again.
		if (mSubCategoryStrs == null) {
			setRegion();
			return;
		}
		final Dialog dialog = new Dialog(this, R.style.transDialogStyle);
		View view = View.inflate(this, R.layout.feed_title_change_dialog, null);

		final EditText titleInputEditText= (EditText) view.findViewById(R.id.feed_title_input_edittext);
		final Button okButton = (Button) view.findViewById(R.id.ok_btn);
		// The trimmed search text prefills the title and is passed to the task as its first
		// argument.
		final String searchStr = mSearchEditText.getText().toString().trim();
		
		// With no search text the title defaults to the subcategory name, or to the category name
		// when the subcategory is All.
		if (TextUtils.isEmpty(searchStr)) {
			if (mSubCategoryStrs.get(mSubCategoryList.getSelectedItemPosition()).equals("All")) {
				titleInputEditText.setText(mCategoryStrs.get(mCategoryList.getSelectedItemPosition()));
			} else {
				titleInputEditText.setText(mSubCategoryStrs.get(mSubCategoryList.getSelectedItemPosition()));
			}
		} else {
			titleInputEditText.setText(searchStr);			
		}
		
		titleInputEditText.setSelectAllOnFocus(true);
		
		titleInputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// OK stays enabled only while the title has non-whitespace text, so a blank title
				// cannot be submitted after an edit.
				okButton.setEnabled(s.toString().trim().length() > 0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(titleInputEditText.getText())) {
					Toast.makeText(RssCraigslistActivity.this, R.string.enter_feed_title_to_display, Toast.LENGTH_SHORT).show();
				} else {
					String title = titleInputEditText.getText().toString().trim();
					
					// The progress dialog is shown before the task starts so it covers the
					// background add and fetch.
					mUpdateProgressDialog.show();
					new AddOrRemoveFeedTask().execute(searchStr, title);
					
					dialog.dismiss();
				}
			}
		});
		
		Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
        dialog.setContentView(view);
		dialog.show();
		
		Handler handler = new Handler();
		// The keyboard is requested 500 ms after the dialog is shown, aimed at the title field.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
		        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		        imm.showSoftInput(titleInputEditText, 0);
			}
		}, 500);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back closes this activity directly instead of passing the key to the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
    		return true;
    	} else {
			return super.onKeyDown(keyCode, event);
    	}	
	}
	
	/**
	 * Runs on every subcategory change: clears the filter fields and search box, then chooses
	 * which filter layouts and labels show by matching substrings in the category and subcategory
	 * URLs.
	 */
	private void setSubLayoutVisibility() {
		String category = mCategoryStrs.get(mCategoryList.getSelectedItemPosition());
		String sub = mSubCategoryStrs.get(mSubCategoryList.getSelectedItemPosition());
		String mainUrl = CraigsList.getInstance().getCategoryUrl(category, "All");
		String subUrl = CraigsList.getInstance().getCategoryUrl(category, sub);
		
		((EditText)findViewById(R.id.search_range_min)).setText("");
		((EditText)findViewById(R.id.search_range_max)).setText("");
		((EditText)findViewById(R.id.search_area_min)).setText("");
		((EditText)findViewById(R.id.search_area_max)).setText("");
		((EditText)findViewById(R.id.search_input_edittext)).setText("");
		
		// The area fields are shown only when the subcategory URL contains off.
		findViewById(R.id.area_layout).setVisibility(subUrl.contains("off") ? View.VISIBLE : View.GONE);
		
		int rId = 0;
		
		boolean isHouseVisible = false;
		// A null main URL, or one containing hhh or sss, shows the range fields; a null URL keeps
		// the poster age label. Other categories hide both the range and house layouts.
		if (mainUrl == null || mainUrl.contains("hhh") || mainUrl.contains("sss")) {
			rId = R.string.poster_age;
			if (mainUrl != null) {
				if (mainUrl.contains("hhh")) {
					// Within hhh, a rea subcategory labels the range as price and hides the pet
					// boxes; any other labels it as rent and shows them.
					if (subUrl.contains("rea")) {
						rId = R.string.price;
						findViewById(R.id.house_dog).setVisibility(View.GONE);
						findViewById(R.id.house_cat).setVisibility(View.GONE);
					} else {
						rId = R.string.rent;
						findViewById(R.id.house_dog).setVisibility(View.VISIBLE);
						findViewById(R.id.house_cat).setVisibility(View.VISIBLE);
					}
					// prk and off subcategories hide the house layout; a roo subcategory keeps it
					// but hides the bedroom spinner.
					if (subUrl.contains("prk") || subUrl.contains("off")) {
						isHouseVisible = false;
					} else {
						isHouseVisible = true;
					}
						
					if (subUrl.contains("roo")) {
						findViewById(R.id.bedroom_no).setVisibility(View.GONE);
					} else {
						findViewById(R.id.bedroom_no).setVisibility(View.VISIBLE);
					}
	
				} else if (mainUrl.contains("sss")) {
					rId = R.string.price;
					isHouseVisible = false;
				}
			}
			
			((TextView)findViewById(R.id.range_text)).setText(rId);
			findViewById(R.id.range_layout).setVisibility(View.VISIBLE);
		} else {
			isHouseVisible = false;
			findViewById(R.id.range_layout).setVisibility(View.GONE);
		}
		
		// The task reads bedrooms and pets through isShown, so hiding this layout also drops those
		// filters from the URL.
		findViewById(R.id.house_layout).setVisibility(isHouseVisible ? View.VISIBLE : View.GONE);				
	}
}
