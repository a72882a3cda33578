/*
 * Lets the user draw over a news image with the S Pen and then save or share the result. The
 * activity reads the image path, source URL and feed date from its Intent, then waits for the
 * first layout of the canvas container. At that point it builds the drawing view and places one
 * composed picture on it: a header with the host name, favicon and date, followed by the scaled
 * image. Toolbar clicks switch between pen and eraser, undo or redo, cancel, and save a JPEG with
 * a faint logo stamped on it. Sharing reuses the last saved file while nothing has changed since
 * the save. The field mIsDirty holds that state; undo, redo and drawing callbacks set it, and a
 * successful save clears it.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.pen.document.SpenObjectImage;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;

import java.sql.Date;

public class NoteDrawImageViewActivity extends Activity implements View.OnClickListener, com.alvoro.newsace.ui.OnSPenDrawViewStateListener {
	/**
	 * Keys for the Intent extras that handleIntent reads: the local image path, the article URL
	 * and the feed date.
	 */
	public static final String IMAGE_FILE_NAME = "NoteImageFileName";
	public static final String ORIGINAL_URL = "NoteImageOriginalUrl";
	public static final String FEED_DATE = "NoteImageFeedDate";
	
	/**
	 * Pixel gaps used when composing the picture: the image is inset by SPACE_PADDING_AROUND_IMAGE
	 * on the left and right, and sits the same distance below the header.
	 */
	public static final int SPACE_PADDING_AROUND_IMAGE = 10;		// space around image
	public static final int SPACE_BETWEEN_IMAGE_AND_LINES = 30;		// the distance from the image to lines
	public static final int SPACE_BETWEEN_LINE_AND_LINE = 50;		// the distance between lines
	
	/**
	 * Logo stamped on saved images: it is inset LOGO_PADDING pixels from the bottom-right corner,
	 * drawn with alpha 64 of 255, and scaled to the bitmap width divided by LOGO_RATIO.
	 */
	public static final int LOGO_PADDING = 10;
	public static final int LOGO_TRANSPARENT = 64;
	public static final float LOGO_RATIO = 2.5f;
	
	/**
	 * Starts true, so the first share runs a save before anything has been saved.
	 */
	private boolean mIsDirty = true;
	/**
	 * Null until the container has been laid out, when canvas init has failed, and after
	 * onDestroy; onClick checks it before using it.
	 */
	private SPenDrawView mSpenDrawView;

	private String mImageFileName;
	private String mOriginalUrl;
	private long mFeedDate;
	/**
	 * Path of the most recent successful save; performShareClick sends this file.
	 */
	private String mLastSavedPath;
	
	private ImageView mPenImageView;
	private ImageView mEraserImageView;
	private ImageView mUndoImageView;
	private ImageView mRedoImageView;
	private ImageView mShareImageView;
	private ImageView mSaveImageView;
	private ImageView mCancelImageView;
	
	/**
	 * Passed to FavIconLoader when the header is built.
	 */
	private Handler mHandler = new Handler();				// for favicon loading
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		// Reads the extras before any view exists, so the fields are set before the layout
		// callback builds the header.
		handleIntent();
		
		setContentView(R.layout.note_draw_image_view_layout);
		// Runs after setContentView, so that findViewById can resolve the toolbar and the
		// container.
		initView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mSpenDrawView != null) {
			mSpenDrawView.deinitSCanvas();
			mSpenDrawView = null;
		}
	}
	
	private void initView() {
		mPenImageView = (ImageView) findViewById(R.id.note_draw_image_pen);
		mEraserImageView = (ImageView) findViewById(R.id.note_draw_image_eraser);
		mUndoImageView = (ImageView) findViewById(R.id.note_draw_image_undo);
		mRedoImageView = (ImageView) findViewById(R.id.note_draw_image_redo);
		mShareImageView = (ImageView) findViewById(R.id.note_draw_image_share);
		mSaveImageView = (ImageView) findViewById(R.id.note_draw_image_save);
		mCancelImageView = (ImageView) findViewById(R.id.note_draw_image_cancel);
		
		mPenImageView.setOnClickListener(this);
		mEraserImageView.setOnClickListener(this);
		mUndoImageView.setOnClickListener(this);
		mRedoImageView.setOnClickListener(this);
		mShareImageView.setOnClickListener(this);
		mSaveImageView.setOnClickListener(this);
		mCancelImageView.setOnClickListener(this);
		
		final RelativeLayout scanvasContainer = (RelativeLayout) findViewById(R.id.note_draw_image_scanvas_container);
		// The container size is only known after layout, and the canvas and composed picture both
		// need it.
		scanvasContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removed at once, so the canvas is created only once even though later layouts
				// happen.
				scanvasContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				mSpenDrawView = new SPenDrawView(NoteDrawImageViewActivity.this, scanvasContainer, ViewGroup.LayoutParams.MATCH_PARENT);
				if (mSpenDrawView.initSCanvas()) {
					// The measured container size becomes the width of the composed picture and
					// caps the image height.
					addBitmapToSCanvas(scanvasContainer.getMeasuredWidth(), scanvasContainer.getMeasuredHeight());
				} else {
					// If init fails the field stays null, and the click handlers then only let the
					// user cancel.
					mSpenDrawView.deinitSCanvas();
					mSpenDrawView = null;
				}
				
			}
		});
	}
	
	private void handleIntent() {
		Intent intent = getIntent();
		mOriginalUrl = intent.getStringExtra(ORIGINAL_URL);
		mFeedDate = intent.getLongExtra(FEED_DATE, 0);
		mImageFileName = intent.getStringExtra(IMAGE_FILE_NAME);
	}
	
	/**
	 * Builds the header off-screen. It measures to exactly the given width with an unconstrained
	 * height, then lays out at the origin, so that draw() on a plain Canvas renders it and
	 * getMeasuredHeight gives its height.
	 */
	private ViewGroup getHeader(int width) {
		LinearLayout headerContainer = (LinearLayout) View.inflate(this, R.layout.note_draw_image_view_header, null);
		TextView hostTextView = (TextView) headerContainer.findViewById(R.id.note_draw_image_view_header_host);
		TextView dateTextView = (TextView) headerContainer.findViewById(R.id.note_draw_image_view_header_date);
		
		String hostName = Util.getHostFromUrl(mOriginalUrl, false);
		hostTextView.setText(hostName);
		
		// draw favicon
		hostTextView.setCompoundDrawablePadding(8);
		FavIconLoader.getInstance().displayImage(mHandler, mOriginalUrl, hostTextView, FavIconLoader.FAVICON_POSITION_LEFT);
		
		Date date = new Date(mFeedDate/1000);
		dateTextView.setText(" (" + RSSAtomView.SHARE_DATE_FORMAT.format(date) + ")");
		
		headerContainer.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		headerContainer.layout(0, 0, headerContainer.getMeasuredWidth(), headerContainer.getMeasuredHeight());
		
		return headerContainer;
	}
	
	private Bitmap getBitmap() {
		return BitmapFactory.decodeFile(mImageFileName);
	}
	
	/**
	 * Fits the image inside a box maxWidth minus 20 wide and maxHeight tall, keeping its aspect
	 * ratio, then centres it horizontally. Scale is the larger of the two ratios, so a small image
	 * is enlarged. For example, 300x600 into 500x400 gives scales 0.625 and 1.5, so it uses 1.5:
	 * the output is 200x400 and x starts at 10 + (480-200)/2 = 150.
	 */
	private Rect getDestinationRect(int originalWidth, int originalHeight,
				int maxWidth, int maxHeight, int offsetY) {
		int imageMaxWidth = maxWidth - SPACE_PADDING_AROUND_IMAGE * 2;
		float scaleWidth = (float) originalWidth / imageMaxWidth;
		float scaleHeight = (float) originalHeight / maxHeight;
		float scale = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
		
		int outputWidth = (int) (originalWidth / scale);
		int outputHeight = (int) (originalHeight / scale);
		
		int startPosX = SPACE_PADDING_AROUND_IMAGE + (imageMaxWidth - outputWidth) / 2;
		
		return new Rect(startPosX, offsetY,
				startPosX + outputWidth, offsetY + outputHeight);
	}
	
	/**
	 * Composes the header and the scaled image onto one white bitmap as wide as the canvas, then
	 * adds it to the drawing view as a single image object.
	 */
	private void addBitmapToSCanvas(int canvasWidth, int canvasHeight) {
		ViewGroup headerGroup = getHeader(canvasWidth);	// measure and layout
		int headerHeight = headerGroup.getMeasuredHeight();
		
		Bitmap bitmap = getBitmap();
		// No decodable image: it shows an error and closes the activity.
		if (bitmap == null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(NoteDrawImageViewActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
					finish();
				}
			});
		} else {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			
			// now deal with picture position,
			// limited to 2/3 of the canvas height
			int maxBitmapHeight = Math.min(bitmapHeight * 3 / 2, 
					canvasHeight * 2 / 3);
			Bitmap b = Bitmap.createBitmap(canvasWidth, maxBitmapHeight + headerHeight, Bitmap.Config.ARGB_8888);
			
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			
			Canvas c = new Canvas(b);
			Rect bitmapBackground = new Rect(0, 0, canvasWidth, maxBitmapHeight + headerHeight);
			c.drawRect(bitmapBackground, paint);
			
			headerGroup.draw(c);
			
			// compute destination rect
			int offsetY = headerHeight;
			offsetY += SPACE_PADDING_AROUND_IMAGE;	// padding to header
			
			Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
			Rect dst = getDestinationRect(bitmapWidth, bitmapHeight, canvasWidth, maxBitmapHeight, offsetY);
			c.drawBitmap(bitmap, src, dst, paint);
			
			offsetY += dst.height();
			
			// The source bitmap is no longer needed once it has been drawn into b.
			bitmap.recycle();
			
			// now finally, set the image
			SpenObjectImage imgObj = new SpenObjectImage();
			imgObj.setImage(b);
			imgObj.setRect(new RectF(0, 0, b.getWidth(), b.getHeight()), true);
			mSpenDrawView.AddObject(imgObj);
			b.recycle();
		}
	}
	
	private void performPenClick() {
		// tool type 2 is the pen
		if (mSpenDrawView.getToolTypeAction() != SpenSurfaceView.ACTION_STROKE) {
			mSpenDrawView.closeSettingView();
			mSpenDrawView.setToolTypeAction(SpenSurfaceView.ACTION_STROKE);
		} else {
			if (mSpenDrawView.isPenSettingViewOpened()) {
				mSpenDrawView.closePenSettingView();
			} else {
				mSpenDrawView.openPenSettingView(2);
			}
		}
		
		updateMode(true);
	}
	
	private void performEraserClick() {
		// tool type 3 is the eraser
		if (mSpenDrawView.getToolTypeAction() != 3) {
			mSpenDrawView.closeSettingView();
			mSpenDrawView.setToolTypeAction(3);
		} else {
			if (mSpenDrawView.isEraserSettingViewOpened()) {
				mSpenDrawView.closeEraserSettingView();
			} else {
				mSpenDrawView.openEraserSettingView(0);
			}
		}
		
		updateMode(false);
	}
	
	private void performUndoClick() {
		// A successful undo marks the drawing dirty and refreshes the buttons; a failed one
		// changes neither.
		if (mSpenDrawView.undo()) {
			mIsDirty = true;
			updateUndoRedoEnableState();
		}
	}
	
	private void performRedoClick() {
		// Mirrors performUndoClick.
		if (mSpenDrawView.redo()) {
			mIsDirty = true;
			updateUndoRedoEnableState();
		}
	}
	
	/**
	 * Saves without a toast only when there are changes or no earlier save. If that save fails,
	 * mLastSavedPath keeps its previous value and the earlier file is shared.
	 */
	private void performShareClick() {
		if (mIsDirty || TextUtils.isEmpty(mLastSavedPath)) {
			performSaveClick(false);
		}
		
		if (!TextUtils.isEmpty(mLastSavedPath)) {
			Util.doShare(this, getString(R.string.share_image_from_newsace), "", "file://" + mLastSavedPath);
		} else {
			Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Takes the drawing view's bitmap and stamps the logo in the bottom-right corner. It then
	 * writes the result using the file name and quality from preferences, and records the path on
	 * success. For example, a 1000x800 bitmap with a 200x50 logo gives a 400x100 target at
	 * (590,690)-(990,790).
	 */
	private void performSaveClick(boolean showToast) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Bitmap bitmap = mSpenDrawView.getBitmap();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		
		// draw the logo at the bottom right corner
		Canvas c = new Canvas(bitmap);
		
		Bitmap logo = BitmapFactory.decodeResource(getResources(),
				NewsAce.isPro() ? R.drawable.newsace_logo_pro : R.drawable.newsace_logo);
		
		Rect src = new Rect(0, 0, logo.getWidth(), logo.getHeight());
		// The logo width is the bitmap width divided by 2.5, and its height keeps the logo's own
		// aspect ratio.
		int targetWidth = (int) (bitmap.getWidth() / LOGO_RATIO);
		int targetHeight = logo.getHeight() * targetWidth / logo.getWidth();
		Rect dst = new Rect(bitmapWidth - targetWidth - LOGO_PADDING, bitmapHeight - targetHeight - LOGO_PADDING,
				bitmapWidth - LOGO_PADDING, bitmapHeight - LOGO_PADDING);
		
		Paint p = new Paint();
		p.setAlpha(LOGO_TRANSPARENT);
		c.drawBitmap(logo, src, dst, p);
		
		String savedFilePath = null;
		
		String destinationFileName = null;
		if (bitmap != null) {
			destinationFileName = AtomMediaOptionMenuLayout.getDestFileName(prefs);
			int imageQuality = Preferences.getShareImageQuality();
			savedFilePath = Util.saveBitmapToShare(bitmap, destinationFileName, imageQuality);
		}
		
		if (!TextUtils.isEmpty(savedFilePath)) {
			AtomMediaOptionMenuLayout.saveLastSavedFile(prefs, destinationFileName);
			String message = getString(R.string.file_saved, destinationFileName + ".jpg");
			
			if (showToast) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			
			// Only a successful save clears the dirty flag and updates the path reused by share.
			mIsDirty = false;
			mLastSavedPath = savedFilePath;
		} else if (showToast) {
			Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
		}
	}
	
	private void performCancelClick() {
		finish();
	}
	
	private void updateUndoRedoEnableState() {
		// Reads the current state from the drawing view rather than from callback arguments, so
		// both buttons stay in step after any change.
		mUndoImageView.setEnabled(mSpenDrawView.isUndoable());
		mRedoImageView.setEnabled(mSpenDrawView.isRedoable());
	}
	
	/**
	 * Pen and eraser are mutually exclusive, so exactly one button shows as selected.
	 */
	private void updateMode(boolean isPenMode) {
		mPenImageView.setSelected(isPenMode);
		mEraserImageView.setSelected(!isPenMode);
	}
	
	@Override
	public void onClick(View v) {
		// Before the canvas is built, or when it could not be, only cancel works.
		if (mSpenDrawView == null && v.getId() != R.id.note_draw_image_cancel) {
			return;
		}
		switch (v.getId()) {
		case R.id.note_draw_image_pen:
			performPenClick();
			break;
			
		case R.id.note_draw_image_eraser:
			performEraserClick();
			break;
			
		case R.id.note_draw_image_undo:
			performUndoClick();
			break;
			
		case R.id.note_draw_image_redo:
			performRedoClick();
			break;
			
		case R.id.note_draw_image_cancel:
			performCancelClick();
			break;
			
		case R.id.note_draw_image_save:
			performSaveClick(true);
			break;
			
		case R.id.note_draw_image_share:
			performShareClick();
			break;

		default:
			break;
		}
	}

	@Override
	public void OnSPenUndoable(boolean isUndoable) {
		// Called on every change of the page, so a stroke drawn after a save marks it dirty.
		mIsDirty = true;
		// The flag argument is not used; the buttons are refreshed from the view.
		updateUndoRedoEnableState();
	}

	@Override
	public void OnSPenRedoable(boolean isRedoable) {
		updateUndoRedoEnableState();
	}
}
