/*
 * Tab screen holding child activities for adding feeds: RssFeedAddActivity, RssCraigslistActivity
 * and, when the locale code is "cn" or the default language is "zh", RssBaiduFeedAddActivity.
 * Every tab intent forwards the caller's "user_account_email" extra. Children can call
 * setContentChanged, and leaving through the back key or back button goes through finishActivity.
 * That returns RESULT_OK with the content_changed flag if anything changed, and RESULT_CANCELED
 * otherwise.
 */
package com.alvoro.newsace.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;

import java.util.Locale;

public class RssAddFeedTabActivity extends TabActivity{
    
    /**
     * Moves only from false to true and is never reset, so one change anywhere during the screen's
     * life is reported.
     */
    private boolean mHasChanged = false;
    /**
     * Key of the boolean extra, always true when present, that finishActivity puts into the result
     * intent.
     */
    public static final String INTENT_KEY_CONTENT_CHANGED = "content_changed";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.add_feed_tab_activity_layout);
        // if there is a hardware back key, there is no need to show the back button
        if (NewsAce.HasBackKey()) {
            findViewById(R.id.back_btn).setVisibility(View.GONE);
        }
        TabHost tabHost = getTabHost(); 
        TabHost.TabSpec spec; 
        Intent intent;
        // May be null; it is passed to each tab as is.
        String userEmail = getIntent().getStringExtra("user_account_email");
        // create search tab intent
        intent = new Intent().setClass(this, RssFeedAddActivity.class);
        intent.putExtra("user_account_email", userEmail);
        // create tab view
        LinearLayout searchTabView = (LinearLayout) View.inflate(this, R.layout.tab_layout, null);
        searchTabView.findViewById(R.id.tab_icon).setBackgroundResource(R.drawable.search_tab_icon_selector);
        ((TextView) searchTabView.findViewById(R.id.tab_text)).setText(R.string.search);
        // The tag strings "search", "cr" and "baidu" identify the tabs inside the TabHost.
        spec = tabHost.newTabSpec("search").setIndicator(searchTabView).setContent(intent);
        tabHost.addTab(spec);
        
        // create craigslist tab intent
        intent = new Intent().setClass(this, RssCraigslistActivity.class);
        intent.putExtra("user_account_email", userEmail);
        LinearLayout craigslistTabView = (LinearLayout) View.inflate(this, R.layout.tab_layout, null);
        craigslistTabView.findViewById(R.id.tab_icon).setBackgroundResource(R.drawable.craigslist_tab_icon_selector);
        ((TextView) craigslistTabView.findViewById(R.id.tab_text)).setText(R.string.craigslist);
        spec = tabHost.newTabSpec("cr").setIndicator(craigslistTabView).setContent(intent);
        tabHost.addTab(spec);
        
        // for CN version only
        if (Preferences.getLocaleCode().equals("cn") ||
                Locale.getDefault().getLanguage().equals("zh")) {
            // create add baidu tab
            intent = new Intent().setClass(this, RssBaiduFeedAddActivity.class);
            intent.putExtra("user_account_email", userEmail);
            LinearLayout baiduTabView = (LinearLayout) View.inflate(this, R.layout.tab_layout, null);
            baiduTabView.findViewById(R.id.tab_icon).setBackgroundResource(R.drawable.baidu_tab_icon_selector);
            ((TextView) baiduTabView.findViewById(R.id.tab_text)).setText("");
            spec = tabHost.newTabSpec("baidu").setIndicator(baiduTabView).setContent(intent);
            tabHost.addTab(spec);
        }
   } 

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Calling this again after the first time has no further effect.
     */
    public void setContentChanged() {
        if (!mHasChanged) {
            mHasChanged = true;
        }
    }
    
    public void finishActivity() {
        if (mHasChanged) {
            // Reusing the launching intent sends the caller's own extras back, together with the
            // changed flag.
            Intent intent = getIntent();
            intent.putExtra(INTENT_KEY_CONTENT_CHANGED, mHasChanged);
            setResult(RESULT_OK, intent);
        } else {
            // No extra is sent, so the caller learns of no change from the result code alone.
            setResult(RESULT_CANCELED);
        }
        finish();
    }    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed so that the result is set before finishing; other
            // keys get the default handling.
            finishActivity();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    public void onClick(View v) {
        // Only the back button ends the screen; clicks on any other view are ignored.
        if (v.getId() == R.id.back_btn) {
            finishActivity();
        }
    }
}
