package com.alvoro.newsace.ui;

import android.text.TextUtils;

import com.alvoro.newsace.data.TWUserInfo;
import com.alvoro.newsace.trans.DbMgr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief Helper class related to twitter
 * 
 */
public class TWUtil {
	
	private static final String TWITTER_API_GET_TWIT_FORMAT = "http://api.twitter.com/1/statuses/show.json?include_entities=true&id=%s";
	private static final String TWITTER_API_USER_SHOW_FORMAT = "http://api.twitter.com/1/users/show.json?screen_name=%s";
	private static Pattern mTwitterIdPattern = Pattern.compile("(?i:http)://(?i:www.)?(?i:twitter.com)/[^/]+/(?i:status)/([^/]+)");
	private static final Pattern mTwitterScreenNameFindPattern = Pattern.compile("(\\S+):\\s(RT\\s@(\\S+):\\s)?(.*)");//grp 3 is not empty when retweet
	/**
	 * Arguments in order: image src, width, height, link screen name, display name, screen name,
	 * second-row text, and text after the table. "%%" gives a literal percent.
	 */
	private static String mTwitterUserInfoFormat = 	  "<table id=\"twitter\">"
													+ "\t<tr>"
													+ "\t\t<td rowspan=2>"
													+ "\t\t\t<img src=\"%s\" width=\"%d\" height=\"%d\">"
													+ "\t\t</td>"
													+ "\t\t<td>"
													+ "\t\t\t<font style=\"font-size:85%%;\"><a "
													+ "href=\"http://twitter.com/#!/%s\">%s</a> &nbsp;(@%s)</font>"
													+ "\t\t</td>"
													+ "\t</tr>"
													+ "\t<tr>"
													+ "\t\t<td>"
													+ "\t\t\t<font style=\"font-size:75%%;\">%s</font>"
													+ "\t\t</td>"
													+ "\t</tr>"
													+ "</table>"
													+ "%s";
	/**
	 * Following count first, then followers.
	 */
	private static String mTwitterFollowingFormat = "<font color=#007e9d style=\"font-size:75%%;\">Following <b>%d</b> &nbsp;&nbsp;&nbsp; Followers <b>%d</b></font>"; 

	/**
	 * @param url Url string to check existence of Twitter
	 * @return Whether url is twitter url or not
	 */
	public static boolean isTwitterUrl(String url) {
		// Only the plain http form is recognized. The url must not be null.
		return url.toLowerCase().contains("http://twitter.com/");
	}
	
	/**
	 * @brief Get twitter id from url 
	 * @param url Twitter url to extract Twitter id
	 * @return Twitter id.
	 */
	public static String getTwitterId(String url) {
		Matcher m = mTwitterIdPattern.matcher(url);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}
	
	
	
	/**
	 * @brief Get twitter screen name from body 
	 * @param body Body to extract screen name from
	 * @return User screen name string on body
	 */
	public static String getScreenNameFromBody(String body) {
		if (!TextUtils.isEmpty(body)) {
			Matcher m = mTwitterScreenNameFindPattern.matcher(body);
			if (m.find()) {
				// For example, "poster: RT @author: hello" gives "author", so retweets credit the
				// original author.
				return TextUtils.isEmpty(m.group(3))?m.group(1):m.group(3);
			}
		}
		return null;
	}
	
	/**
	 * @brief Get comment body from body 
	 * @param body Body to extract comment string from
	 * @return Comment string on body
	 */
	public static String getPlainbodyFromBody(String body) {
		if (!TextUtils.isEmpty(body)) {
			Matcher m = mTwitterScreenNameFindPattern.matcher(body);
			if (m.find()) {
				// With the example above this returns "hello".
				return m.group(4);
			}
		}
		return null;
	}
	
