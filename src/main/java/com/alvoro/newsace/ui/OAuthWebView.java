/*
 * Shows an OAuth sign-in flow in a WebView and hands the authorization code to a listener. Every
 * constructor runs init, which enables JavaScript, zoom and DOM storage, turns caching off and
 * installs the two clients. As pages load, shouldOverrideUrlLoading records the client_id from the
 * first matching OAuth URL, and onPageFinished scans each finished URL for a code and passes it to
 * the listener set through setOnFinishListener; with no listener set, the code is dropped.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OAuthWebView extends WebView {

	private final String DEF_ENCODING = "utf-8";
	private final String DEF_WEB_FONT = "Arial";
	private final String OAUTH_SUCCESS_HEADER = "Success code=";
	private final String OAUTH_URL_PREFIX = "https://accounts.google.com/o/oauth2/";
	
	private Context mContext = null;
	private OnFinishListener mListener = null;
	
	private String mClientId = null;
	
	public OAuthWebView(Context context) {
		super(context);
		init(context);
	}

	public OAuthWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OAuthWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public OAuthWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init(context);
	}
	
	@SuppressWarnings("deprecation")
	private void init(Context context)
	{
		mContext = context;
		
		this.getSettings().setUseWideViewPort(true);
		this.getSettings().setLoadWithOverviewMode(false);
		
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.getSettings().setSupportZoom(true);
		this.getSettings().setBuiltInZoomControls(true);
		this.getSettings().setDisplayZoomControls(false);
		this.getSettings().setDomStorageEnabled(true);
		
	    // Every load goes to the network instead of the cache.
	    this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    this.getSettings().setAppCacheEnabled(false);
	    
	    this.getSettings().setDefaultTextEncodingName(DEF_ENCODING);
	    this.getSettings().setStandardFontFamily(DEF_WEB_FONT);
		
	    setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
            }
        });
		
	    setWebViewClient(new WebViewClient() {

	    	@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished (WebView view, String url)
			{
				// Everything after the first "?code=" is taken, including any later parameters: a
				// finished URL ending in "cb?code=ab12&state=x" yields "ab12&state=x". A code sent
				// as a later "&code=" parameter is not matched, and each matching finished page
				// fires the listener again.
				String strSearchKey = "?code=";
				
				int pos = url.indexOf(strSearchKey);
                if (pos >= 0) {
                	String strAuthKey = url.substring(pos + strSearchKey.length());
					if (mListener != null)
                		mListener.onFinish(strAuthKey);
                }
			}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The client id is captured once; while it is non-empty, later URLs never replace
                // it.
                if (TextUtils.isEmpty(mClientId)) {
                    if (url.startsWith(OAUTH_URL_PREFIX)) {
                        int pos = url.indexOf("&client_id=");
                        if (pos >= 0) {
                            pos += "&client_id=".length();
                            // The value needs a following parameter: "...&client_id=k9&scope=s"
                            // gives "k9", but a client_id at the very end of the URL is not
                            // stored.
                            int next_pos = url.indexOf("&", pos);
                            if (next_pos >= 0) {
                                mClientId = url.substring(pos, next_pos);
                            }
                        }
                    }
                }
                // Returning false lets the WebView load every URL itself, so this method only
                // observes navigation.
                return false;
            }
		});
	}
	
	public void setOnFinishListener(OnFinishListener listener)
	{
		mListener = listener;
	}
	
	public interface OnFinishListener {
		
		public void onFinish(String strAuthKey);
	}
}
