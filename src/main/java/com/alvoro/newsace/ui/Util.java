package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.samsung.android.sdk.gesture.Sgesture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app. init() stores the application context; everything else
 * works from that context and its display metrics only (it runs before Preferences and
 * RSSSizeUtil are set up).
 */
public final class Util {
	private static final String TAG = "Util";

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	// tablet class: smallest width of at least 600dp (about 7 inch); phone-tablet: a phone whose
	// diagonal is at least 5 inch
	private static final int TABLET_SMALLEST_WIDTH_DP = 600;
	private static final double PHONE_TABLET_MIN_INCH = 5.0;
	private static final float MIN_TEXT_SIZE_PX = 8f;

	// note tiles are saved as NOTE_IMAGE_DIR + <atom name> + "_" + <y offset> + ".png"
	public static final String NOTE_TILE_SEPARATOR = "_";

	private static final String CONTENT_PREFIX = "content://com.alvoro.newsace/";

	private static final String[] VIDEO_EXTENSIONS = {
		"mp4", "m4v", "3gp", "3gpp", "3g2", "webm", "mkv", "mov"
	};
	private static final String[] AUDIO_EXTENSIONS = {
		"mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "amr", "mid", "midi"
	};

	// list 3: video hosts, whose article pages are players and are not downloaded
	private static final String[][] HOST_LISTS = {
		{},
		{},
		{},
		{ "youtube.com", "youtu.be", "vimeo.com", "5min.com", "tudou.com" },
	};

	private static final String[] TAG_NAMES = {
		"books", "business", "car", "cartoon", "culture", "education", "entertainment", "game",
		"health", "kids", "koreanwave", "life", "movie", "music", "news", "photo", "podcast",
		"politics", "science", "shopping", "society", "sports", "stock", "tech", "topstory",
		"travel", "tv", "video", "woman", "world"
	};
	private static final int[] TAG_STRINGS = {
		R.string.tag_books, R.string.tag_business, R.string.tag_car, R.string.tag_cartoon,
		R.string.tag_culture, R.string.tag_education, R.string.tag_entertainment, R.string.tag_game,
		R.string.tag_health, R.string.tag_kids, R.string.tag_koreanwave, R.string.tag_life,
		R.string.tag_movie, R.string.tag_music, R.string.tag_news, R.string.tag_photo,
		R.string.tag_podcast, R.string.tag_politics, R.string.tag_science, R.string.tag_shopping,
		R.string.tag_society, R.string.tag_sports, R.string.tag_stock, R.string.tag_tech,
		R.string.tag_topstory, R.string.tag_travel, R.string.tag_tv, R.string.tag_video,
		R.string.tag_woman, R.string.tag_world
	};