	/**
	 * @brief Whether the input url is for twitter profile or not
	 * @param mediaUrl Url to check user profile url
	 * @return True if input url is user profile url
	 */
	public static boolean isTwitterProfile(String mediaUrl) {
		return mediaUrl.contains("twimg.com/profile_images");
	}
	
	
	/**
	 * @brief Get whole user info string as html from screenName
	 * @param screenName Screen name to obtain user information string
	 * @return User information string
	 */
	public static String getUserInfoByScreenName(String screenName) {
		// An empty name or unusable info returns "". A fetch that returns nothing returns null.
		if (TextUtils.isEmpty(screenName)) {
			return "";
		}
		
		// The database is checked first, and the network is used only on a miss. parseUserInfo
		// stores what it parses, so the next call hits the cache.
		TWUserInfo twUserInfo = DbMgr.getInstance().getTWUserInfoByScreenName(screenName);
		
		if (twUserInfo == null) {
			String url = String.format(TWITTER_API_USER_SHOW_FORMAT, screenName);
			String result = Util.getFileFromServer(url, "UTF-8");
			if (TextUtils.isEmpty(result)) {
				return null;
			}
			try {
				JSONObject jObj = new JSONObject(result);
				twUserInfo = TWUtil.parseUserInfo(jObj);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		if (twUserInfo == null) {
			return "";
		}
		return TWUtil.getUserInfoAsHtml(twUserInfo);
	}
	
	/**
	 * @brief Obtain TWUserInfo object from json object
	 * @param jObj Json object to extract user info
	 * @return TWUserInfo object including parsed user info
	 */
	public static TWUserInfo parseUserInfo(JSONObject jObj) {
		TWUserInfo twUserInfo = null;
		try {
			String id = null;
			String name = null;
			String screenName = null;
			String photoUrl = null;
			String location = null;
			String description = null;
			int following = 0;
			int follower = 0;
			// Missing fields stay null or 0. Any exception, including one from the database
			// update, makes the result null.
			if (jObj.has("id_str")) {
				id = jObj.getString("id_str");
			}
			if (jObj.has("name")) {
				name = jObj.getString("name");
			}
			if (jObj.has("screen_name")) {
				screenName = jObj.getString("screen_name");
			}
			if (jObj.has("profile_image_url")) {
				photoUrl = jObj.getString("profile_image_url");
			}
			if (jObj.has("friends_count")) {
				following = jObj.getInt("friends_count");
			}
			if (jObj.has("followers_count")) {
				follower = jObj.getInt("followers_count");
			}
			if (jObj.has("location")) {
				location = jObj.getString("location");
			}
			if (jObj.has("description")) {
				description = jObj.getString("description");
			}
			
			twUserInfo = new TWUserInfo(id, name, screenName,photoUrl, location, description, following, follower);
			DbMgr.getInstance().updateTWUserInfo(twUserInfo);
		}catch(Exception e) {
			e.printStackTrace();
			twUserInfo = null;
		}
		return twUserInfo;
	}
	
	/**
	 * @brief Obtain Html string from TWUserInfo object
	 * @param twUserInfo TWUserInfo object to extract Html string
	 * @return Html string from TWUserInfo object
	 */
	public static String getUserInfoAsHtml(TWUserInfo twUserInfo) {
		String result = null;
		if (twUserInfo == null)
			return null;
		String followInfo = 	String.format(mTwitterFollowingFormat, 
								twUserInfo.getFollowing(), twUserInfo.getFollower());
		// The avatar is 55 px square on tablet sizes and 48 px otherwise.
		boolean isTablet = Util.isTabletSize();
		result = String.format(mTwitterUserInfoFormat, htmlEncode(twUserInfo.getPhotoUrl()),
								isTablet ? 55:48, isTablet ? 55:48,
								htmlEncode(twUserInfo.getScreenName()), 
								htmlEncode(twUserInfo.getName()),
								htmlEncode(twUserInfo.getScreenName()),
								!TextUtils.isEmpty(twUserInfo.getLocation()) ? htmlEncode(twUserInfo.getLocation()):followInfo,
								!TextUtils.isEmpty(twUserInfo.getLocation()) ? followInfo+"<br>":"");
		return result;
	}
	
	private static String htmlEncode(String s) {
		// Null passes through, and String.format then prints "null".
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * @brief Obtain html string of twitter image from twitter id
	 * @param twitterId String var to get twitter image in html format
	 * @return Html string for twitter image
	 */
	public static String getEntityInfo(String twitterId) {
		// An empty id makes no network call.
		if (TextUtils.isEmpty(twitterId)) {
			return null;
		}
		String result = null;
		
		//get twit info from server
		String url = String.format(TWITTER_API_GET_TWIT_FORMAT, twitterId);
		
		String twitInfo = Util.getFileFromServer(url, "UTF-8");
		if (TextUtils.isEmpty(twitInfo)) {
			return null;
		}
		
		try {
			JSONObject jObj = new JSONObject(twitInfo);
			
			// Returns "" when there are no photos. Returns null when the fetch is empty or the
			// JSON cannot be parsed.
			result = getEntityInfo(jObj);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * @brief Obtain html string of twitter image from twitter JSONObject
	 * @param jObj JSONObject var to get twitter image in html format
	 * @return Html string for twitter image
	 */
	public static String getEntityInfo(JSONObject jObj) {
		//get image info from "entities" -> "media" (entries of type "photo", "media_url")
		StringBuilder ret = new StringBuilder();
		try {
			// Missing "entities" or "media" throws. The exception is caught and the method returns
			// what was built so far, which here is "".
			JSONArray jMedia = jObj.getJSONObject("entities").getJSONArray("media");
			JSONObject jObj2 = null;
			
			for (int i=0; i<jMedia.length(); i++) {
				jObj2 = jMedia.getJSONObject(i);
				// Entries with no "type" are treated as photos.
				if (jObj2.has("type") && !jObj2.getString("type").equalsIgnoreCase("photo")) {
					continue;
				}
				String mediaUrl = null;
				
				if (jObj2.has("media_url")) {
					mediaUrl = jObj2.getString("media_url");
				}
				if (!TextUtils.isEmpty(mediaUrl)) {
					// Each photo becomes its own escaped img tag, in array order.
					ret.append(String.format("<img src=\"%s\"/>", htmlEncode(mediaUrl))); 
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}

}
