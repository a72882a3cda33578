/*
 * A WebView subclass that shows feed articles inside RSSAtomWebActivity and sends links, media and
 * mail addresses to the right place. init sets up caching, encoding, font and two clients. The
 * WebClient handles navigation: it picks among an external player, an in-app browser activity,
 * this view itself or a mail chooser, based on the URL scheme and mCurrentMode. The chrome client
 * passes load progress to a ProgressBarListener, and a JavaScript bridge lets page scripts hand a
 * stored image to the activity for editing. Several methods cast the hosting Context to
 * RSSAtomWebActivity or Activity, so the view must be created by such an activity.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RSSAtomWebView extends WebView {
    private String mUrl = null;
    private ProgressBarListener listener;
    private View mCustomView;
    private boolean hasVideo = false;
    private Context mContext;
    private WebChromeClient chromeClient;
    private boolean progressBarEnabled = true;

    /**
     * Used both as the settings' default text encoding and as the encoding of the blank page that
     * setUrl(null) loads.
     */
    private final String DEF_ENCODING = "utf-8";
    private final String DEF_WEB_FONT = "Arial";

    private boolean overScrollLeft = false;
    private boolean overScrollRight = false;
    private boolean isScrolling = false;

    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FrameLayout mCustomViewContainer;
    private VideoView mVideoView;
    private int mCurrentMode;

    private boolean mIsNeedFocus = false;
    private boolean mIsLoaded = false;

    public RSSAtomWebView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public RSSAtomWebView(Context c, Atom atom) {
        super(c);
        init(c);
    }

    /**
     * Called by both constructors, so every instance gets the same settings, clients and bridge no
     * matter how it is built.
     */
    private void init(final Context context) {
        this.mContext = context;
        getSettings().setAllowFileAccess(true);
        // The cache is cleared before app caching is turned on, so each new view starts with an
        // empty WebView cache.
        clearCache(true);

        getSettings().setDomStorageEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 1024 * 1024 * 8 gives an app cache limit of 8 MiB.
        getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        getSettings().setAppCacheEnabled(true);

        getSettings().setAppCachePath(context.getCacheDir().getPath());
        getSettings().setDefaultTextEncodingName(DEF_ENCODING);
        getSettings().setStandardFontFamily(DEF_WEB_FONT);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setWebViewClient(new WebClient());
        chromeClient = new WebChromeClient() {

            @Override
            public boolean onJsConfirm(WebView view, String url,
                    String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                if (mCustomViewCallback != null) {
                    mCustomViewCallback.onCustomViewHidden();
                }
            }

            @Override
            public void onProgressChanged(WebView v, final int newProgress) {
                // Progress is forwarded only when the view lives in RSSAtomWebActivity; the update
                // is posted to that activity's UI thread before the listener is called.
                if (mContext instanceof RSSAtomWebActivity) {
                    ((RSSAtomWebActivity)mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // While the progress bar is disabled by enableProgress(false), updates
                            // are dropped. Once loading reaches 100, progressBarEnabled is set
                            // back to true after 200 ms, so the next page reports progress again.
                            if (progressBarEnabled && listener != null) {
                                listener.updateProgressBar(newProgress);
                            }
                            else {
                                if (newProgress >= 100) {
                                    Handler h = new Handler();
                                    h.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            progressBarEnabled = true;
                                        }
                                    }, 200);
                                }
                            }

                        }
                    });
                }

            }
        };


        setWebChromeClient(chromeClient);

        // The bridge is reachable from page scripts as window.injectedObject, and only on devices
        // where Util reports hover support.
        if (Util.isHoverFunctionSupported())
            addJavascriptInterface(new JsObject(), "injectedObject");
        
        setVerticalScrollBarEnabled(false);
    }

    
    /**
     * Only stores the flag; onPageFinished reads it after each load.
     */
    public void updateFocus(boolean isNeedFocus) {
        mIsNeedFocus = isNeedFocus;
    }
    
    
    public void setCurrentMode(int currentMode) {
        mCurrentMode = currentMode;
    }

    @Override
    protected void onDetachedFromWindow() {
        // WebView.freeMemory runs before the superclass detaches the view; a garbage collection is
        // then requested once detachment is done.
        freeMemory();
        super.onDetachedFromWindow();
        System.gc();
    }

    public boolean isOverScrollLeft() {
        return overScrollLeft;
    }

    public boolean isOverScrollRight() {
        return overScrollRight;
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    /**
     * Tune the initial font size
     */
    public void setViewPortFontSize() {
        // Disabling the wide viewport and enabling overview mode lets the default font size chosen
        // below control the text size, without a page-defined viewport width.
        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        int sizeType = Preferences.getFontSize();
        // 16 is kept when sizeType matches none of the three Preferences constants.
        int size = 16;
        if(Util.isTabletSize()) {
            // Tablets on Ice Cream Sandwich or later use the largest sizes, 14/19/24. For example,
            // an older tablet with getScreenSize() above 8 and the MEDIUM preference ends at 13,
            // and a phone with LARGE ends at 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                switch (sizeType) {
                case Preferences.FONT_SIZE_SMALL:
                    size = 14;
                    break;
                case Preferences.FONT_SIZE_MEDIUM:
                    size = 19;
                    break;
                case Preferences.FONT_SIZE_LARGE:
                    size = 24;
                    break;
                }
            }
            else {
                // Below Honeycomb, older tablets also get Util's initial scale, as phones always
                // do.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    setInitialScale(Util.getWebViewInitialScale());
                if (Util.getScreenSize() > 8) {
                    switch (sizeType) {
                    case Preferences.FONT_SIZE_SMALL:
                        size = 10;
                        break;
                    case Preferences.FONT_SIZE_MEDIUM:
                        size = 13;
                        break;
                    case Preferences.FONT_SIZE_LARGE:
                        size = 15;
                        break;
                    }
                }
                else {
                    switch (sizeType) {
                    case Preferences.FONT_SIZE_SMALL:
                        size = 12;
                        break;
                    case Preferences.FONT_SIZE_MEDIUM:
                        size = 16;
                        break;
                    case Preferences.FONT_SIZE_LARGE:
                        size = 20;
                        break;
                    }
                }
            }
        }
        else {
            setInitialScale(Util.getWebViewInitialScale());
            switch (sizeType) {
            case Preferences.FONT_SIZE_SMALL:
                size = 6;
                break;
            case Preferences.FONT_SIZE_MEDIUM:
                size = 10;
                break;

            case Preferences.FONT_SIZE_LARGE:
                size = 12;
                break;
            }
        }

        getSettings().setDefaultFontSize(size);
    }


    public void enableProgress(boolean isEnabled) {
        progressBarEnabled = isEnabled;
    }


    /**
     * The boolean plugin switch is set on every version; the PluginState setting is also applied
     * from Froyo onward.
     */
    public void setPlugin(boolean isSet) {
        getSettings().setPluginsEnabled(isSet);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            getSettings().setPluginState(isSet ? WebSettings.PluginState.ON : WebSettings.PluginState.OFF);
        }
    }

    public void setUrl(String url) {
        mUrl = url;
        // A null URL loads an empty HTML document, which clears the previous page instead of
        // leaving it shown.
        if (mUrl == null)
            loadData("", "text/html", DEF_ENCODING);
        else
            loadUrl(mUrl);

    }

    public void stopVideo() {
        pauseAndStartVideo("onPause");
    }

    public void startVideo() {
        pauseAndStartVideo("onResume");
    }

    public void setHasVideo(boolean value) {
        hasVideo = value;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean hasCache() {
        // the app cache path that init gives the settings
        return mContext.getCacheDir().list().length > 0;
    }

    /**
     * The method name is looked up by reflection on android.webkit.WebView and run on this view.
     * Any lookup or invocation failure only prints a stack trace, so callers get no signal that
     * the video state did not change.
     */
    private void pauseAndStartVideo(String method) {
        // Invoke WebView.onPause/onResume by reflection
        try {
            Class.forName("android.webkit.WebView").getMethod(method).invoke(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the activity is in full-screen video mode, key events are not consumed here and
        // are not passed to the WebView.
        if ( ((RSSAtomWebActivity)mContext).isFullScreenVideo() )
            return false;

        // Back with history and no custom view blanks the page first, so content such as playing
        // media stops, and then finishes the activity instead of going back in WebView history.
        // Other keys, or Back with no history, go to the default WebView handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mCustomView == null
                && canGoBack()) {
            // use browser as back button while non-full screen and can go back
            loadDataWithBaseURL("none", " ", "text/html", "utr-8", null);
            ((Activity) mContext).finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void setProgressBarListener(ProgressBarListener listener) {
        this.listener = listener;
    }


    /**
     * setProgressBar is not called here; updateProgressBar gets raw WebView progress values from
     * the chrome client.
     */
    public interface ProgressBarListener {
        public void setProgressBar();
        public void updateProgressBar(int value);
    }

    private class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            // Returning true tells the WebView the URL was handled here. Only URLs of unrecognized
            // schemes fall through to false and load normally.
            boolean ret = true;
            
            // While full-screen video is active, every navigation is swallowed by returning true.
            if ( ((RSSAtomWebActivity)mContext).isFullScreenVideo() ) 
                return ret;
            
            Intent intent;
            String mimeType = "";
            
            if (Util.isAudioUrl(url) || Util.isVideoUrl(url)) {
                
                mimeType = Util.isAudioUrl(url) ? "audio/*" : "video/*";
                intent = new Intent(Intent.ACTION_VIEW);                
                intent.setDataAndType(Uri.parse(url), mimeType);                
                
                try {
                    ((Activity)mContext).startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                }
                
                return true;
            }
            
            if (url.startsWith("http")) {
                
                // Both modes set the activity's full-screen video flag before navigating. SIMPLE
                // mode opens the URL in the RSSWebBrowser activity; WEB mode loads it in this
                // view. Any other mode does nothing but still returns true.
                switch (mCurrentMode) {
                case RSSAtomView.RSSATOMVIEW_MODE_SIMPLE :
                    
                    ((RSSAtomWebActivity)mContext).setIsFullScreenVideo(true);
                    
                    intent = new Intent(mContext, RSSWebBrowser.class);
                    intent.putExtra("url", url); 
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    ((Activity)mContext).startActivity(intent);
                    break;
                 
                case RSSAtomView.RSSATOMVIEW_MODE_WEB :
                    
                    ((RSSAtomWebActivity)mContext).setIsFullScreenVideo(true);
                    view.loadUrl(url);
                    break;
                }
            }
            
            else if (url.startsWith("rtsp")) {
                
                // rtsp streams go to any app that handles ACTION_VIEW for the URI; if none exists
                // the link is silently ignored.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    ((Activity) mContext).startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                }
            }
                        
            else if (url.startsWith("mailto:")) { 

                Intent i = new Intent(Intent.ACTION_SEND); 
                i.setType("message/rfc822"); 
                try { 
                    // The pattern applies only when the URL carries subject and then body
                    // parameters; its three groups are URL-decoded into recipient, subject and
                    // text.
                    Matcher m = Pattern.compile("(?i:mailto):((?:[^?].)+)\\?(?i:subject)\\=([^\\&]+)\\&(?i:body)\\=(.*)").matcher(url); 
                    if (m.find()) { 
                        i.putExtra(Intent.EXTRA_EMAIL,   new String[]{URLDecoder.decode(m.group(1),"UTF-8")}); 
                        i.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(m.group(2),"UTF-8")); 
                        i.putExtra(Intent.EXTRA_TEXT,    URLDecoder.decode(m.group(3),"UTF-8")); 

                    }   
                    else { 
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{URLDecoder.decode(url.substring("mailto:".length()),"UTF-8")}); 
                    }   
                    ((Activity) mContext).startActivity(   
                            Intent.createChooser(i, getResources().getString(R.string.sendmail_via))); 
                } 
                catch (ActivityNotFoundException e) { 
                    // If no app can send the message, the user sees a long toast rather than an
                    // exception.
                    Toast.makeText(mContext, R.string.no_mail_client, Toast.LENGTH_LONG).show(); 
                } 
                catch (UnsupportedEncodingException e) { 
                    e.printStackTrace(); 
                }   

            }
            
            else
                ret = false;
            
            return ret;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            // mIsLoaded is set on every finished load and is not reset anywhere in this class.
            mIsLoaded = true;
            Handler h = new Handler();
            // After a 10 ms delay, the focus flag is reapplied on the view's own message queue,
            // and only when it is set.
            h.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    if (mIsNeedFocus && RSSAtomWebView.this != null) {
                        RSSAtomWebView.this.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                updateFocus(mIsNeedFocus);
                            }
                        });
                    }
                }
            }, 10);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The view is hidden as soon as any page starts loading, including pages loaded
            // through setUrl.
            view.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Notifies the stored custom-view callback, if one has been set, that the custom view was
     * hidden.
     */
    public void onHiddenCustomView() {
        if (mCustomViewCallback != null)
            mCustomViewCallback.onCustomViewHidden();
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {        
        super.onCreateContextMenu(menu);
        
        // Image sharing from the long-press menu is offered only in the pro build; others get just
        // the default menu.
        if (!NewsAce.isPro()) return;

        HitTestResult result = getHitTestResult();
        // For image hits, getExtra holds the image URL, which is shared under a title built from
        // the localized "image" string.
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
            || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            
            String media = getResources().getString(R.string.image);
            Util.doShare(mContext, getResources().getString(R.string.media_share_title, media), "", result.getExtra());
        }
    }

    /**
     * Exposed to page JavaScript by init under the name injectedObject.
     */
    class JsObject {

        public void shareImage(String uri) {

            // The uri from script is treated as a path relative to the app's files directory. For
            // example, "img/a.png" resolves inside it and is passed to performEdit, while
            // "../shared_prefs/x" resolves outside and is ignored.
            String base = "/data/data/com.alvoro.newsace/files/";
            String image = base + uri;
            if (uri == null || !isInsideFolder(base, image))
                return;
            ((RSSAtomWebActivity)mContext).performEdit(image);
        }

        private boolean isInsideFolder(String base, String path) {
            try {
                String basePath = new File(base).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                // Adding the separator rejects the base folder itself and sibling folders whose
                // names only begin with the base name, such as "files2". A path that cannot be
                // resolved counts as outside.
                return target.startsWith(basePath + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
    }
}
