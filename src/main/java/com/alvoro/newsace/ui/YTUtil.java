package com.alvoro.newsace.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.trans.DbMgr;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * YouTube links: recognising them, their video id, the embed URL the video views play and the
 * still image kept as the media's thumbnail.
 */
public class YTUtil {
	private static final String TAG = "YTUtil";

	private static final String EMBED_URL = "http://www.youtube.com/embed/";
	private static final String THUMB_URL = "http://img.youtube.com/vi/%s/0.jpg";

	private static final Pattern YOUTUBE_URL = Pattern.compile(
			"^(?:https?:)?//(?:[a-z0-9-]+\\.)*(?:youtube\\.com|youtube-nocookie\\.com|youtu\\.be)(?:[/?#]|$)",
			Pattern.CASE_INSENSITIVE);
	// youtu.be/<id>, /embed/<id>, /v/<id>, /e/<id>, or a v=<id> parameter
	private static final Pattern YOUTUBE_ID = Pattern.compile(
			"(?:youtu\\.be/|/embed/|/v/|/e/|[?&#]v=)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");

	public static boolean isYoutubeUrl(String url) {
		return !TextUtils.isEmpty(url) && YOUTUBE_URL.matcher(url.trim()).find();
	}

	/** the 11-character video id of a watch, embed, v/ or youtu.be link; null if none */
	public static String getYoutubeIdFromUrl(String url) {
		if (!isYoutubeUrl(url)) {
			return null;
		}
		Matcher m = YOUTUBE_ID.matcher(url);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Downloads the video's still image into the app's files and stores it as the ThumbPath of
	 * the media rows of this url. Returns the file, or null.
	 */
	public static String getYoutubeThumb(String url, String id) {
		Context context = NewsAce.getAppContext();
		if (context == null || TextUtils.isEmpty(id)) {
			return null;
		}
		File file = new File(context.getFilesDir(), "yt_" + id);
		if (!file.exists()) {
			try {
				if (!Util.downloadToFile(String.format(THUMB_URL, id), file, 10000, 20000)) {
					return null;
				}
			} catch (Exception e) {
				Log.e(TAG, "getYoutubeThumb " + id + ": " + e);
				return null;
			}
		}
		String path = file.getAbsolutePath();
		try {
			DbMgr.getInstance().getSQLiteDatabase().execSQL(
					"UPDATE Media SET ThumbPath=? WHERE Url=?", new Object[] { path, url });
		} catch (Exception e) {
			Log.e(TAG, "getYoutubeThumb " + id + ": " + e);
		}
		return path;
	}

	public static String getYoutubeEmbedUrl(String id) {
		return EMBED_URL + id;
	}
}
