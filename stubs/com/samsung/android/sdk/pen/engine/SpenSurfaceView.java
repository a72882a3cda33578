// Stand-in for the S Pen SDK drawing surface (com.samsung.android.sdk.pen.engine.SpenSurfaceView), which
// can't be had here. A View that draws its SpenPageDoc at page scale (page pixel = view pixel) and
// turns touches into edits of the page. Each tool type (the MotionEvent tool type: 1 finger, also for 0
// unknown; 2 pen) has an action: ACTION_STROKE (2) records a stroke in the pen's colour and width as an
// object on the page, action 3 erases the strokes it touches, any other action does nothing. By default
// the pen strokes and the finger does nothing. This stand-in has no colour-picker tool.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;

public class SpenSurfaceView extends View {
	public static final int TOOL_FINGER = 1;
	public static final int ACTION_STROKE = 2;
	private static final int TOOL_SPEN = 2;
	private static final int ACTION_GESTURE = 1;
	private static final int ACTION_ERASER = 3;

	private final SparseIntArray mToolActions = new SparseIntArray();
	private SpenPageDoc mPageDoc;
	private SpenSettingPenInfo mPenInfo = new SpenSettingPenInfo();
	private SpenSettingEraserInfo mEraserInfo = new SpenSettingEraserInfo();
	// the stroke being drawn; it goes on the page when the touch ends
	private Stroke mStroke;

	/** A pen stroke on the page. */
	private static final class Stroke extends SpenObjectBase {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path mPath = new Path();
		private final ArrayList<float[]> mPoints = new ArrayList<float[]>();

		Stroke(int color, float width) {
			mPaint.setColor(color);
			mPaint.setStrokeWidth(width);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
		}

		void add(float x, float y) {
			if (mPoints.isEmpty()) {
				mPath.moveTo(x, y);
			}
			mPath.lineTo(x, y);
			mPoints.add(new float[] { x, y });
		}

		/** True if a point of the stroke lies within radius (plus half the stroke width) of x,y. */
		boolean touches(float x, float y, float radius) {
			float r = radius + mPaint.getStrokeWidth() / 2;
			for (float[] p : mPoints) {
				if ((p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y) <= r * r) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	public SpenSurfaceView(Context context) {
		super(context);
		mToolActions.put(TOOL_FINGER, ACTION_GESTURE);
		mToolActions.put(TOOL_SPEN, ACTION_STROKE);
	}

	public void setPageDoc(SpenPageDoc pageDoc, boolean isUpdate) {
		mPageDoc = pageDoc;
		if (isUpdate) {
			invalidate();
		}
	}

	public void setToolTypeAction(int toolType, int action) {
		mToolActions.put(toolType, action);
	}

	public int getToolTypeAction(int toolType) {
		return mToolActions.get(toolType);
	}

	public void setPenSettingInfo(SpenSettingPenInfo info) {
		mPenInfo = info;
	}

	public void setEraserSettingInfo(SpenSettingEraserInfo info) {
		mEraserInfo = info;
	}

	/** The stand-in has no colour-picker tool, so the listener is never called. */
	public void setColorPickerListener(SpenColorPickerListener listener) {
	}

	public void update() {
		invalidate();
	}

	public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] infos) {
		invalidate();
	}

	public void updateRedo(SpenPageDoc.HistoryUpdateInfo[] infos) {
		invalidate();
	}

	/** A new bitmap of the page (background and objects), page-sized and mutable. */
	public Bitmap captureCurrentView(boolean includeBlankArea) {
		Bitmap bitmap = Bitmap.createBitmap(mPageDoc.getWidth(), mPageDoc.getHeight(), Bitmap.Config.ARGB_8888);
		drawPage(new Canvas(bitmap));
		return bitmap;
	}

	public void close() {
		mPageDoc = null;
		mStroke = null;
	}

	private void drawPage(Canvas canvas) {
		canvas.drawColor(mPageDoc.getBackgroundColor());
		for (SpenObjectBase object : mPageDoc.getObjectList()) {
			object.draw(canvas);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPageDoc != null) {
			drawPage(canvas);
		}
		if (mStroke != null) {
			mStroke.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPageDoc == null) {
			return false;
		}
		// a touch without tool information counts as a finger
		int tool = event.getToolType(0);
		int action = mToolActions.get(tool == MotionEvent.TOOL_TYPE_UNKNOWN ? TOOL_FINGER : tool);
		if (action == ACTION_STROKE) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mStroke = new Stroke(mPenInfo.color, mPenInfo.size);
				mStroke.add(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				if (mStroke != null) {
					for (int i = 0; i < event.getHistorySize(); i++) {
						mStroke.add(event.getHistoricalX(i), event.getHistoricalY(i));
					}
					mStroke.add(event.getX(), event.getY());
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						mPageDoc.appendObject(mStroke);
						mStroke = null;
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mStroke = null;
				break;
			}
			invalidate();
			return true;
		}
		if (action == ACTION_ERASER) {
			for (SpenObjectBase object : mPageDoc.getObjectList()) {
				if (object instanceof Stroke && ((Stroke) object).touches(event.getX(), event.getY(), mEraserInfo.size / 2)) {
					mPageDoc.removeObject(object);
				}
			}
			invalidate();
			return true;
		}
		return false;
	}
}
