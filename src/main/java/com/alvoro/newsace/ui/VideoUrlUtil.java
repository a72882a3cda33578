/*
 * Resolves a playable stream URL from a hosting site's video id, with one static method per site.
 * Each method does blocking HTTP GETs with a new client and reduces the reply to one URL string.
 * YouTube splits the get_video_info form body into parallel format and URL lists. Vimeo scrapes a
 * signature and timestamp from the player page and then reads where redirects ended. 5min reads a
 * JSON info document, and Tudou rewrites its redirects and takes the first URL in the reply.
 * Failures are printed and usually yield null.
 */
package com.alvoro.newsace.ui;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoUrlUtil {
	private static final String VIMEO_URL = "http://player.vimeo.com/video/%s";
	/**
	 * Filled by getVimeoAddress with clip id, signature, timestamp and "hd" or "sd", in that
	 * order.
	 */
	private static final String VIMEO_URL_SIG = "http://player.vimeo.com/play_redirect?clip_id=%s&sig=%s&time=%s&quality=%s&codecs=H264,VP8,VP6&type=moogaloop&embed_location=";
	private static final String YOUTUBE_VIDEO_INFORMATION = "http://www.youtube.com/get_video_info?video_id=%s&asv=3&el=detailpage&hl=en_US";
	private static final String FMT_LIST = "fmt_list";
	private static final String URL_ENCODED_FMT_STREAM_MAP = "url_encoded_fmt_stream_map";
	
	/**
	 * Filled with sub-folder, folder and video id by get5minAddressMp4.
	 */
	private static final String _5MIN_URL = "http://avideos.5min.com/%s/%s/%s_1.mp4";
	private static final String _5MIN_INFO_URL = "http://api.5min.com/video/%s/info.json";
	
	private static final String TUDOU_URL = "http://www.tudou.com/v/%s";
	/**
	 * Filled with the iid and SourceId digits that getVideoUrl takes from a redirect Location.
	 */
	private static final String TUDOU_GET_URL = "http://v2.tudou.com/v.action?si=sp&vn=02&it=%s&pw=&ui=0&st=2&hd=1&sid=%s&retc=1&mt=0&noCache=57858";

	public static final String UA_TUDOU = "stagefright";

	/**
	 * Returns the stream URL whose format code matches quality1, else the one matching quality2.
	 * If neither matches it returns an empty string. It returns null when either list is missing
	 * from the reply or the request fails. Matching uses startsWith on the code's decimal text, so
	 * quality1 = 22 matches an entry whose text begins with "22".
	 */
	public static String getYoutubeAddress(String videoID, int quality1, int quality2) {
		HttpClient client = new DefaultHttpClient();

		String url = String.format(YOUTUBE_VIDEO_INFORMATION, videoID);
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse res = client.execute(get);

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			res.getEntity().writeTo(os);

			String response = new String(os.toString("UTF-8"));

			// The body is treated as key=value pairs joined by '&'. Only the piece after the first
			// '=' of a wanted pair is URL-decoded, giving a comma-separated list.
			String[] splitRes = response.split("&");
			String tempStr;
			String[] urlList = null;
			String[] fmtList = null;

			int i;
			for (i = 0; i < splitRes.length; i++) {
				String splittedStr = splitRes[i];
				if (splittedStr.contains(URL_ENCODED_FMT_STREAM_MAP)) {
					tempStr = URLDecoder.decode(splittedStr.split("=")[1]);
					// Removing every "url=" leaves each entry starting with its still-encoded URL,
					// so urlList[i] can be paired with fmtList[i] by position below.
					tempStr = tempStr.replaceAll("url=", "");

					urlList = tempStr.split(",");
				} else if (splittedStr.contains(FMT_LIST)) {
					tempStr = URLDecoder.decode(splittedStr.split("=")[1]);

					fmtList = tempStr.split(",");
				}

				// Scanning stops once both lists are found, so a later duplicate key is never
				// read.
				if (urlList != null && fmtList != null)
					break;
			}

			if (urlList == null || fmtList == null)
				return null;

			String tempUrl = "";
			String tempUrlMD = "";

			// A later match for the same code overwrites an earlier one, so the last matching
			// entry wins.
			for (i = 0; i < fmtList.length; i++) {
				if (fmtList[i].startsWith(Integer.toString(quality1))) {
					tempUrl = URLDecoder.decode(urlList[i]);
					
					// This second decode gives the plain URL; everything from the first ';' on is
					// dropped.
					if(tempUrl.contains(";"))
						tempUrl = tempUrl.substring(0, tempUrl.indexOf(";"));
				}else if (fmtList[i].startsWith(Integer.toString(quality2))) {
					tempUrlMD = URLDecoder.decode(urlList[i]);
					
					if(tempUrlMD.contains(";"))
						tempUrlMD = tempUrlMD.substring(0, tempUrlMD.indexOf(";"));
				}
			}

			// Falls back to the quality2 URL; if that is empty too, "" is returned rather than
			// null.
			if(TextUtils.isEmpty(tempUrl))
				tempUrl = tempUrlMD;
			
			return tempUrl;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Scrapes signature and timestamp from the player page, then requests the play_redirect URL
	 * and returns the URI of the last request sent. It returns null if either value is missing or
	 * on an I/O error. A protocol error retries once through getVimeoSDAddress with "sd".
	 */
	public static String getVimeoAddress(String vimeoId, boolean isHD) {
		HttpClient client = new DefaultHttpClient();
		HttpContext context = new BasicHttpContext();
		String sig = "";
		String time = "";
		String result = null;
		
		String url = String.format(VIMEO_URL, vimeoId);
		HttpGet get = new HttpGet(url);
		
		try {
			HttpResponse res = client.execute(get);

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			res.getEntity().writeTo(os);

			String response = new String(os.toString("UTF-8"));
			
	        // Both patterns accept either quote style and any case of the key. The timestamp is
	        // captured unquoted up to the next comma, so "timestamp":1234, gives 1234.
	        String sigPattern = "['\"](?i:signature)['\"]:['\"]([^'\"]+)['\"]";
	        String timePattern = "['\"](?i:timestamp)['\"]:([^'\"]+)(?:,)";  
	        
			Pattern p = Pattern.compile(sigPattern);
	        Matcher m = p.matcher(response);
	        if (m.find())
	        	sig = m.group(1);
	        
	        p = Pattern.compile(timePattern);
	        m = p.matcher(response);
	        if (m.find())
	        	time = m.group(1);

	        if (!TextUtils.isEmpty(sig) && !TextUtils.isEmpty(time)) {
				String videoUrl = String.format(VIMEO_URL_SIG, vimeoId, sig, time, isHD ? "hd" : "sd");
	        	
				HttpGet get1 = new HttpGet(videoUrl);
				client.execute(get1, context);
				
				// After execute the context holds the last request sent and its target host; with
				// redirects followed, that is the final hop.
				HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
		        HttpHost currentHost = (HttpHost)  context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		        
		        return currentReq.getURI().isAbsolute() ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// The retry reuses whatever sig and time were set before the error, possibly still
			// empty strings.
			result = getVimeoSDAddress(String.format(VIMEO_URL_SIG, vimeoId, sig, time, "sd"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Requests the given URL and returns the final request URI as getVimeoAddress does, or null on
	 * failure; the body is never read.
	 */
	private static String getVimeoSDAddress(String url) {
		
		HttpGet get = new HttpGet(url);
		
		HttpClient client = new DefaultHttpClient();
		HttpContext context = new BasicHttpContext();
		try {
			client.execute(get, context);
		
	        HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
	        HttpHost currentHost = (HttpHost)  context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
	        
	        return currentReq.getURI().isAbsolute() ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        return null;
	}
	
	/**
	 * Returns videoUrl of the first element of "items". If that URL names an .flv file, or the
	 * JSON cannot be parsed or lacks these fields, it returns the MP4 URL built from the id.
	 * Network errors give null.
	 */
	public static String get5minAddress(String video) {
		HttpClient client = new DefaultHttpClient();
		
		String url = String.format(_5MIN_INFO_URL, video);
		HttpGet get = new HttpGet(url);
		get.setHeader("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4) Chrome/18.0.1025.152 Safari/535.19");
		try {
			HttpResponse res = client.execute(get);
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			res.getEntity().writeTo(os);

			String response = new String(os.toString("UTF-8"));
			JSONObject resJsonObj = new JSONObject(response);
			
			JSONArray jsonArray = resJsonObj.getJSONArray("items");
			
			JSONObject item = (JSONObject) jsonArray.get(0);
			String videoUrl = item.getString("videoUrl");
			if (!TextUtils.isEmpty(videoUrl) && videoUrl.contains(".flv")) {
				videoUrl = get5minAddressMp4(video);
			}
			return videoUrl;
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			return get5minAddressMp4(video);
		}
		
		return null;
	}
	
	/**
	 * Builds the MP4 URL from the id alone: the first seven characters are read as a number and
	 * incremented, and the digits after the first four form the sub-folder. For example, id
	 * "123456789" gives folder "1234568", sub-folder "568" and ".../568/1234568/123456789_1.mp4".
	 */
	private static String get5minAddressMp4(String video) {
		String folder = video.substring(0, 7);
		folder = Integer.toString(Integer.parseInt(folder) + 1);
		String subFolder = folder.substring(4);
		
		String vidUrl = String.format(_5MIN_URL, subFolder, folder, video);
		
		return vidUrl;
	}
	
	/**
	 * Fetches the player page with the caller's User-Agent, a 15 s connect timeout and a 30 s read
	 * timeout. It follows the rewritten redirects and returns the first http(s) URL in the final
	 * body. Any exception gives null.
	 */
	public static String getTudouLink(String tudouId, String ua) {
		String url = String.format(TUDOU_URL, tudouId);
		HttpGet get = new HttpGet(url);
		get.setHeader("User-Agent", ua);

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 15000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        
    	// The handler follows 301, 302, 303 and 307 regardless of method. Instead of the Location
    	// target, it goes to TUDOU_GET_URL built from that target's iid and SourceId.
    	DefaultRedirectHandler redirectHandler = new DefaultRedirectHandler() {

    	    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
    	        
    	    	if (response == null)
    	            throw new IllegalArgumentException("HTTP response may not be null");
    	        
    	        int statusCode = response.getStatusLine().getStatusCode();
    	        switch (statusCode) {
    	            case HttpStatus.SC_MOVED_PERMANENTLY:
    	            case HttpStatus.SC_MOVED_TEMPORARILY:
    	            case HttpStatus.SC_SEE_OTHER:
    	            case HttpStatus.SC_TEMPORARY_REDIRECT:
    	                return true;
    	        }
    	        
    	        return false;
    	    }
    	    
    	    public URI getLocationURI(HttpResponse response, HttpContext context) {
    	    	
    	        if (response == null)
    	            throw new IllegalArgumentException("HTTP response may not be null");
    	        
    	        // getVideoUrl searches anywhere in this string, so only the iid and SourceId
    	        // parameters of the first Location header matter.
    	        String locationUrl = response.getHeaders("Location")[0].toString();
    	        String videoUrl = getVideoUrl(locationUrl);
    	        
    	        // A built URL that fails URI parsing leaves u null after the stack trace.
    	        URI u = null;
    	        try {
    	            u = new URI(videoUrl);
    	        } catch (URISyntaxException e) {
    	        	
    	            e.printStackTrace();
    	        }
    	        
    	        return u;
    	    }
    	};
        
        httpClient.setRedirectHandler(redirectHandler);
		try {
			HttpResponse res = httpClient.execute(get);
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			res.getEntity().writeTo(os);

			String response = new String(os.toString("UTF-8"));
			
			return getVideoPath(response);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns TUDOU_GET_URL filled with the digits after iid= and SourceId= (keys in any case), or
	 * null unless both are found. For example, "...iid=42&SourceId=7" gives it=42 and sid=7.
	 */
	private static String getVideoUrl(String location) {
		
		String idPattern = "(?i:iid)=(\\d+)";
        String sidPattern = "(?i:SourceId)=(\\d+)";  
        
        String id = "";
        String sid = "";
        
        Pattern p = Pattern.compile(idPattern);
        Matcher m = p.matcher(location);
        if (m.find())
        	id = m.group(1);
        
        p = Pattern.compile(sidPattern);
        m = p.matcher(location);
        if (m.find())
        	sid = m.group(1);
        
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(sid)) {
        	
        	return String.format(TUDOU_GET_URL, id, sid);
        }
		return null;
	}
	
	private static String getVideoPath(String response) {
		if (!TextUtils.isEmpty(response)) {
			String httpPattern = "https?://([-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|])";
            
	        Pattern p = Pattern.compile(httpPattern);
	        Matcher m = p.matcher(response);
	        if (m.find()) {
	        	return m.group(0);
	        }
		}
		
		return null;
		
	}
}
