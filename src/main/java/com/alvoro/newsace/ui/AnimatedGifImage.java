/*
 * Shows an animated image, decoded from a file into an android.graphics.Movie, as a
 * self-refreshing view. isGifImage must run first to load the movie and start the clock, and
 * setAnimate(true) then starts drawing. While animation is on and the view is visible, each draw
 * renders the frame for the elapsed time, scales it with getImageDimension, and posts another
 * invalidate 100 ms later. In slide mode, large images shrink to fit and the layout is resized
 * once. Otherwise, images smaller than the view on both axes are enlarged to fit. release clears
 * the movie and the timing state.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AnimatedGifImage extends View {
	private boolean mAnimate = false;
	private Movie mGifMovie;
	private int mRelTime = 0;
	private long gifStartTime;
	private boolean mIsSlideView;
	private boolean isInit = true;
	private InputStream mIs;

	/**
	 * Bound to the main looper, so the delayed invalidate runs on the UI thread.
	 */
	private Handler mInvalidateHandler = new Handler(Looper.getMainLooper());

	private Runnable mInvalidateRun = new Runnable() {
		@Override
		public void run() {
			// When animation is off or the view is hidden, no invalidate is posted, which ends the
			// redraw chain.
			if (mAnimate && getVisibility() == View.VISIBLE) {
				invalidate();
			}
		}
	};

	public AnimatedGifImage(Context context) {
		super(context);
	}

	public AnimatedGifImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns true only if the file decodes to a Movie with a positive duration, that is, one with
	 * more than a single still frame.
	 */
	public boolean isGifImage(String path, boolean bIsSlide) {
		boolean bIsGif = false;
		mIsSlideView = bIsSlide;

		try {
			mIs = new BufferedInputStream(new FileInputStream(path));
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
			return bIsGif;
		} catch (Exception e) {
			e.printStackTrace();
			return bIsGif;
		}

		byte[] data = streamToBytes(mIs);
		if (data.length > 0) {
			mGifMovie = Movie.decodeByteArray(data, 0, data.length);
			if (mGifMovie != null) {
				if (mGifMovie.duration() > 0) {
					bIsGif = true;
					resetTime();
				}
			}
		}

		return bIsGif;
	}

	public boolean isGifImage(String path) {
		return isGifImage(path, false);
	}

	public void resetTime() {
		gifStartTime = SystemClock.uptimeMillis();
	}

	public void setAnimate(boolean bAnimate) {
		mAnimate = bAnimate;
		if (mAnimate) {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		boolean bDraw = false;
		if (mGifMovie != null) {
			// Drawing needs a measured view and a movie with a real size, so zero-size bitmaps are
			// never created.
			if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
				if (mGifMovie.width() > 0 && mGifMovie.height() > 0) {
					bDraw = true;
				}
			}
		}

		if (bDraw && mAnimate) {
			long now = SystemClock.uptimeMillis();

			int duration = mGifMovie.duration();

			if (duration > 0) {
				// The elapsed time wraps around the movie length; with a duration of 1000 and 2350
				// ms elapsed, the frame shown is at 350.
				mRelTime = (int) ((now - gifStartTime) % duration);
			}

			mGifMovie.setTime(mRelTime);// Sets the current time index

			// Each frame is drawn into a new bitmap, scaled, and then drawn to the screen, and
			// both bitmaps are recycled right away.
			Bitmap.Config conf = Bitmap.Config.RGB_565;
			Bitmap mGifBitmap = Bitmap.createBitmap(mGifMovie.width(),
					mGifMovie.height(), conf);
			Canvas mTempCanvas = new Canvas(mGifBitmap);

			mGifMovie.draw(mTempCanvas, 0.f, 0.f);
			Bitmap resized = getImageThumbnail(getContext(), mGifBitmap);
			mGifBitmap.recycle();

			canvas.drawBitmap(resized, 0, 0, null);
			resized.recycle();

			invalidateLater();
		} else {
			canvas.drawColor(0xffffffff);
			super.onDraw(canvas);
		}
	}

	private void invalidateLater() {
		// Clears any pending post first, so only one redraw waits at a time.
		mInvalidateHandler.removeCallbacks(mInvalidateRun);
		mInvalidateHandler.postDelayed(mInvalidateRun, 100);
	}

	private int[] mDimension = new int[2];

	/**
	 * Scales the frame to the size getImageDimension works out from the measured view.
	 */
	public Bitmap getImageThumbnail(Context context, Bitmap bitmap) {
		getImageDimension(mDimension, -1, -1);
		return Bitmap.createScaledBitmap(bitmap, mDimension[0],
				mDimension[1], true);
	}

	public void getImageDimension(int[] dimension, int bounderWidth,
			int bounderHeight) {

		if (bounderWidth == -1)
			bounderWidth = getMeasuredWidth();
		if (bounderHeight == -1)
			bounderHeight = getMeasuredHeight();

		// The image shrinks by the larger overflow ratio. For example, 800x400 in a 400x400 view
		// gives ratios 2 and 1, so it becomes 400x200.
		if (mIsSlideView) { // slide
			float ratioW = 1, ratioH = 1;
			if (mGifMovie.width() > bounderWidth) {

				ratioW = (float) mGifMovie.width() / (float) bounderWidth;
			}
			if (mGifMovie.height() > bounderHeight) {
				ratioH = (float) mGifMovie.height() / (float) bounderHeight;
			}

			float ratio = 0f;
			if (ratioW > 1 || ratioH > 1) {
				ratio = (ratioW > ratioH) ? ratioW : ratioH;
				dimension[0] = (int) (mGifMovie.width() / ratio);
				dimension[1] = (int) (mGifMovie.height() / ratio);
			} else {
				dimension[0] = mGifMovie.width();
				dimension[1] = mGifMovie.height();
			}

			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) getLayoutParams();
			// Expects RelativeLayout parameters; they are replaced only once until release sets
			// isInit again.
			if (isInit) {
				if (dimension[0] != rl.width || dimension[1] != rl.height) {
					rl = new RelativeLayout.LayoutParams(dimension[0],
							dimension[1]);
					setLayoutParams(rl);
					isInit = false;
				}
			}
		} else {
			float gifWidth = (float) mGifMovie.width() + 0.01f;
			float gifHeight = (float) mGifMovie.height();

			// An image smaller than the view is scaled to the shorter side, then the scale drops
			// by 0.01 until it fits. For example, 100x50 in a 400x300 view starts at a ratio of 6
			// and ends at about 400x200.
			if (gifWidth < bounderWidth && gifHeight < bounderHeight) {
				float ratio;

				if (bounderWidth > bounderHeight) {
					ratio = (float) bounderHeight / gifHeight;
					float newWidth = gifWidth * ratio;
					float newHeight = bounderHeight;

					while (((int) newWidth > bounderWidth || (int) newHeight > bounderHeight)) {
						ratio -= 0.01f;
						newWidth = gifWidth * ratio;
						newHeight = gifHeight * ratio;
					}

					dimension[0] = (int) newWidth;
					dimension[1] = (int) newHeight;
				} else {
					ratio = (float) bounderWidth / gifWidth;
					float newWidth = bounderWidth;
					float newHeight = gifHeight * ratio;
					while (((int) newWidth > bounderWidth || (int) newHeight > bounderHeight)) {
						ratio -= 0.01f;
						newWidth = gifWidth * ratio;
						newHeight = gifHeight * ratio;
					}

					dimension[0] = (int) newWidth;
					dimension[1] = (int) newHeight;
				}
			} else {
				// An image at least as large as the view on either axis switches the view to slide
				// mode for good, and the size is worked out again that way.
				mIsSlideView = true;
				getImageDimension(dimension, bounderWidth, bounderHeight);
			}
		}
	}

	/**
	 * Reads in 1 KB chunks until the end of the stream, keeps the bytes read before any
	 * IOException, and always closes the stream.
	 */
	private static byte[] streamToBytes(InputStream is) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;

		try {
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
		} catch (java.io.IOException e) {
			// keep whatever was read before the failure
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return os.toByteArray();
	}

	public boolean isGifImagePrepared() {
		return (mGifMovie != null && mGifMovie.duration() != 0);
	}

	public void release() {
		// Resetting isInit lets the next slide-mode load resize the layout again.
		mGifMovie = null;
		mAnimate = false;
		isInit = true;
		mRelTime = 0;
	}

}
