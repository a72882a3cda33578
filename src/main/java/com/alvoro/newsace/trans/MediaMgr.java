/*
 * Runs one background worker that keeps asking DbMgr for the next pending Media row for the
 * current user, feed and atom filter, handles it, and then sleeps until wakeupThread interrupts
 * it. Images are fetched over HTTP, checked, shrunk by power-of-two sampling to a screen-dependent
 * limit and re-saved as JPEG. Videos get a frame thumbnail or a player URL, podcasts are streamed
 * to their local path, and other types just have their URL recorded. Each outcome and retry count
 * is written back through DbMgr.updateMedia. On success every owning account is notified through
 * RssApi, and user, feed, atom and start/stop changes are mirrored to EnhancedMgr. init must run
 * before getInstance returns a non-null instance.
 */
package com.alvoro.newsace.trans;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.ui.CustomRedirectHandler;
import com.alvoro.newsace.ui.Preferences;
import com.alvoro.newsace.ui.TWUtil;
import com.alvoro.newsace.ui.Util;
import com.alvoro.newsace.ui.YTUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MediaMgr {
	/**
	 * Set only by init, so getInstance returns null until init has been called.
	 */
	private static MediaMgr mMediaMgr = null;
	private static DbMgr mDbMgr = DbMgr.getInstance();
	/**
	 * Null means no worker; the worker clears it itself when its loop ends, so a later
	 * runMediaDownload builds a new one.
	 */
	private Thread mThread = null;
	/**
	 * Ends the worker's outer loop; set by pause, deinit, and by runMediaDownload when the
	 * download preference forbids downloading.
	 */
	private boolean mShouldStop = false;
	/**
	 * Only read by the inner loop; the shown code only ever sets it to false.
	 */
	private boolean mShouldPause = false;
	private String mCurrentFeedId = null;
	private String mCurrentUserId = null;
	/**
	 * Atom filter passed to getNextMediaToDownload; it is cleared whenever a query finds nothing,
	 * so the next round covers the whole feed or user.
	 */
	private ArrayList<String> mCurrentAtomList = null;
	private Context mContext = null;
	/**
	 * Held as a field rather than a local so the finally block in downloadMedia can consume the
	 * body on every exit path.
	 */
	private HttpResponse mResponse = null;

	/**
	 * Images whose shorter side is below this are marked invalid, unless TWUtil.isTwitterProfile
	 * accepts the URL.
	 */
	public static final int MIN_MEDIA_SIZE = 101;
	public static final int MAX_RETRY = 5;
	public static final int TARGET_SIZE_MINI_THUMBNAIL = 320;
	public static final int TARGET_SIZE_MICRO_THUMBNAIL = 96;
	public static final int OPTIONS_RECYCLE_INPUT = 2;

	private final int MAX_MEDIA_SMALL_SCREEN = 400;
	private final int MAX_MEDIA_MEDIUM_SCREEN = 500;
	private final int MAX_MEDIA_MEDIUM_XHDPI_SCREEN = 600;
	private final int MAX_MEDIA_LARGE_SCREEN = 800;

	private final int COMPRESS_QUALITY = 50;

	/**
	 * Longest side, in pixels, that a saved image may keep; chosen once in the constructor.
	 */
	private int mMaxImageSize = 0;
	private final boolean mResize = true;

	private MediaMgr(Context applicationContext) {
		mContext = applicationContext;
		mCurrentFeedId = null;
		mCurrentUserId = null;
		mCurrentAtomList = new ArrayList<String>();

		// Example: a 3.7 size gives 400, a 4.5 size at extra-high density gives 600 and otherwise
		// 500, and a 5.0 size gives 800.
		double screenSize = Util.getScreenSize();
		if (screenSize < 4.0) {
			mMaxImageSize = MAX_MEDIA_SMALL_SCREEN;
		} else if (screenSize < 5.0) {
			if (Util.getDensity() == DisplayMetrics.DENSITY_XHIGH) {
				mMaxImageSize = MAX_MEDIA_MEDIUM_XHDPI_SCREEN;
			} else {
				mMaxImageSize = MAX_MEDIA_MEDIUM_SCREEN;
			}
		} else {
			mMaxImageSize = MAX_MEDIA_LARGE_SCREEN;
		}
	}

	public static MediaMgr getInstance() {
		return mMediaMgr;
	}

	/**
	 * Creates the singleton only once; a later call reuses it and only starts a worker if none
	 * exists.
	 */
	public static void init(Context applicationContext) {
		if (mMediaMgr == null) {
			mMediaMgr = new MediaMgr(applicationContext);
		}

		if (mMediaMgr.mThread == null) {
			mMediaMgr.runMediaDownload();
		}
	}

	/**
	 * Needs init to have run first. It only drops the thread reference and raises the stop flag,
	 * so the worker exits at its next loop check.
	 */
	public static void deinit() {
		if (mMediaMgr.mThread != null) {
			mMediaMgr.mThread = null;
			mMediaMgr.mShouldStop = true;
			mMediaMgr.mShouldPause = false;
		}

		EnhancedMgr.deinit();
	}

	/**
	 * Does not interrupt the worker, so it only sees the flag after its current download or sleep
	 * ends, or on the next wakeupThread.
	 */
	public void pause() {
		mShouldStop = true;

		EnhancedMgr.getInstance().stop();
	}

	public boolean isStopped() {
		return mShouldStop;
	}

	/**
	 * Does nothing while NewsAce reports no network, so the flags keep their paused values.
	 */
	public void resume() {
		if (NewsAce.mIsNetworkAvailable) {
			mShouldPause = false;
			mShouldStop = false;

			mMediaMgr.runMediaDownload();

			EnhancedMgr.getInstance().start();
		}
	}

	/**
	 * Maps the download preference onto mShouldStop: in Wi-Fi mode on a mobile connection it
	 * becomes true, and an unknown setting leaves it unchanged.
	 */
	public void runMediaDownload() {
		int downloadSetting = Preferences.getDownloadImages();
		switch (downloadSetting) {
		case Preferences.DISABLE_MEDIA_DOWNLOAD:
			mShouldStop = true;
			break;
		case Preferences.ENABLE_MEDIA_DOWNLOAD:
			mShouldStop = false;
			break;
		case Preferences.MEDIA_DOWNLOAD_WIFI_MODE:
			if (Util.isWiFi()) {
				mShouldStop = false;
			} else {
				mShouldStop = true;
			}
			break;
		default:
			break;
		}

		// When allowed, it builds a worker or starts an existing one that is not alive, then
		// interrupts it so it skips its sleep.
		if (!mShouldStop) {
			if (mThread == null) {
				startMediaMgr();
			} else if (mThread != null && !mThread.isAlive()) {
				mThread.start();
			}
			wakeupThread();
		}
	}

	// 중단돼 있던 thread를 깨운다.
	public void wakeupThread() {
		// Any exception from the interrupt is swallowed; with no worker the call does nothing.
		try {
			if (mThread != null) {
				synchronized (mThread) {
					if (mThread != null) {
						mThread.interrupt();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Must run on a thread that can host a Looper, because new Handler() binds to the calling
	 * thread's Looper; the start is posted there 10 ms later.
	 */
	private void startMediaMgr() {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		// The current account is used because getNextMediaToDownload is filtered by
		// mCurrentUserId.
		if (TextUtils.isEmpty(mCurrentUserId)) {
			// 유저아이디가 비어있다면 현재 로긴돼 있는 계정으로 설정한다.
			this.setCurrentUserId(Preferences.getCurrentAccount());
		}

		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The inner loop drains pending items one at a time. When the database returns
					// none, the atom filter is cleared before the worker sleeps.
					while (!mShouldStop) {
						Media mediaItem = null;
						while (!mShouldStop && !mShouldPause) {
							mediaItem = mDbMgr.getNextMediaToDownload(mCurrentUserId,
									mCurrentFeedId, mCurrentAtomList);
							if (mediaItem != null) {
								downloadMedia(mediaItem);
							} else {
								resetAtomList();
								break;
							}
						}

						// 1,000,000 ms is about 16.7 minutes, so without an interrupt the queue is
						// also polled again after roughly that long.
						try {
							// wakeupThread()의 interrupt로 깨어날 때까지 대기한다.
							Thread.sleep(1000000);
						} catch (InterruptedException e) {
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Lets runMediaDownload or init see that no worker is running and create a fresh
				// one.
				mThread = null;
			}
		});

		Handler mainHandler = new Handler();
		mainHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					mThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 10);
	}

	/**
	 * Handles one item on the caller's thread. An empty atomId gives an empty filter list, and
	 * false means nothing was pending, which also clears the worker's shared atom filter.
	 */
	public boolean startMediaDownload(String userId, String feedId, String atomId) {
		// 지금 보이고 있는 아톰의 미디어를 내려받는다.

		boolean isSuccess = true;
		ArrayList<String> singleAtom = new ArrayList<String>();
		if (!TextUtils.isEmpty(atomId)) {
			singleAtom.add(atomId);
		}

		Media mediaItem = mDbMgr.getNextMediaToDownload(userId, feedId, singleAtom);
		if (mediaItem == null) {
			resetAtomList();
			isSuccess = false;
		} else {
			downloadMedia(mediaItem);
		}

		return isSuccess;
	}

	/**
	 * 미디어를 로딩된 화면 크기보다 크게 다운받지 않기 위하여, 해상도를 줄인 미디어를 반환한다.
	 * 
	 * @param url
	 * @return 실패할 경우, null을 반환함.
	 */
	public String directDownloadMedia(String url) {
		// Responses are rejected for a non-200 status, a missing or empty content type, text/html,
		// or a zero content length. The body is written to a filesDir file, then shrunk if it is
		// too large.
		HttpGet httpGet = new HttpGet();

		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setRedirectHandler(new CustomRedirectHandler());

		HttpResponse response = null;
		String localPathFileName = null;
		try {
			httpGet.setURI(URI.create(url));
			response = httpClient.execute(httpGet);

			if (response != null && response.getStatusLine().getStatusCode() == 200
					&& response.getEntity() != null
					&& response.getEntity().getContentType() != null
					&& !TextUtils.isEmpty(response.getEntity().getContentType().getValue())
					&& !response.getEntity().getContentType().getValue().startsWith("text/html")
					&& response.getEntity().getContentLength() != 0) {
				// The name is the current time in milliseconds, so two calls in the same
				// millisecond would write the same file.
				localPathFileName = String.format("%s/%d", mContext.getFilesDir(),
						System.currentTimeMillis());
				FileOutputStream os = new FileOutputStream(localPathFileName);
				response.getEntity().writeTo(os);
				os.close();

				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				try {
					BitmapFactory.decodeFile(localPathFileName, opt);
					int maxSize = Math.max(opt.outWidth, opt.outHeight);

					int sizeRatio = 1;
					int maxImageSize = mResize ? mMaxImageSize : Integer.MAX_VALUE;
					// Example: a 1800 px longest side with a 500 limit gives 1800 > 500 and 900 >
					// 500, then stops at 450, so the ratio is 4.
					while ((maxSize / sizeRatio) > maxImageSize) {
						sizeRatio *= 2;
					}

					// 최대 이미지 사이즈보다 크면, 이미지를 줄인다.
					if (sizeRatio > 1) {

						opt.inJustDecodeBounds = false;
						opt.inSampleSize = sizeRatio;
						// The file is overwritten with a JPEG at quality 50. If decoding yields no
						// bitmap, the method returns null.
						Bitmap bmp = Util.getBitmap(localPathFileName, sizeRatio);
						if (bmp != null) {
							FileOutputStream outStream = new FileOutputStream(localPathFileName,
									false);
							bmp.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, outStream);
							outStream.close();
							bmp.recycle();
						} else {
							return null; // null이라면 에러이다.
						}
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			} else {
				// Consuming the body releases the connection before returning null.
				if (response != null && response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				return null;
			}
		} catch (IllegalStateException | IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including after a successful write, so the entity is always
			// drained.
			if (response != null) {
				if (response.getEntity() != null) {
					try {
						response.getEntity().consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			System.gc();
		}
		return localPathFileName;
	}

	/**
	 * Cuts a '#' fragment before encoding; a '#' at index 0 is left in place.
	 */
	private String trim(String url) {
		if (url.indexOf('#') > 0)
			return url.substring(0, url.indexOf('#'));
		else
			return url;
	}

	public void downloadMedia(Media mediaItem) {
		boolean isDownloadSuccess = false;

		String localFilename = mediaItem.getLocalPath();
		HttpGet httpGet = new HttpGet();

		if (mediaItem.getType() == Media.MEDIA_IMAGE) {

			// On API 10 and later, image rows whose URL is a video URL get a frame thumbnail
			// instead of an HTTP image download.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1
					&& Util.isVideoUrl(mediaItem.getUrl()) == true) {

				// Video에 대한 processItem 처리
				if (mDbMgr.isInvalidMedia(mediaItem.getUrl())) {
					// invalid media setting is reflected only on the
					// corresponding media.
					mDbMgr.updateMedia(mediaItem.getAtomId(), mediaItem.getIndex(),
							mediaItem.getUrl(), null,
							mediaItem.getType(), 0, 0, 0, Media.MEDIA_STATE_INVALID);

					RssApi.getInstance().sendInvalidMediaNotification(mediaItem);
					return;
				} else {
					// We need to download thumbnail first.
					isDownloadSuccess = downloadThumb(mediaItem);
					if (!isDownloadSuccess) {
						mDbMgr.updateMedia(mediaItem.getAtomId(),
								mediaItem.getIndex(), mediaItem.getUrl(), null,
								mediaItem.getType(), 0, 0, 0, Media.MEDIA_STATE_INVALID);

						RssApi.getInstance().sendInvalidMediaNotification(mediaItem);
						return;
					}
				}
			} else {
				// A URL already known to be invalid marks all of its image rows invalid without
				// any network call.
				if (mDbMgr.isInvalidMedia(mediaItem.getUrl())) {
					mDbMgr.setMediaAsInvalid(mediaItem.getUrl(), Media.MEDIA_IMAGE);
					return;
				}

				URI encodedUri = Util.getEncodedUri(trim(mediaItem.getUrl()));
				if (encodedUri == null) {
					mDbMgr.setMediaAsInvalid(mediaItem.getUrl(), Media.MEDIA_IMAGE);
					return;
				}
				httpGet.setURI(encodedUri);

				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.setRedirectHandler(new CustomRedirectHandler());

					try {
						// Network failures, null responses and non-200 statuses only raise the
						// retry count; they never mark the item invalid directly.
						mResponse = httpClient.execute(httpGet);
					} catch (Exception e) {
						increaseRetryCount(mediaItem);
						return;
					}

					if (mResponse == null) {
						increaseRetryCount(mediaItem);
						return;
					}

					if (mResponse.getStatusLine().getStatusCode() != 200) {
						increaseRetryCount(mediaItem);
						return;
					}

					// The raw body goes to the item's own local path; it is rewritten as JPEG
					// later unless it is kept as an animated GIF.
					FileOutputStream outStream = new FileOutputStream(localFilename);
					try {
						mResponse.getEntity().writeTo(outStream);
					} catch (Exception ex) {
						ex.printStackTrace();
						outStream.close();
						throw ex;
					}
					outStream.close();

					// GIF 헤더에서 크기를 읽고, 전역 색상표 뒤에 애플리케이션 확장 블록이 있으면
					// 애니메이션 GIF로 보고 원본 그대로 저장한다.
					FileInputStream fileInput = new FileInputStream(localFilename);
					// Width and height are little-endian at offsets 6 to 9. For example, bytes
					// 0x40 0x01 give 64 + 256 = 320.
					byte[] sizeBytes = new byte[2];
					fileInput.skip(6);
					fileInput.read(sizeBytes, 0, 2);

					int width = (sizeBytes[0] & 0xFF) + ((sizeBytes[1] & 0xFF) << 8);

					fileInput.read(sizeBytes, 0, 2);

					int height = (sizeBytes[0] & 0xFF) + ((sizeBytes[1] & 0xFF) << 8);

					int skipCount = 0;
					// Skips 3 bytes of flags, background index and aspect ratio plus a 768-byte,
					// 256-entry colour table, landing at offset 781. skip may return fewer bytes
					// than asked, so it loops.
					while (skipCount < 771) {
						int count = (int) fileInput.skip(771 - skipCount);
						if (count <= 0) {
							break;
						}
						skipCount += count;
					}

					byte[] header = new byte[2];
					fileInput.read(header, 0, 2);
					fileInput.close();

					// A 0xFF byte widens to -1, which equals this long constant, so the test
					// matches 0x21 0xFF, the GIF application-extension introducer. Such files are
					// stored unchanged, using the sizes read from the header.
					if (header[0] == 0x21 && header[1] == 0xFFFFFFFFFFFFFFFFL) {
						mDbMgr.updateMedia(mediaItem.getAtomId(),
								mediaItem.getIndex(), mediaItem.getUrl(),
								localFilename, mediaItem.getType(), width, height, 0,
								Media.MEDIA_STATE_DOWNLOAD);

						isDownloadSuccess = true;
					} else {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(localFilename, opt);
						int maxSize = Math.max(opt.outWidth, opt.outHeight);
						int minSize = Math.min(opt.outWidth, opt.outHeight);

						// Example: a 100x400 image has a shorter side of 100 < 101, so it is
						// marked invalid.
						if ((!TWUtil.isTwitterProfile(mediaItem.getUrl()))
								&& (minSize < MIN_MEDIA_SIZE)) {
							// 프로필 사진이 아닐때만 사이즈로 체크. 프로필 이라면 크기가 작아도 패스.
							mDbMgr.setMediaAsInvalid(mediaItem.getUrl(), Media.MEDIA_IMAGE);
							return;
						}

						int sizeRatio = 1;
						int maxImageSize = mMaxImageSize;
						while ((maxSize / sizeRatio) > maxImageSize) {
							sizeRatio *= 2;
						}
						opt.inJustDecodeBounds = false;
						opt.inSampleSize = sizeRatio;

						Bitmap bmp = Util.getBitmap(localFilename, sizeRatio);
						if (bmp != null) {
							// Takes three 10 px wide strips from the lower half, at the left edge,
							// the middle and the right edge. If all three are identical, the image
							// counts as blank and is retried until the retry count reaches
							// MAX_RETRY, after which it is kept.
							int w = bmp.getWidth() / 2;
							int h = bmp.getHeight();

							Bitmap blank1 = Bitmap.createBitmap(bmp, 0, h / 2, 10, h / 2);
							Bitmap blank2 = Bitmap.createBitmap(bmp, w, h / 2, 10, h / 2);
							Bitmap blank3 = Bitmap.createBitmap(bmp, bmp.getWidth() - 10, h / 2, 10,
									h / 2);

							if (blank1.sameAs(blank2) && blank1.sameAs(blank3)) {
								// retry already downloaded file
								if (mediaItem.getRetry() < MAX_RETRY) {
									increaseRetryCount(mediaItem);
									return;
								}
							}

							blank1.recycle();
							blank2.recycle();
							blank3.recycle();

							FileOutputStream outStream2 = new FileOutputStream(localFilename,
									false);
							// The recorded size is that of the sampled bitmap, not the original,
							// so a 1600x1200 image sampled by 2 is stored as 800x600.
							if (bmp.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY,
									outStream2)) {
								mDbMgr.updateMedia(mediaItem.getAtomId(),
										mediaItem.getIndex(), mediaItem.getUrl(),
										localFilename, mediaItem.getType(), bmp.getWidth(),
										bmp.getHeight(), 0, Media.MEDIA_STATE_DOWNLOAD);

								isDownloadSuccess = true;
								bmp.recycle();
							}
							outStream2.close();

						} else {
							// An undecodable file is removed before the retry so no stale file
							// stays on the local path.
							deleteFile(localFilename);
							increaseRetryCount(mediaItem);
							return;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					increaseRetryCount(mediaItem);
				} finally {
					if (mResponse != null) {
						if (mResponse.getEntity() != null) {
							try {
								mResponse.getEntity().consumeContent();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					System.gc();
				}
			}

		} else if (mediaItem.getType() == Media.MEDIA_VIDEO) {

			// By default the row is marked downloaded and the URL itself is stored as the path.
			String mediaPathName = mediaItem.getUrl();
			int processStatus = Media.MEDIA_STATE_DOWNLOAD;

			if (Util.isVideoUrl(mediaItem.getUrl()) == true) {

				// Don't playback videos from msbs.
				if (mediaItem.getUrl().contains("msbsnews.sbs.co.kr")) {
					processStatus = Media.MEDIA_STATE_INVALID;
					mediaPathName = "invalid";
				}
			} else if (mediaItem.getUrl().contains("//vimeo.com/")) {
				// Example1: http://vimeo.com/53649094
				// Example2: http://www.vimeo.com/54325085
				// Example3: http://www.vimeo.com/channels/staffpicks/54369794
				String value = mediaItem.getUrl().substring(mediaItem.getUrl().lastIndexOf('/') + 1);
				mediaPathName = "http://player.vimeo.com/video/" + value;
			} else {
				// 유투브 동영상일 경우에는 유투브 썸네일과 임베디드 url을 가져옴.
				String youtubeId = YTUtil.getYoutubeIdFromUrl(mediaItem.getUrl());
				// When no ID can be extracted, the row is stored as invalid.
				if (youtubeId != null) {
					YTUtil.getYoutubeThumb(mediaItem.getUrl(), youtubeId);
					mediaPathName = YTUtil.getYoutubeEmbedUrl(youtubeId);
				} else {
					processStatus = Media.MEDIA_STATE_INVALID;
					mediaPathName = "invalid";
				}
			}

			// Runs once for every video branch. Invalid results still set isDownloadSuccess, so
			// owners are notified either way.
			mDbMgr.updateMedia(mediaItem.getAtomId(), mediaItem.getIndex(),
					mediaItem.getUrl(), mediaPathName, mediaItem.getType(), 0, 0, 0, processStatus);

			if (processStatus == Media.MEDIA_STATE_INVALID) {
				RssApi.getInstance().sendInvalidMediaNotification(mediaItem);
			}
			isDownloadSuccess = true;

		} else if (mediaItem.getType() == Media.MEDIA_PODCAST_AUDIO) {
			RssApiMessage messageParam = new RssApiMessage(null, null, null, null, 0);
			// Message code 61 is sent before the transfer starts, with an all-empty RssApiMessage.
			SendMessageToHandler(61, messageParam);

			String mediaPathName = mediaItem.getLocalPath();

			try {
				URL url = new URL(mediaItem.getUrl());
				URLConnection conexion = url.openConnection();
				conexion.connect();

				int lenghtOfFile = conexion.getContentLength();
				long total = 0;
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(mediaPathName);

				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// Only reached after the whole stream is copied; any exception before this raises
				// the retry count instead.
				mDbMgr.updateMedia(mediaItem.getAtomId(), mediaItem.getIndex(),
						mediaItem.getUrl(), mediaPathName, mediaItem.getType(), 0, 0, 0,
						Media.MEDIA_STATE_DOWNLOAD);

				isDownloadSuccess = true;
			} catch (Exception e) {
				increaseRetryCount(mediaItem);
			}
		} else {
			// Other types are not fetched at all; their URL is stored as the path and marked
			// downloaded.
			isDownloadSuccess = true;

			String mediaPathName = mediaItem.getUrl();

			mDbMgr.updateMedia(mediaItem.getAtomId(), mediaItem.getIndex(),
					mediaItem.getUrl(), mediaPathName, mediaItem.getType(), 0, 0, 0,
					Media.MEDIA_STATE_DOWNLOAD);
		}

		// Sends message 32 to every account and feed that owns this atom and URL, plus 33 when the
		// atom is that feed's latest. An empty or unregistered account returns early, skipping the
		// remaining rows, but the finally block still closes the cursor.
		if (isDownloadSuccess) {

			Cursor userList = DbMgr.getInstance().getMediaOwnerList(mediaItem.getAtomId(),
					mediaItem.getUrl());
			try {

				if (userList != null && userList.getCount() > 0) {
					userList.moveToFirst();
					while (!userList.isAfterLast()) {
						String userId = userList.getString(userList.getColumnIndex("AccountId"));
						if (TextUtils.isEmpty(userId)) {
							return;
						}

						if (DbMgr.getInstance().getUserAccount(userId) == null) {
							// 계정이 등록되지 않으면 리스트업 하지 않는다.
							return;
						}

						String feedId = userList.getString(userList.getColumnIndex("FeedId"));

						RssApiMessage messageParam = new RssApiMessage(userId, feedId,
								mediaItem.getAtomId(), mediaItem.getLocalPath(),
								mediaItem.getType());

						// 미디어 갱신을 알림
						SendMessageToHandler(32, messageParam);

						// 자기계정의 마지막 아톰이 가져온 미디어의 주인이라면 아톰도 완료했다고 알린다.
						if (mediaItem.getAtomId().equals(
								mDbMgr.getLatestSubscriptionAtomId(userId, feedId))) {
							SendMessageToHandler(33, messageParam);
						}

						userList.moveToNext();
					}
				}
			} finally {
				if (userList != null) {
					userList.close();
				}
			}
		}
	}

	/**
	 * Grabs a frame from the video URL and scales it so its longest side is at most 512. For
	 * example, 1280x720 scales by 0.4 to 512x288. The JPEG goes to filesDir and the row is updated
	 * with that path and size; the method returns false if no frame was obtained or the write
	 * failed.
	 */
	private boolean downloadThumb(Media videoItem) {
		Bitmap bmp = null;
		boolean isDownloadSuccess = false;
		String localFilename;

		if (videoItem != null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(videoItem.getUrl());
				bmp = retriever.getFrameAtTime();
			} catch (IllegalArgumentException e) {
			} catch (RuntimeException e) {
			} finally {
				try {
					retriever.release();
				} catch (RuntimeException | IOException e) {
				}
			}

			if (bmp != null) {
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				int max = Math.max(width, height);
				if (max > 512) {
					float scale = 512f / max;
					int w = Math.round(scale * width);
					int h = Math.round(scale * height);
					bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
				}

				localFilename = String
						.format("%s/%d", mContext.getFilesDir(), System.currentTimeMillis());

				try {
					FileOutputStream outStream = new FileOutputStream(localFilename);
					bmp.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, outStream);
					outStream.close();

					mDbMgr.updateMedia(videoItem.getAtomId(), videoItem.getIndex(),
							videoItem.getUrl(), localFilename, videoItem.getType(),
							bmp.getWidth(), bmp.getHeight(), 0, Media.MEDIA_STATE_DOWNLOAD);

					bmp.recycle();

					isDownloadSuccess = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					System.gc();
				}
			}

		}

		return isDownloadSuccess;
	}

	private void SendMessageToHandler(int whatType, Object objMessage) {

		RssApi.getInstance().SendMessageToHandler(whatType, objMessage);

	}

	/**
	 * Example: a retry count of 4 becomes 5, which reaches MAX_RETRY, so the row is marked invalid
	 * and every row with that URL is invalidated. A count of 2 becomes 3 and the row goes back to
	 * the not-yet state to be picked again.
	 */
	private void increaseRetryCount(Media mediaItem) {
		int retryCount = mediaItem.getRetry();
		retryCount++;
		mDbMgr.updateMedia(mediaItem.getAtomId(), mediaItem.getIndex(), mediaItem.getUrl(),
				mediaItem.getLocalPath(), mediaItem.getType(), 0, 0, retryCount,
				retryCount >= MAX_RETRY ? Media.MEDIA_STATE_INVALID : Media.MEDIA_STATE_NOTYET);

		if (retryCount >= MAX_RETRY) {
			mDbMgr.setMediaAsInvalid(mediaItem.getUrl(), mediaItem.getType());
		}
	}

	/**
	 * The result of delete is ignored; a missing file is skipped.
	 */
	private void deleteFile(String filepath) {
		File phile = new File(filepath);
		if (phile.exists()) {
			phile.delete();
		}
	}

	/**
	 * A null feed means all feeds and clears the atom filter. The same feed only wakes the worker,
	 * while a new feed is also forwarded to EnhancedMgr.
	 */
	public void setCurrentFeedId(String feedId) {
		boolean globalUpdate = feedId == null;
		if (globalUpdate) {
			resetAtomList();
		}

		if (mCurrentFeedId != null && mCurrentFeedId.equals(feedId)) {
			wakeupThread();
		} else {
			mCurrentFeedId = feedId;
			wakeupThread();

			EnhancedMgr.getInstance().setCurrentFeedId(feedId);
		}
	}

	/**
	 * Wakes the worker so its next query uses the new account.
	 */
	public void setCurrentUserId(String userId) {
		mCurrentUserId = userId;
		wakeupThread();

		EnhancedMgr.getInstance().setCurrentUserId(userId);
	}

	/**
	 * Synchronized on this instance, like setCurrentAtomList, so the two do not interleave.
	 */
	public synchronized void resetAtomList() {
		mCurrentAtomList.clear();
	}

	/**
	 * An empty or null list clears the filter, and an equal list only wakes the worker. Otherwise
	 * the filter is replaced by a copy, so later changes to the caller's list do not affect it.
	 */
	public synchronized void setCurrentAtomList(ArrayList<String> atomList) {
		if (atomList == null || atomList.size() == 0) {
			resetAtomList();
			wakeupThread();
		} else if (mCurrentAtomList != null && mCurrentAtomList.equals(atomList)) {
			wakeupThread();
		} else {
			// Locks the old list object before it is replaced.
			synchronized (mCurrentAtomList) {
				resetAtomList();
				if (atomList != null && atomList.size() > 0) {
					mCurrentAtomList = new ArrayList<String>(atomList);
				}
			}
			wakeupThread();

			EnhancedMgr.getInstance().setCurrentAtomList(atomList);
		}
	}
}
