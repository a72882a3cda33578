/*
 * Lets the user subscribe to a Baidu news search as a feed. The search button or the keyboard's
 * search action opens a dialog, prefilled from the keyword, where the user names the feed. On OK
 * the progress dialog is shown and AddOrRemoveFeedTask builds a GB2312-encoded Baidu news RSS
 * address as the feed id. It adds the subscription through RssApi in the background, stores it and
 * fetches its atoms when that succeeds, and reports the result on the UI thread. The activity runs
 * as a child of RssAddFeedTabActivity, which it closes on back and after a successful add.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.RssApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RssBaiduFeedAddActivity extends Activity {
	private EditText mSearchEditText = null;
	private ImageButton mSearchBtn = null;
	private UserInfo mUserInfo = null;
	private RssApi mRssApi = RssApi.getInstance();
	private DbMgr mDbMgr = DbMgr.getInstance();
	private Dialog mUpdateProgressDialog = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes after.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.setContentView(R.layout.rss_baidu_feed_add_activity_layout);
        
        if (mRssApi != null) {
        	mRssApi.runSyncThread();
        }       
        
        // The account is looked up by the email extra; the background task later calls
        // mUserInfo.getEmail(), so the extra has to match a stored account.
        String userAccountEmail = this.getIntent().getStringExtra("user_account_email");
        mUserInfo = mDbMgr.getUserAccount(userAccountEmail);

        mUpdateProgressDialog = Util.getProgressDialog(this, R.string.updating, R.drawable.dialog_background);
        
        mSearchEditText = (EditText)findViewById(R.id.search_input_edittext);
        mSearchBtn = (ImageButton)findViewById(R.id.search_start_button); 
        mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	    mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				
				// Only the search action is consumed; any other action returns false and gets the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {						
					showTitleChangeDialog();
					
					result = true;
				}
				
				return result;
			}
		});
        
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showTitleChangeDialog(); 		
			}
		});
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
  	  boolean result = false;
  	  
  	  if (keyCode == KeyEvent.KEYCODE_BACK) {
  		  // Back closes the hosting tab activity as a whole rather than only this tab.
  		  RssAddFeedTabActivity parent = (RssAddFeedTabActivity)this.getParent();
  		  parent.finishActivity();
  		  result = true;
  	  } else {
  		  result = super.onKeyDown(keyCode, event);
  	  }
  	  
  	  return result;
  	}
    
    private void showTitleChangeDialog() {
		final Dialog dialog = new Dialog(this, R.style.transDialogStyle);			
		final View feedTitleChangeView = View.inflate(this, R.layout.feed_title_change_dialog, null);
		final EditText titleInputEditText = (EditText)feedTitleChangeView.findViewById(R.id.feed_title_input_edittext);
		final Button okButton = (Button)feedTitleChangeView.findViewById(R.id.ok_btn);
		// The keyword is fixed when the dialog opens; later edits to the search box do not reach
		// this dialog's OK handler.
		final String keyword = mSearchEditText.getText().toString().trim();
		// For a keyword "weather" the title starts as "weather(" plus the R.string.baidu text plus
		// ")".
		titleInputEditText.setText(String.format("%s(%s)", keyword, getString(R.string.baidu)));
		titleInputEditText.setSelectAllOnFocus(true);
		
		titleInputEditText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				okButton.setEnabled(s.toString().trim().length() > 0);					
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// An empty keyword is refused here even if the title field is filled in.
				if (TextUtils.isEmpty(keyword)) {
					Toast.makeText(RssBaiduFeedAddActivity.this, 
							R.string.enter_feed_title_to_display, 
							Toast.LENGTH_SHORT).show();
				} else {
					String title = titleInputEditText.getText().toString().trim();		
					mUpdateProgressDialog.show();
					// Keyword and title go in as params[0] and params[1], the order doInBackground
					// reads them.
					new AddOrRemoveFeedTask().execute(keyword, title);
					dialog.dismiss();
				}			
			}
		});
		
		Button cancelButton = (Button)feedTitleChangeView.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {	
				dialog.dismiss();				
			}
		});
		
		dialog.setContentView(feedTitleChangeView);
		dialog.show();	
		
		// show the keyboard once the dialog is on screen
		Handler timer = new Handler();
		// Delayed 500 ms so the keyboard request is made after the dialog has been shown.
		timer.postDelayed(new Runnable() {
			
			public void run() {
				InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(titleInputEditText, 0);								
			}
		}, 500);
	}
    
    private class AddOrRemoveFeedTask extends AsyncTask<Object, Object, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			try {
				Subscription subscription = new Subscription(mUserInfo.getEmail());				
				boolean isTitleSearch = ((RadioButton)findViewById(R.id.baidu_search_title)).isChecked();
				// With title search the word becomes "title:" plus the keyword, and URLEncoder
				// turns ':' into %3A, e.g. "abc" gives word=title%3Aabc; without it, word=abc.
				// Non-ASCII chars are sent as their GB2312 bytes in %XX form.
				String feedId = String.format(
						"feed/http://news.baidu.com/ns?word=%s%s&tn=newsrss&sr=0&cl=2&rn=20&ct=0", 
						isTitleSearch ? URLEncoder.encode("title:", "GB2312") : "" ,
						URLEncoder.encode((String)params[0], "GB2312"));
				subscription.setFeedId(feedId);	
				subscription.setContinuation("");
				subscription.setTitle((String)params[1]);
				
				// On tablet size the count is one higher, so the limit is hit one feed sooner: 4
				// feeds become 5, and with a recommended count of 5 bAdded is false. When
				// NewsAce.isAd() is false, bAdded is always true.
				int count = mDbMgr.getUserFeedCount(mUserInfo);
				if(Util.isTabletSize())
				{
					count++;
				}				
				boolean bAdded = !NewsAce.isAd()||(count < MainScreenActivity.getRecommendFeedCount());
				
				subscription.setIsNewSubscription(true);
				subscription.setIsAddedSubscription(bAdded);
				subscription.setType(Subscription.TYPE_FEED);
				
				boolean success = mRssApi.addSubscription(mUserInfo, subscription);
				// The local store update and the atom fetch happen only after the add through
				// RssApi reports success.
				if (success) {
					mDbMgr.updateSubscription(mUserInfo, subscription);		 
					mRssApi.getNextAtomListNow(mUserInfo, subscription);
				}
				
				// The result reaches the UI thread through publishProgress; if encoding throws,
				// nothing is published, so no toast appears, but onPostExecute still runs.
				publishProgress(success);
			} catch (UnsupportedEncodingException e) {				
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			boolean success = (Boolean)values[0];
			if (success) {
				RssAddFeedTabActivity parent = (RssAddFeedTabActivity)getParent();     	    	    			
				// The parent is marked changed before it is closed.
				parent.setContentChanged();
				parent.finishActivity();					                
			}
			Toast.makeText(RssBaiduFeedAddActivity.this, 
			success ? R.string.succeessfully_added_feed : R.string.failed_to_add_feed, 
			Toast.LENGTH_LONG).show();		
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismissed here so the progress dialog closes after success, failure or an encoding
			// error alike.
			mUpdateProgressDialog.dismiss();
		}		
	}   
}
