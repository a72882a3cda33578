package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads feed logos into ImageViews on two worker threads, as FavIconLoader does for favicons.
 * A logo reference (DbMgr.getLogoRes) is a URL or a file name; either way the logo is kept in
 * NewsAce.LOGO_CACHE_DIR under the last part of its name, and a URL that is not cached yet is
 * downloaded there first. Decoded logos are kept in memory by reference.
 */
public class LogoLoader {
	private static final String TAG = "LogoLoader";

	private final int stub_id = R.drawable.recommend_logo_none;

	private Map<String, SoftReference<Bitmap>> memoryCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService;
	private Handler mHandler;

	public LogoLoader(Context context) {
		executorService = Executors.newFixedThreadPool(2);
		mHandler = new Handler(context.getMainLooper());
	}

	/** the cache file of a logo reference, or null */
	private static File getLogoFile(String logoRes) {
		if (TextUtils.isEmpty(logoRes)) {
			return null;
		}
		String name = logoRes.trim();
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		return new File(NewsAce.LOGO_CACHE_DIR, name);
	}

	/** the cached logo decoded, or null (then the caller shows its default) */
	public static Bitmap getLogoBitmap(String logoRes) {
		File file = getLogoFile(logoRes);
		if (file == null || !file.exists()) {
			return null;
		}
		return Util.getBitmap(file.getAbsolutePath(), 1);
	}

	/** the cached logo, downloading it first when logoRes is a URL not cached yet */
	private static Bitmap loadLogo(String logoRes) {
		File file = getLogoFile(logoRes);
		if (file == null) {
			return null;
		}
		if (!file.exists() && logoRes.startsWith("http") && Util.isNetworkAvailable()) {
			download(logoRes.trim(), file);
		}
		return getLogoBitmap(logoRes);
	}

	private static void download(String url, File file) {
		try {
			Util.downloadToFile(url, file, 15000, 30000);
		} catch (Exception e) {
			Log.e(TAG, "download " + url + ": " + e);
		}
	}

	/** shows the logo in the view, loading it in the background; the default until then */
	public void displayLogo(ImageView imageView, String logoRes, Object unused, int type) {
		displayLogo(null, imageView, logoRes, unused, type);
	}

	/**
	 * As above; the result is posted through the activity when one is given. The last two
	 * arguments are not used.
	 */
	public void displayLogo(Activity activity, ImageView imageView, String logoRes, Object unused, int type) {
		if (TextUtils.isEmpty(logoRes)) {
			imageViews.remove(imageView);
			imageView.setImageResource(stub_id);
			return;
		}
		imageViews.put(imageView, logoRes);
		SoftReference<Bitmap> ref = memoryCache.get(logoRes);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stub_id);
		executorService.submit(new LogoTask(activity, imageView, logoRes));
	}

	private boolean imageViewReused(ImageView imageView, String logoRes) {
		String tag = imageViews.get(imageView);
		return tag == null || !tag.equals(logoRes);
	}

	private class LogoTask implements Runnable {
		private final Activity activity;
		private final ImageView imageView;
		private final String logoRes;

		LogoTask(Activity activity, ImageView imageView, String logoRes) {
			this.activity = activity;
			this.imageView = imageView;
			this.logoRes = logoRes;
		}

		@Override
		public void run() {
			if (imageViewReused(imageView, logoRes)) {
				return;
			}
			final Bitmap bitmap = loadLogo(logoRes);
			if (bitmap != null) {
				memoryCache.put(logoRes, new SoftReference<Bitmap>(bitmap));
			}
			Runnable show = new Runnable() {
				@Override
				public void run() {
					if (imageViewReused(imageView, logoRes)) {
						return;
					}
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageResource(stub_id);
					}
				}
			};
			if (activity != null) {
				activity.runOnUiThread(show);
			} else {
				mHandler.post(show);
			}
		}
	}
}
