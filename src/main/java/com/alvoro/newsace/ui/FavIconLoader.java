/*
 * Loads favicons for feed hosts and draws them as compound drawables on TextViews. displayImage
 * runs on the given handler, reduces the url to a host, and looks it up in a soft-reference memory
 * cache. On a miss it shows the default icon and queues a load on a two-thread pool, which reads a
 * local path from the Favicon table or downloads and records the icon. A result goes back to the
 * UI thread only if the view is still mapped to the same host, so a reused row never shows a stale
 * icon. getInstance returns null until init has run.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.MediaMgr;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavIconLoader {

	private static FavIconLoader sInstance = null;

	private FavIconCache memoryCache = new FavIconCache();
	private Context mContext = null;
	/**
	 * Maps each view to the host last asked for it; the keys are weak, and the map is synchronized
	 * because the handler, the pool and UI threads all use it.
	 */
	private Map<TextView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<TextView, String>());
	ExecutorService executorService;

	public static void init(Context context) {
		sInstance = new FavIconLoader(context);
	}

	public FavIconLoader(Context context) {
		// The application context is kept, so the singleton does not hold on to an activity.
		mContext = context.getApplicationContext();
		executorService = Executors.newFixedThreadPool(2);
        mDefaultDrawable = mContext.getResources().getDrawable(R.drawable.favicon_default);
	}

	final int stub_id = R.drawable.favicon_default;
	private static final int FAVICON_DEFAULT_SIZE = 16;
	public static final int FAVICON_POSITION_TOP = 1;
	public static final int FAVICON_POSITION_LEFT = 2;

	private int mDrawableLocation = FAVICON_POSITION_TOP;

	public void displayImage(Handler handler, final String url, final TextView textView, final int where) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				String _url = url;
				// Removes the five-character "feed/" prefix before the host is extracted.
				if (url.startsWith("feed/")) {
					_url = _url.substring(5);
				}
				_url = Util.getHostFromUrl(_url, true);
				Drawable drawable = null;
				// A single field shared by all views: it holds the position of the most recent call,
				// and a queued load keeps the position asked for with it and sets it back here first.
				mDrawableLocation = where;

				if (_url != null) {
					imageViews.put(textView, _url);
					drawable = memoryCache.get(_url);
				}
				if (drawable != null) {
				    setDrawableToView(textView, drawable);
				} else {
					// A null host still queues a task, but that task stops at imageViewReused,
					// since no tag can equal null.
					queuePhoto(_url, textView);
                    setDrawableToView(textView, mDefaultDrawable);
				}
			}
		});
	}

	private void queuePhoto(String url, TextView textView) {
		PhotoToLoad p = new PhotoToLoad(url, textView);
		executorService.submit(new PhotosLoader(p));
	}

	private String getFaviconLocalPath(String host) {
		DbMgr db = DbMgr.getInstance();
		// Opens the database on demand, because this runs on pool threads.
		if (!db.isOpened()) {
			db.openDB();
		}

		if (host == null) {
			return null;
		}

		String filePath = null;
		try (SQLiteStatement query = db.getSQLiteDatabase().compileStatement(
					"select LocalPath from Favicon where host=?")) {
			query.bindString(1, host);
			// simpleQueryForString throws when no row matches; the catch turns that into null,
			// which leads to the download branch.
			filePath = query.simpleQueryForString();
		} catch (Exception e) {
			filePath = null;
		}

		String faviconUrl;
		if (!TextUtils.isEmpty(filePath)) {
			// The "invalid" marker records an earlier failed download, so that host is not fetched
			// again and null is returned.
			if (filePath.equals("invalid")) {
				filePath = null;
			}
		} else {
			// Without network nothing is recorded, so the next request for that host tries again.
			if (Util.isNetworkAvailable()) {
				// try to get from the server
				faviconUrl = "http://" + host + "/favicon.ico";
				filePath = MediaMgr.getInstance().directDownloadMedia(
						faviconUrl);
				if (TextUtils.isEmpty(filePath)) {
					db.updateFavicon(host, "invalid", 0);
				} else {
					db.updateFavicon(host, filePath, 0);
				}
			}
		}

		return filePath;
	}

    private Drawable mDefaultDrawable;

	private Drawable getDrawable(String url) {
		String filePath = getFaviconLocalPath(url);
		return Util.getHostDrawable(filePath);
	}

	// Task for the queue
	private class PhotoToLoad {
		public String url;
		public TextView textView;
		public int where = mDrawableLocation;

		public PhotoToLoad(String u, TextView i) {
			url = u;
			textView = i;
		}
	}

	class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;

		PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		@Override
		public void run() {
			// The first check skips the database and network work when the view has moved on to
			// another host; the second keeps a late result from being posted.
			if (imageViewReused(photoToLoad))
				return;
			Drawable d = getDrawable(photoToLoad.url);
			// Caching a null result stores an empty reference, which get returns as null, so the
			// next display is treated as a miss.
			memoryCache.put(photoToLoad.url, d);
			if (imageViewReused(photoToLoad))
				return;
			DrawableDisplayer dd = new DrawableDisplayer(d, photoToLoad);
			// The view's context must be an Activity for the result to reach the UI thread.
			Activity a = (Activity) photoToLoad.textView.getContext();
			a.runOnUiThread(dd);
		}
	}

	boolean imageViewReused(PhotoToLoad photoToLoad) {
		String tag = imageViews.get(photoToLoad.textView);
		if (tag == null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}

	// Used to display the drawable in the UI thread
	class DrawableDisplayer implements Runnable {
		Drawable drawable;
		PhotoToLoad photoToLoad;

		public DrawableDisplayer(Drawable d, PhotoToLoad p) {
			drawable = d;
			photoToLoad = p;
		}

		@Override
		public void run() {
			if (imageViewReused(photoToLoad))
				return;
			mDrawableLocation = photoToLoad.where;
			if (drawable != null) {
			    setDrawableToView(photoToLoad.textView, drawable);
			} else {
				setDrawableToView(photoToLoad.textView, mDefaultDrawable);
			}
		}
	}

	public void clearCache() {
		memoryCache.clear();
	}

	class FavIconCache {
		private HashMap<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();

		/**
		 * Returns null both for an unknown host and for an entry the garbage collector has
		 * cleared; displayImage treats both as a miss.
		 */
		public synchronized Drawable get(String id) {
			if (!cache.containsKey(id)) {
				return null;
			}
			SoftReference<Drawable> ref = cache.get(id);
			return ref.get();
		}

		public synchronized void put(String id, Drawable d) {
			cache.put(id, new SoftReference<Drawable>(d));
		}

		public synchronized void clear() {
			cache.clear();
		}
	}

	public static FavIconLoader getInstance() {
		return sInstance;
	}

	private void setDrawableToView(TextView v, Drawable drawable) {
		// The icon is a square slightly smaller than the text: a text size of 20 px gives 17 px,
		// and a text size of 3 px or less falls back to 16.
		int faviconSize = (int) v.getTextSize() - 3;
		if (faviconSize <= 0) {
			faviconSize = FAVICON_DEFAULT_SIZE;
		}
		drawable.setBounds(0, 0, faviconSize, faviconSize);
		// Any value other than FAVICON_POSITION_LEFT puts the icon above the text.
		switch (mDrawableLocation) {
			case FAVICON_POSITION_LEFT:
				v.setCompoundDrawables(drawable, null, null, null);
				break;

			case FAVICON_POSITION_TOP:
				default:
				v.setCompoundDrawables(null, drawable, null, null);
				break;
		}
	}
}
