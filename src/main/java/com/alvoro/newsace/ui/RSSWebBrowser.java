/*
 * Shows a full-screen WebView that loads the URL passed in the "url" intent extra, with an exit
 * button, a progress bar and, outside the help page, an ad area. onCreate first decides whether
 * the URL is the help URL and, when ads are on and isKindle or isNook is true, decodes a bundled
 * banner bitmap. initView then builds the layout, either removing the ad view or asking it for an
 * ad, and handleIntent loads the page last. mIsHelpUrl and mAdBannerBitmap must be set before
 * initView runs, because it reads both. Rotations re-lay the command bar and ad through
 * updateBackAndAdView, and onDestroy recycles the bitmap.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;

import java.io.IOException;
import java.io.InputStream;

public class RSSWebBrowser extends Activity implements View.OnClickListener {
    /**
     * Set to null once the view is removed from the layout, so later code falls back to
     * mAdImageView.
     */
    private MobclixMMABannerXLAdView	adView; 
    private ImageButton mExitBtn;
    private WebView mWebView;
    private ProgressBar mProBar;
    private ImageView mAdImageView = null;
    private Bitmap mAdBannerBitmap = null;
    /**
     * Stays false when the "url" extra is missing or empty, so such a start is treated as a normal
     * page with ads.
     */
    private boolean mIsHelpUrl = false;
    
    private final String DEF_ENCODING = "utf-8";
    private final String DEF_WEB_FONT = "Arial";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which runs later inside
        // initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // check if it is helpurl or not
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            mIsHelpUrl = url.equals(NewsAce.getHelpUrl());
        }
        // The bitmap is decoded only in the same case where initView later adds the substitute
        // image view; in every other case it stays null.
        if (!mIsHelpUrl && NewsAce.isAd() && (NewsAce.isKindle() || NewsAce.isNook())) {
            try {
                InputStream is = getApplicationContext().getAssets().open("default_ad_small.png");
                mAdBannerBitmap = BitmapFactory.decodeStream(is);            
                is.close();
            } catch (IOException e) {
                // If the asset cannot be opened, mAdBannerBitmap stays null and the substitute
                // image view is still added but shows no picture.
                e.printStackTrace();
            }
        }
        // initView must come first because handleIntent loads the page into the mWebView that
        // initView looks up.
        initView();
        handleIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (NewsAce.isUseStat()) {
            FlurryAgent.onStartSession(this, NewsAce.mFlurryAgentKey);
            // 10 * 1000 = 10,000 ms: a session started again within 10 seconds of the last end
            // continues the same session instead of opening a new one.
            FlurryAgent.setContinueSessionMillis(10 * 1000);
            FlurryAgent.onPageView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs only when the activity is really going away, not on an ordinary pause; loading
        // a blank page stops the current page's scripts and media before memory is freed.
        if (isFinishing() && mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.freeMemory();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the onPause cleanup, so the page is also blanked when isFinishing first turns
        // true after the pause.
        if (isFinishing() && mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.freeMemory();
        }
        if (NewsAce.isUseStat()) {
            // Closes the session opened in onStart under the same isUseStat check.
            FlurryAgent.onEndSession(this);
        }
    }

    private void initContentLayout() {
        setContentView(R.layout.web_browser_l);
    }

    private void initView() {
        initContentLayout();   
        mWebView = (WebView) findViewById(R.id.webview);
        
        setWebviewSettings();        
        
        mExitBtn = (ImageButton) findViewById(R.id.exitBtn);
        mExitBtn.setOnClickListener(this);
        mProBar = (ProgressBar) findViewById(R.id.progress);
        
        // only show ad outside the help page, and if it's not nook or kindle
        adView = (MobclixMMABannerXLAdView) findViewById(R.id.banner_adview);
        if (adView != null) {
            // No ad is shown on the help page, when ads are off, or on isNook or isKindle devices;
            // the last two get the bundled image instead.
            if (mIsHelpUrl ||  !NewsAce.isAd() || NewsAce.isNook() || NewsAce.isKindle()) { // no ad
                adView = (MobclixMMABannerXLAdView) findViewById(R.id.banner_adview);
                if (adView != null) {
                    // Removing the view and nulling the field lets updateBackAndAdView pick
                    // mAdImageView instead of a detached ad view.
                    ViewGroup viewParent = (ViewGroup)adView.getParent();
                    viewParent.removeView(adView);
                    adView = null;
                    if (!mIsHelpUrl && NewsAce.isAd() && (NewsAce.isNook() || NewsAce.isKindle())) {
                        // display default image
                        mAdImageView = new ImageView(RSSWebBrowser.this);
                        // The 320 x 50 size is in pixels, because LayoutParams values are raw
                        // pixels.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(320, 50);
                        mAdImageView.setLayoutParams(lp);
                        // lp is the same object just attached, so the margin still applies;
                        // updateBackAndAdView later overwrites it for each orientation.
                        lp.leftMargin = 20;
                        mAdImageView.setImageBitmap(mAdBannerBitmap);
                        mAdImageView.setOnClickListener(new View.OnClickListener(){

                            @Override
                            public void onClick(View v) {
                                // On isNook devices the tap opens a store-details action with a
                                // product extra; on other devices it opens the market page of the
                                // pro package.
                                if (NewsAce.isNook()) {
                                    Intent i = new Intent();
                                    i.setAction("com.bn.sdk.shop.details");
                                    i.putExtra("product_details_ean", "2940043905192");
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alvoro.newsace.pro"));
                                    startActivity(i);
                                }                            
                            }
                        });
                        // The image is appended to the parent that held the ad view, so it takes
                        // the ad's place in the command bar.
                        viewParent.addView(mAdImageView);
                    }
                }
            } else {// add ad
                adView.getAd();
                // The ad view's visibility follows the load result: shown on success, removed from
                // the layout on failure.
                adView.addMobclixAdViewListener(new MobclixAdViewListener() {
                    @Override
                    public String query() {
                        return null; // Extra targeting query terms (example="gender:m")
                    }

                    @Override
                    public void onSuccessfulLoad(MobclixAdView view) {
                        if (adView != null) {
                            adView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailedLoad(MobclixAdView view, int errorCode) {
                        if (adView != null) {
                            adView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public boolean onOpenAllocationLoad(MobclixAdView view, int errorCode) {
                        // Returns true only for error code -10100 and false for any other code;
                        // the result goes back to the ad library.
                        if (errorCode == -10100) {
                            return true;
                        }
                        return false;
                    }
                    
                    @Override
                    public void onCustomAdTouchThrough(MobclixAdView view, String string) {}
                    
                    @Override
                    public void onAdClick(MobclixAdView view) {}
                    
                    @Override
                    public String keywords() { return null; }
                });
            }
        }
        if (!mIsHelpUrl && NewsAce.isAd()) {
            // Tablets and devices that are not in portrait get the landscape layout. For example,
            // a phone held upright gets the portrait layout: a vertical command bar and a left
            // margin of 0.
            updateBackAndAdView(Util.isTabletSize() || !Util.isPortrait() ? Configuration.ORIENTATION_LANDSCAPE: Configuration.ORIENTATION_PORTRAIT, true);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // initView is false here, so on tablets a rotation leaves the landscape layout from
        // initView unchanged.
        updateBackAndAdView(newConfig.orientation, false);
    }
            
    /**
     * Re-lays the command bar for an orientation. The substitute image is chosen over adView
     * because adView is null whenever the image exists. Nothing happens when the bar or both ad
     * views are missing, for example when ads are off.
     */
    private void updateBackAndAdView(int newConfigOrientation, boolean initView) {
        // lay out the command bar and the ad view for the given orientation
        if (!mIsHelpUrl && NewsAce.isAd() && (!Util.isTabletSize() || initView)) {
            View view = null;
            if (mAdImageView != null) {
                view = mAdImageView;
            } else {
                view = adView;
            }
            LinearLayout ll = (LinearLayout) findViewById(R.id.cmd_layout);
            if (ll != null && view != null) {
                // Portrait takes back the 20 px left margin that landscape gives.
                if (newConfigOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    ll.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                    lp.leftMargin = 0;
                } else {
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                    lp.leftMargin = 20;
                }
            }
        }
    }
    
    private void setWebviewSettings() {
        // prevent from auto-zooming the content
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(false);
        // enable JS and plugins
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        if (!NewsAce.isPro() && Util.isSDKAbove10()) {
            // Hides the on-screen zoom buttons and keeps pinch zoom; this is done only for the
            // non-pro build on SDK versions above 10.
            mWebView.getSettings().setDisplayZoomControls(false);
        }
        
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB application cache.
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName(DEF_ENCODING);
        mWebView.getSettings().setStandardFontFamily(DEF_WEB_FONT);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar hides at 90% instead of 100%, so it can vanish before the last resources
                // finish; onPageStarted shows it again for every new page.
                if(newProgress >= 90 && mProBar != null) {
                    mProBar.setVisibility(View.GONE);
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mProBar != null) {
                    mProBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                // The "http" prefix also matches "https"; such links load in this same WebView and
                // are consumed. For other schemes the method returns false, which leaves them to
                // the WebView's default handling.
                if (url.startsWith("http")) {
                    view.loadUrl(url);
                    ret = true;
                }
                return ret;
            }
        });
    }

    private void handleIntent() {
        String url = getIntent().getStringExtra("url");
        // load the intent url
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
        // Only the exit button is handled; clicks from any other view are ignored.
        case R.id.exitBtn:
            finish();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and finishes the activity only when there is no
        // earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycled only here, after the views that might show it are torn down with the activity.
        if (mAdBannerBitmap != null) {
            mAdBannerBitmap.recycle();
            mAdBannerBitmap = null;
        }
    }
}
