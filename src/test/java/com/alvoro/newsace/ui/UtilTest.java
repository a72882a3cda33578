/*
 * Robolectric tests for Util and the helpers next to it: YTUtil, TWUtil, LogoLoader and
 * CustomRedirectHandler. They cover screen-size classes under different device qualifiers, host
 * and media URL parsing, HTML-to-text, relative time labels, URI encoding and redirects, cache
 * file naming, image-link rewriting in cached HTML, and fetches from the stub server on port
 * 18765. Most tests are plain calls with fixed input; those that fetch start the stub server first
 * and check both the returned value and the files left in the cache directories.
 */
package com.alvoro.newsace.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	// NewsAce.onCreate ran Util.init; the helpers work from that context alone.
	@Test
	public void startUpGivesPhoneSizeAndServerHelp() {
		assertFalse(Util.isTabletSize());
		assertFalse(Util.isPhoneTabletSize());
		assertTrue(Util.getScreenSize() < 4.0);
		assertEquals(100, Util.getWebViewInitialScale());
		assertFalse(Util.isHoverFunctionSupported());
		assertFalse(Util.isGestureSupported());

		// The server is started only here, after the size checks that need no network.
		stubserver.RecommendServer.ensureStarted(18765);
		assertTrue(Util.getImportHelpFromServer().contains("Importing feeds"));
		// A file the server does not have gives null.
		assertNull(Util.getFileFromServer(NewsAce.PREFIX_RECOMMEND_SERVER_URL + "/no_such_file", "UTF-8"));
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-xhdpi")
	public void tabletSizeClass() {
		// At 800dp wide the device counts as a tablet above 6.5 inches, and
		// getScreenWidthDpi(false) gives the 800dp width.
		assertTrue(Util.isTabletSize());
		assertFalse(Util.isPhoneTabletSize());
		assertTrue(Util.getScreenSize() > 6.5);
		assertEquals(800, Util.getScreenWidthDpi(false));
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-xxhdpi")
	public void largePhoneIsPhoneTablet() {
		assertFalse(Util.isTabletSize());
		assertTrue(Util.isPhoneTabletSize());
		// xxhdpi scales by 3, so 20dp is 3 × 20 = 60 px.
		assertEquals(3 * 20, Util.getPxFromDp(20));
	}

	@Test
	public void hostParsing() {
		assertEquals("www.example.com:8080", Util.getHostFromUrl("http://WWW.Example.com:8080/a?b=c", true));
		assertEquals("example.com", Util.getHostFromUrl("https://www.example.com/a", false));
		assertEquals("news.example.org", Util.getHostFromUrl("news.example.org/feed.xml", false));
		// An empty URL and a URL with no host both give null.
		assertNull(Util.getHostFromUrl("", true));
		assertNull(Util.getHostFromUrl("http:///nohost", true));

		// List 3 matches youtube.com hosts including the m. subdomain but not a host that merely
		// ends in youtube.com; list 1 does not match YouTube at all.
		assertTrue(Util.isListContains(3, "http://m.youtube.com/watch?v=abc"));
		assertFalse(Util.isListContains(3, "http://notyoutube.com/x"));
		assertFalse(Util.isListContains(1, "http://youtube.com/x"));
	}

	@Test
	public void htmlToTextAndLabels() {
		// Tags are dropped and entities decoded; the trailing br leaves no trailing whitespace in
		// the result.
		assertEquals("A & B \"q\"", Util.getPlainTextFromHtml("<b>A</b> &amp; B <i>&quot;q&quot;</i><br>"));
		assertNull(Util.getPlainTextFromHtml(null));

		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// A known tag name maps to its localized label, an unknown one is returned unchanged, and
		// an empty one gives the unknown-tag label.
		assertEquals(ctx.getString(R.string.tag_topstory), Util.getLocaleStrForTagName("TopStory"));
		assertEquals("gardening", Util.getLocaleStrForTagName("gardening"));
		assertEquals(ctx.getString(R.string.tag_unknown), Util.getLocaleStrForTagName(""));

		long now = System.currentTimeMillis();
		// The extra second keeps each span just past its boundary while the call runs: 5 min 1 s
		// gives 5 minutes ago, 90 min gives the one-hour label, 3 days 1 s gives 3 days ago, and
		// 30 days gives a date without ago.
		assertEquals(ctx.getString(R.string.minutes_ago, 5), Util.getDateTimeString(now - 5 * 60000L - 1000));
		assertEquals(ctx.getString(R.string.hour_ago), Util.getDateTimeString(now - 90 * 60000L));
		assertEquals(ctx.getString(R.string.days_ago, 3), Util.getDateTimeString(now - 3 * 86400000L - 1000));
		assertFalse(Util.getDateTimeString(now - 30 * 86400000L).contains("ago"));
	}

	@Test
	public void videoAndAudioUrls() {
		// The extension is matched case-insensitively after the query and fragment are cut off;
		// mp4 inside a longer path segment does not count, and mp3 is audio, not video.
		assertTrue(Util.isVideoUrl("http://h/clip.MP4?token=1"));
		assertTrue(Util.isVideoUrl("http://h/a/b.3gp#t=1"));
		assertFalse(Util.isVideoUrl("http://h/v.mp4dir/page"));
		assertFalse(Util.isVideoUrl("http://h/song.mp3"));
		assertTrue(Util.isAudioUrl("http://h/song.mp3"));
		assertFalse(Util.isAudioUrl("http://h/audio"));
		assertFalse(Util.isAudioUrl(null));
		// a page of none of the known video hosts has no direct link
		assertNull(Util.getVideoDirectLink("http://example.com/video/12345"));
	}

	@Test
	public void youtubeIds() {
		String id = "dQw4w9WgXcQ";
		// The v parameter need not come first; short youtu.be links and /v/ paths with trailing
		// parameters also work, while another domain or a user page gives null.
		assertEquals(id, YTUtil.getYoutubeIdFromUrl("http://www.youtube.com/watch?feature=x&v=" + id));
		assertEquals(id, YTUtil.getYoutubeIdFromUrl("https://youtu.be/" + id + "?t=3"));
		assertEquals(id, YTUtil.getYoutubeIdFromUrl("http://www.youtube.com/v/" + id + "&hl=en"));
		assertNull(YTUtil.getYoutubeIdFromUrl("http://www.notyoutube.com/watch?v=" + id));
		assertNull(YTUtil.getYoutubeIdFromUrl("http://www.youtube.com/user/someone"));

		// the video views take the id from the embed URL's last '/'
		String embed = YTUtil.getYoutubeEmbedUrl(id);
		assertTrue(YTUtil.isYoutubeUrl(embed));
		assertEquals(id, embed.substring(embed.lastIndexOf('/') + 1));
		assertFalse(YTUtil.isYoutubeUrl("http://player.vimeo.com/video/123"));
	}

	@Test
	public void redirectAndUriEncoding() throws Exception {
		// A space becomes %20, ü becomes its UTF-8 bytes %C3%BC, a stray % becomes %25, and the
		// valid escape %41 is kept; a relative path gives null.
		assertEquals("http://h/a%20b/%C3%BC?q=%25x%41", Util.getEncodedUri("http://h/a b/\u00fc?q=%x%41").toString());
		assertNull(Util.getEncodedUri("/relative/path"));

		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 302, "Found");
		response.setHeader("Location", "/media/new image|1.png");
		BasicHttpContext context = new BasicHttpContext();
		// The handler reads the target host and the request from the context, since the relative
		// Location is resolved against them.
		context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, new HttpHost("127.0.0.1", 18765));
		context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpGet("/media/old.png"));
		CustomRedirectHandler handler = new CustomRedirectHandler();
		assertTrue(handler.isRedirectRequested(response, context));
		URI uri = handler.getLocationURI(response, context);
		// The relative location is resolved onto the target host and port, with the space and the
		// | percent-encoded.
		assertEquals("http://127.0.0.1:18765/media/new%20image%7C1.png", uri.toString());
	}

	@Test
	public void cachedHtmlImageLinks() throws Exception {
		assertEquals(Util.getAtomHtmlCacheFileName("tag:x,2012:item/1"), Util.getAtomHtmlCacheFileName("tag:x,2012:item/1"));
		assertTrue(Util.getAtomHtmlCacheFileName("a/b").startsWith(NewsAce.HTML_CACHE_DIR));
		// Paths that share a last segment still give different names.
		assertFalse(Util.getAtomNameOnly("a/1").equals(Util.getAtomNameOnly("b/1")));

		// A file in the files directory named by an img id marks that image as already downloaded.
		File media = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1234567");
		new FileOutputStream(media).close();
		File html = File.createTempFile("atom", ".html");
		Files.write(html.toPath(), ("<img id=\"1234567\" src=\"http://h/a.jpg\"><IMG SRC='//cdn.h/b.png'>"
				+ "<img id=\"999\" src=\"http://h/c.jpg\">").getBytes(StandardCharsets.ISO_8859_1));
		Util.validateImageLink(html.getPath());
		// The img with a local file points to the content URI for its id, the protocol-relative
		// src gets http:, and the img whose id has no file is left as it was.
		assertEquals("<img id=\"1234567\" src=\"content://com.alvoro.newsace/1234567\"><IMG SRC='http://cdn.h/b.png'>"
				+ "<img id=\"999\" src=\"http://h/c.jpg\">", new String(Files.readAllBytes(html.toPath()), StandardCharsets.ISO_8859_1));
		html.delete();
	}

	@Test
	public void logoIsDownloadedIntoTheCacheAndShown() throws Exception {
		stubserver.RecommendServer.ensureStarted(18765);
		String url = NewsAce.PREFIX_RECOMMEND_SERVER_URL + "/logo/sports.png";
		File cached = new File(NewsAce.LOGO_CACHE_DIR, "sports.png");
		// The cached logo is removed so the first lookup gives null and displayLogo has to
		// download it.
		cached.delete();
		assertNull(LogoLoader.getLogoBitmap(url));

		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		new LogoLoader(RuntimeEnvironment.getApplication()).displayLogo(view, url, null, 2);
		// The main looper is idled on each poll for up to 5000 ms, because the bitmap is set
		// through posted work; the stub's logo is 48 px wide.
		RssSlideViewActivityTest.waitFor(5000, () -> shadowOf(Looper.getMainLooper()).idle(),
				() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 48);
		assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertTrue(cached.exists());
		// a bare file name names the same cached logo
		assertEquals(48, LogoLoader.getLogoBitmap("sports.png").getHeight());
	}

	@Test
	public void articlePageIsCachedUnderTheAtomName() throws Exception {
		stubserver.RecommendServer.ensureStarted(18765);
		Atom atom = new Atom();
		// nanoTime makes the id unique, so a page cached by an earlier run is not picked up.
		atom.setId("tag:test," + System.nanoTime() + ":item/1");
		atom.setAlternateLink(NewsAce.PREFIX_RECOMMEND_SERVER_URL + "/import_help.html");
		String path = Util.getLocalHtml(atom);
		assertEquals(Util.getAtomHtmlCacheFileName(atom.getId()), path);
		String page = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		// The cached copy carries a base href of the alternate link so its relative links resolve.
		assertTrue(page.contains("<base href=\"" + atom.getAlternateLink() + "\">"));

		// once cached, the page is not fetched again
		atom.setAlternateLink(NewsAce.PREFIX_RECOMMEND_SERVER_URL + "/no_such_page.html");
		// The cached path is returned without fetching the now-missing page; once the file is
		// deleted the fetch fails and null is returned.
		assertEquals(path, Util.getLocalHtml(atom));
		new File(path).delete();
		assertNull(Util.getLocalHtml(atom));
	}

	@Test
	public void aStatusLinkGivesItsTwitterId() {
		assertEquals("12345", TWUtil.getTwitterId("http://twitter.com/someone/status/12345"));
		// A trailing slash after the status number is ignored.
		assertEquals("12345", TWUtil.getTwitterId("http://twitter.com/someone/status/12345/"));
	}
}