	private static final Pattern VIMEO_ID = Pattern.compile("vimeo\\.com/(?:.*/)?(\\d+)|clip_id=(\\d+)");
	private static final Pattern FIVEMIN_ID = Pattern.compile("5min\\.com/.*?(\\d{7,})");
	private static final Pattern TUDOU_ID = Pattern.compile("tudou\\.com/(?:v|programs/view)/([^/?&#.]+)");
	private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMG_ID = Pattern.compile("\\bid\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMG_SRC = Pattern.compile("\\bsrc\\s*=\\s*([\"'])([^\"']*)\\1", Pattern.CASE_INSENSITIVE);
	private static final Pattern HEAD_TAG = Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	private static Context sContext = null;
	private static final Random sRandom = new Random();

	private Util() {
	}

	public static void init(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	// ---------------------------------------------------------------- screen and size

	private static Display getDisplay() {
		return ((WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/** metrics of the area the app draws in, in the current orientation */
	private static DisplayMetrics getMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getDisplay().getMetrics(dm);
		return dm;
	}

	/** metrics of the whole panel, system bars included */
	private static DisplayMetrics getRealMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getDisplay().getRealMetrics(dm);
		return dm;
	}

	public static boolean isPortrait() {
		return getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean IsScreenPortrait() {
		DisplayMetrics dm = getMetrics();
		return dm.widthPixels < dm.heightPixels;
	}

	public static int getScreenOrientation() {
		return sContext.getResources().getConfiguration().orientation;
	}

	/** the requested orientation that keeps the screen in its current rotation */
	public static int getScreenRotation() {
		int rotation = getDisplay().getRotation();
		DisplayMetrics dm = getRealMetrics();
		boolean upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		boolean naturalPortrait = upright ? dm.heightPixels > dm.widthPixels : dm.widthPixels > dm.heightPixels;
		if (naturalPortrait) {
			switch (rotation) {
			case Surface.ROTATION_90:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_180:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_270:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			default:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		switch (rotation) {
		case Surface.ROTATION_90:
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case Surface.ROTATION_180:
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		case Surface.ROTATION_270:
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		default:
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}

	public static int getScreenWidth() {
		return getMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getMetrics().heightPixels;
	}

	/** the short side of the whole panel, no system bar taken off */
	public static int getScreenHeightNoBar() {
		DisplayMetrics dm = getRealMetrics();
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	public static int getSystemBarHeight() {
		Resources res = sContext.getResources();
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/** diagonal of the panel in inches */
	public static double getScreenSize() {
		DisplayMetrics dm = getRealMetrics();
		double w = dm.widthPixels / (double) dm.xdpi;
		double h = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(w * w + h * h);
	}

	/** screen width in CSS pixels (px * 160 / dpi), the whole panel when fullScreen */
	public static int getScreenWidthDpi(boolean fullScreen) {
		int px = fullScreen ? getRealMetrics().widthPixels : getScreenWidth();
		return Math.round(px * 160f / getDpi());
	}

	public static int getDensity() {
		return sContext.getResources().getDisplayMetrics().densityDpi;
	}

	public static float getDpi() {
		return (float) getDensity();
	}

	public static int getPxFromDp(int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				sContext.getResources().getDisplayMetrics()));
	}

	/** WebView scale in percent that shows CSS pixels at the screen density */
	public static int getWebViewInitialScale() {
		return (int) (getDpi() / 1.6f);
	}

	public static boolean isTabletSize() {
		return sContext.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
	}

	/** a large phone, where the user may choose between the phone and the tablet views */
	public static boolean isPhoneTabletSize() {
		return !isTabletSize() && getScreenSize() >= PHONE_TABLET_MIN_INCH;
	}

	/** shrinks the text size until the text fits the view's width */
	public static void adjustTextSizeForRegion(TextView view) {
		CharSequence text = view.getText();
		int avail = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
		if (TextUtils.isEmpty(text) || avail <= 0) {
			return;
		}
		float size = view.getTextSize();
		TextPaint paint = new TextPaint(view.getPaint());
		paint.setTextSize(size);
		while (size > MIN_TEXT_SIZE_PX && paint.measureText(text, 0, text.length()) > avail) {
			size -= 1f;
			paint.setTextSize(size);
		}
		if (size != view.getTextSize()) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	// ---------------------------------------------------------------- network

	private static NetworkInfo getActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWiFi() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** follows redirects; null when the answer is not 200 */
	private static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setInstanceFollowRedirects(true);
		if (!TextUtils.isEmpty(NewsAce.mUserAgent)) {
			conn.setRequestProperty("User-Agent", NewsAce.mUserAgent);
		}
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		return conn;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * Saves the body of a GET into the file (its folder is made when missing). False, with no
	 * file written, when the answer is not 200. The body goes to a temporary file first, renamed
	 * only when complete, so a broken download never stands as the file.
	 */
	static boolean downloadToFile(String url, File file, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = null;
		File tmp = new File(file.getPath() + ".tmp");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			return tmp.renameTo(file);
		} finally {
			tmp.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** the body of a GET as text, or null on any failure */
	public static String getFileFromServer(String url, String charset) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			if (conn == null) {
				return null;
			}
			return new String(readAll(conn.getInputStream()), charset);
		} catch (Exception e) {
			Log.e(TAG, "getFileFromServer " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** the OPML import help page from the app's server, "" on error */
	public static String getImportHelpFromServer() {
		String html = getFileFromServer(NewsAce.PREFIX_RECOMMEND_SERVER_URL + "/import_help.html", "UTF-8");
		return html == null ? "" : html;
	}

	/**
	 * The article page cached for the atom. When it is not cached yet, the atom's page is
	 * downloaded into the cache (with a base href so its relative links still work). Returns the
	 * path, or null.
	 */
	public static String getLocalHtml(Atom atom) {
		String fileName = getAtomHtmlCacheFileName(atom.getId());
		if (fileName == null) {
			return null;
		}
		File file = new File(fileName);
		if (file.exists() && file.length() > 0) {
			return fileName;
		}
		String link = atom.getAlternateLink();
		if (TextUtils.isEmpty(link) || !link.startsWith("http")) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = openConnection(link);
			if (conn == null) {
				return null;
			}
			String type = conn.getContentType();
			if (type != null && !type.toLowerCase(Locale.US).contains("html")) {
				return null;
			}
			byte[] body = readAll(conn.getInputStream());
			// ISO-8859-1 maps every byte to one char, so the page's own encoding is kept as is.
			String page = new String(body, "ISO-8859-1");
			if (!page.toLowerCase(Locale.US).contains("<base")) {
				String base = "<base href=\"" + TextUtils.htmlEncode(conn.getURL().toString()) + "\">";
				Matcher m = HEAD_TAG.matcher(page);
				page = m.find() ? page.substring(0, m.end()) + base + page.substring(m.end()) : base + page;
			}
			file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(page.getBytes("ISO-8859-1"));
			} finally {
				os.close();
			}
			return fileName;
		} catch (Exception e) {
			Log.e(TAG, "getLocalHtml " + link + ": " + e);
			file.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// ---------------------------------------------------------------- strings, urls

	/** the host of the url; without raw, a leading "www." is left off for display */
	public static String getHostFromUrl(String url, boolean raw) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String u = url.trim();
		if (!u.contains("://")) {
			u = "http://" + u;
		}
		Uri uri = Uri.parse(u);
		String host = uri.getHost();
		if (TextUtils.isEmpty(host)) {
			return null;
		}
		host = host.toLowerCase(Locale.US);
		if (!raw && host.startsWith("www.")) {
			host = host.substring(4);
		}
		return (raw && uri.getPort() != -1) ? host + ":" + uri.getPort() : host;
	}

	/**
	 * Percent-encodes the characters a URI may not hold (spaces, non-ASCII, quotes, brackets...)
	 * and a '%' that starts no escape. Valid escapes and reserved characters are kept.
	 */
	static String encodeIllegalChars(String url) {
		StringBuilder sb = new StringBuilder(url.length() + 16);
		int len = url.length();
		for (int i = 0; i < len; i++) {
			char c = url.charAt(i);
			if (c == '%') {
				if (i + 2 < len && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))) {
					sb.append(c);
				} else {
					sb.append("%25");
				}
			} else if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append(c);
			} else {
				int cp = Character.codePointAt(url, i);
				if (Character.charCount(cp) == 2) {
					i++;
				}
				byte[] bytes;
				try {
					bytes = new String(Character.toChars(cp)).getBytes("UTF-8");
				} catch (IOException e) {
					bytes = new byte[0];
				}
				for (byte b : bytes) {
					sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
							.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
				}
			}
		}
		// only one '#' may stay
		int hash = sb.indexOf("#");
		if (hash >= 0) {
			int next;
			while ((next = sb.indexOf("#", hash + 1)) >= 0) {
				sb.replace(next, next + 1, "%23");
			}
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/** an absolute http(s) URI for the url with illegal characters encoded, or null */
	public static URI getEncodedUri(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		try {
			URI uri = new URI(encodeIllegalChars(url.trim()));
			if (uri.getScheme() == null || uri.getHost() == null) {
				return null;
			}
			return uri;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	public static String getPlainTextFromHtml(String html) {
		if (html == null) {
			return null;
		}
		return Html.fromHtml(html).toString().trim();
	}

	private static String getExtension(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < slash) {
			return "";
		}
		return path.substring(dot + 1).toLowerCase(Locale.US);
	}

	private static boolean hasExtension(String url, String[] extensions) {
		String ext = getExtension(url);
		for (String e : extensions) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/** a direct video file, by its extension */
	public static boolean isVideoUrl(String url) {
		return hasExtension(url, VIDEO_EXTENSIONS);
	}

	/** a direct audio file, by its extension */
	public static boolean isAudioUrl(String url) {
		return hasExtension(url, AUDIO_EXTENSIONS);
	}

	/** the stream of a vimeo, 5min or tudou video page, or null */
	public static String getVideoDirectLink(String page) {
		if (TextUtils.isEmpty(page)) {
			return null;
		}
		Matcher m = VIMEO_ID.matcher(page);
		if (m.find()) {
			String id = m.group(1) != null ? m.group(1) : m.group(2);
			return VideoUrlUtil.getVimeoAddress(id, isTabletSize());
		}
		m = FIVEMIN_ID.matcher(page);
		if (m.find()) {
			return VideoUrlUtil.get5minAddress(m.group(1));
		}
		m = TUDOU_ID.matcher(page);
		if (m.find()) {
			return VideoUrlUtil.getTudouLink(m.group(1), VideoUrlUtil.UA_TUDOU);
		}
		return null;
	}

	/** whether the url's host (or a parent domain of it) is on the given host list */
	public static boolean isListContains(int list, String url) {
		if (list < 0 || list >= HOST_LISTS.length) {
			return false;
		}
		String host = getHostFromUrl(url, false);
		if (host == null) {
			return false;
		}
		for (String h : HOST_LISTS[list]) {
			if (host.equals(h) || host.endsWith("." + h)) {
				return true;
			}
		}
		return false;
	}

	/** the localized label of a catalogue tag; an unknown tag is shown by its own name */
	public static String getLocaleStrForTagName(String tag) {
		if (TextUtils.isEmpty(tag)) {
			return sContext.getString(R.string.tag_unknown);
		}
		String key = tag.trim().toLowerCase(Locale.US).replace(" ", "");
		for (int i = 0; i < TAG_NAMES.length; i++) {
			if (TAG_NAMES[i].equals(key)) {
				return sContext.getString(TAG_STRINGS[i]);
			}
		}
		return tag;
	}

	/** "n minutes/hours/days ago" for the last week, else the date */
	public static String getDateTimeString(long msec) {
		long diff = System.currentTimeMillis() - msec;
		if (diff >= 0) {
			long minutes = diff / 60000L;
			if (minutes < 60) {
				return sContext.getString(R.string.minutes_ago, Math.max(1, (int) minutes));
			}
			long hours = minutes / 60;
			if (hours < 2) {
				return sContext.getString(R.string.hour_ago);
			}
			if (hours < 24) {
				return sContext.getString(R.string.hours_ago, (int) hours);
			}
			long days = hours / 24;
			if (days < 7) {
				return sContext.getString(R.string.days_ago, (int) days);
			}
		}
		Date date = new Date(msec);
		return DateFormat.getDateFormat(sContext).format(date) + " " + DateFormat.getTimeFormat(sContext).format(date);
	}

	/** a short file-name-safe name for the atom id (hex MD5), null for no id */
	public static String getAtomNameOnly(String atomId) {
		if (TextUtils.isEmpty(atomId)) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(atomId.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(atomId.hashCode());
		}
	}

	// ---------------------------------------------------------------- files and bitmaps

	/** the cached article HTML path of the atom: HTML_CACHE_DIR + name + ".html" */
	public static String getAtomHtmlCacheFileName(String atomId) {
		String name = getAtomNameOnly(atomId);
		return name == null ? null : NewsAce.HTML_CACHE_DIR + name + ".html";
	}

	/**
	 * Rewrites the image links of a cached HTML file so that they load from a file:// page:
	 * protocol-relative sources get "http:", and an image whose id names a downloaded media file
	 * points at that file.
	 */
	public static void validateImageLink(String htmlFile) {
		File file = new File(htmlFile);
		try {
			String page = new String(readAll(new FileInputStream(file)), "ISO-8859-1");
			File mediaDir = sContext.getFilesDir();
			StringBuffer out = new StringBuffer(page.length());
			Matcher tag = IMG_TAG.matcher(page);
			boolean changed = false;
			while (tag.find()) {
				String img = tag.group();
				String fixed = img;
				Matcher src = IMG_SRC.matcher(img);
				if (src.find()) {
					String value = src.group(2);
					String newValue = value;
					Matcher id = IMG_ID.matcher(img);
					if (id.find() && id.group(1).indexOf('/') < 0 && new File(mediaDir, id.group(1)).exists()) {
						newValue = CONTENT_PREFIX + id.group(1);
					} else if (value.startsWith("//")) {
						newValue = "http:" + value;
					}
					if (!newValue.equals(value)) {
						fixed = img.substring(0, src.start(2)) + newValue + img.substring(src.end(2));
						changed = true;
					}
				}
				tag.appendReplacement(out, Matcher.quoteReplacement(fixed));
			}
			if (!changed) {
				return;
			}
			tag.appendTail(out);
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(out.toString().getBytes("ISO-8859-1"));
			} finally {
				os.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "validateImageLink " + htmlFile + ": " + e);
		}
	}

	/** the atom's note tiles in NOTE_IMAGE_DIR (<atom name>_<y>.png), or null */
	public static File[] getSCanvasBitmapFileList(final String atomNameOnly) {
		File dir = new File(NewsAce.NOTE_IMAGE_DIR);
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				return name.startsWith(atomNameOnly + NOTE_TILE_SEPARATOR) && name.endsWith(".png");
			}
		});
	}

	public static Bitmap getBitmap(String path, int inSampleSize) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = inSampleSize;
		try {
			return BitmapFactory.decodeFile(path, opt);
		} catch (OutOfMemoryError e) {
			System.gc();
			return null;
		}
	}

	public static int getImageWidth(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		return opt.outWidth;
	}

	public static boolean copyImageToSdCard(String src, String dst) {
		File to = new File(dst);
		File dir = to.getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(to);
			copy(in, out);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "copyImageToSdCard: " + e);
			to.delete();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	/** writes the bitmap as <sdcard>/NewsAce/<name>.jpg; returns the path, or null */
	public static String saveBitmapToShare(Bitmap bitmap, String name, int quality) {
		File dir = new File(Environment.getExternalStorageDirectory(), "NewsAce");
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		File file = new File(dir, name + ".jpg");
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				return null;
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "saveBitmapToShare: " + e);
			return null;
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	public static Drawable getHostDrawable(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		Bitmap bmp = getBitmap(path, 1);
		return bmp == null ? null : new BitmapDrawable(sContext.getResources(), bmp);
	}

	public static String readFileFromAsset(String name) {
		try {
			return new String(readAll(sContext.getAssets().open(name)), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "readFileFromAsset " + name + ": " + e);
			return null;
		}
	}

	/** a color selector kept under drawable/, or null */
	public static ColorStateList getColorStateListFromDrawable(Context context, int resId) {
		try {
			Resources res = context.getResources();
			return ColorStateList.createFromXml(res, res.getXml(resId));
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- dialogs and sharing

	/** a progress dialog with the message and background; not shown yet */
	public static Dialog getProgressDialog(Context context, int msgRes, int bgDrawableRes) {
		Dialog dialog = new Dialog(context, R.style.transDialogStyle);
		View v = LayoutInflater.from(context).inflate(R.layout.progress_dialog_layout, null);
		v.setBackgroundResource(bgDrawableRes);
		((TextView) v.findViewById(R.id.progress_dialog_text)).setText(msgRes);
		dialog.setContentView(v);
		return dialog;
	}

	public static void showKeypad(Activity activity, boolean show) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		} else {
			View focus = activity.getCurrentFocus();
			View v = focus != null ? focus : activity.getWindow().getDecorView();
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Opens the share chooser. link is "", a web link (added to the text) or a file:// or
	 * content:// image (sent as the stream).
	 */
	public static void doShare(Context context, String subject, String text, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		String body = text == null ? "" : text;
		if (link != null && (link.startsWith("file://") || link.startsWith("content://"))) {
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(link));
		} else {
			intent.setType("text/plain");
			if (!TextUtils.isEmpty(link)) {
				body = TextUtils.isEmpty(body) ? link : body + "\n" + link;
			}
		}
		if (!TextUtils.isEmpty(body)) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/**
	 * Lets the user pick the share image quality, with "don't show again"; the choice is saved
	 * and then onDone runs.
	 */
	public static void showShareImageQualityDialog(final Activity activity, final Runnable onDone) {
		final Resources res = activity.getResources();
		final String[] entries = res.getStringArray(R.array.share_image_quality_entries);
		final int[] values = res.getIntArray(R.array.share_image_quality_values);
		int current = Preferences.getShareImageQuality();
		int checked = -1;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == current) {
				checked = i;
			}
		}
		final CheckBox doNotShow = new CheckBox(activity);
		doNotShow.setText(R.string.do_not_show_again_message);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.share_image_quality)
				.setView(doNotShow)
				.setSingleChoiceItems(entries, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
								.putInt(Preferences.PREF_SHARE_IMAGE_QUALITY, values[which]).commit();
						if (doNotShow.isChecked()) {
							Preferences.setShowShareQualityDialog(false);
						}
						dialog.dismiss();
						onDone.run();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/** shows the server's notice; empty parts are left out, nothing is shown when both are */
	public static void showSyncMessage(Activity activity, String title, String message) {
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		if (!TextUtils.isEmpty(title)) {
			b.setTitle(title);
		}
		if (!TextUtils.isEmpty(message)) {
			b.setMessage(Html.fromHtml(message));
		}
		b.setPositiveButton(R.string.ok, null);
		b.show();
	}

	// ---------------------------------------------------------------- version and device

	public static boolean isSDKAbove10() {
		return Build.VERSION.SDK_INT > 10;
	}

	public static boolean isHoneyCombOS() {
		return Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13;
	}

	public static String getVersionString() {
		try {
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** a pen device with hover (air view) */
	public static boolean isHoverFunctionSupported() {
		return sContext.getPackageManager().hasSystemFeature("com.sec.feature.hovering_ui");
	}

	/** a device with air gestures */
	public static boolean isGestureSupported() {
		try {
			Sgesture gesture = new Sgesture();
			gesture.initialize(sContext);
			return gesture.isFeatureEnabled(Sgesture.TYPE_HAND_PRIMITIVE);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Turns the angle of a hand sweep over the panel (degrees, 0 = towards the right edge of the
	 * panel in its natural orientation, counter-clockwise) into a direction on the screen as it
	 * is shown: 1 next (sweep left), 2 page down (sweep up), 3 previous (sweep right), 4 page up
	 * (sweep down).
	 */
	public static int getGestureDirectionByScreenOrientation(int angle) {
		int rotation;
		switch (getDisplay().getRotation()) {
		case Surface.ROTATION_90:
			rotation = 90;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 270;
			break;
		default:
			rotation = 0;
			break;
		}
		int a = ((angle - rotation) % 360 + 360) % 360;
		if (a >= 315 || a < 45) {
			return 3;
		} else if (a < 135) {
			return 2;
		} else if (a < 225) {
			return 1;
		}
		return 4;
	}

	// ---------------------------------------------------------------- misc

	/** a random number in [0, n), or [0, n] when inclusive */
	public static int getNextRandomNumber(int n, boolean inclusive) {
		int bound = inclusive ? n + 1 : n;
		return bound <= 0 ? 0 : sRandom.nextInt(bound);
	}

	public static boolean getNextRandomBoolean() {
		return sRandom.nextBoolean();
	}
}
