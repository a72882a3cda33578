package com.alvoro.newsace.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoro.newsace.NewsAce;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The note layer over an article. One instance is shared by the article pages; the page that
 * shows it loads the article's note into it and saves it back when it gives it up.
 *
 * The note is kept as tiles: bitmaps as wide as this view and TILE_HEIGHT high, keyed by their
 * y offset in the article's scrolled content. In draw mode (mode 0) strokes of the pen or the
 * finger (finger only when the note preference allows it) are drawn with the current pen style or
 * the eraser. Tiles are saved as PNG files named "<atom>_<y>.png" in NewsAce.NOTE_IMAGE_DIR; tiles
 * with no ink are not saved.
 */
public class NoteDrawView extends View {
	private static final String TAG = "NoteDrawView";

	public static final int MODE_DRAW = 0;
	public static final int MODE_VIEW = 1;
	public static final int CANVAS_MODE_PEN = 10;
	public static final int CANVAS_MODE_ERASER = 11;
	public static final int SETTING_VIEW_PEN = 1;
	public static final int SETTING_VIEW_ERASER = 2;
	public static final int TILE_HEIGHT = 512;
	private static final int ERASER_WIDTH = 40;
	/** pen styles offered in the pen settings, as the tool bar icons know them */
	private static final int[] PEN_STYLES = {0, 1, 2, 6, 7};

	/**
	 * The chosen pen: its style number picks the tool bar icon.
	 */
	public static class SettingStrokeInfo {
		private int mStrokeStyle;

		public SettingStrokeInfo(int style) {
			mStrokeStyle = style;
		}

		public int getStrokeStyle() {
			return mStrokeStyle;
		}
	}

	private static class Stroke {
		Path path = new Path();
		Paint paint;
		RectF bounds = new RectF();
	}

	private HashMap<Integer, Bitmap> mTiles = new HashMap<Integer, Bitmap>();
	/** copies of the tiles as they were before the first stroke of the undo history; taken with that stroke */
	private HashMap<Integer, Bitmap> mBaseTiles = null;
	private ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
	private Stroke mCurrentStroke;
	private int mMode = MODE_VIEW;
	private int mCanvasMode = CANVAS_MODE_PEN;
	private SettingStrokeInfo mStrokeInfo = new SettingStrokeInfo(PEN_STYLES[0]);
	private int mOffsetY = 0;
	private boolean mCanvasDirty = false;
	private boolean mNeedSave = false;
	private ViewGroup mSettingContainer;
	private View mPenSettingView;
	private View mEraserSettingView;
	private Paint mTilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public NoteDrawView(Context context) {
		super(context);
	}

	/**
	 * Builds the pen and eraser setting panels, hidden, in the given container. The first map
	 * gives the string ids of the panel texts under their "R.string.name" keys.
	 */
	public void createSettingView(ViewGroup parent, HashMap<String, Integer> resMap, HashMap<String, String> strMap) {
		mSettingContainer = parent;
		Context ctx = getContext();

		LinearLayout pen = newPanel(ctx, getText(resMap, strMap, "R.string.pen_settings"));
		LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (final int style : PEN_STYLES) {
			Button b = new Button(ctx);
			b.setText(String.valueOf(style + 1));
			b.setTextColor(Color.WHITE);
			b.setBackgroundColor(getPenColor(style));
			b.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setPenStyle(style);
					showSettingView(SETTING_VIEW_PEN, false);
				}
			});
			row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		pen.addView(row);
		addCloseButton(pen, resMap, strMap, SETTING_VIEW_PEN);
		mPenSettingView = pen;

		LinearLayout eraser = newPanel(ctx, getText(resMap, strMap, "R.string.eraser_settings"));
		Button clear = new Button(ctx);
		clear.setText(getText(resMap, strMap, "R.string.clear_all"));
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAll();
				showSettingView(SETTING_VIEW_ERASER, false);
			}
		});
		eraser.addView(clear);
		addCloseButton(eraser, resMap, strMap, SETTING_VIEW_ERASER);
		mEraserSettingView = eraser;

		for (View panel : new View[] {mPenSettingView, mEraserSettingView}) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.bottomMargin = Util.getPxFromDp(60);
			panel.setVisibility(View.GONE);
			parent.addView(panel, lp);
		}
	}

	private String getText(HashMap<String, Integer> resMap, HashMap<String, String> strMap, String key) {
		if (strMap != null && strMap.containsKey(key)) {
			return strMap.get(key);
		}
		return (resMap != null && resMap.containsKey(key)) ? getContext().getString(resMap.get(key)) : "";
	}

	private LinearLayout newPanel(Context ctx, String title) {
		LinearLayout panel = new LinearLayout(ctx);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xE0303030);
		int pad = Util.getPxFromDp(8);
		panel.setPadding(pad, pad, pad, pad);
		panel.setClickable(true);
		TextView tv = new TextView(ctx);
		tv.setText(title);
		tv.setTextColor(Color.WHITE);
		panel.addView(tv);
		return panel;
	}

	private void addCloseButton(LinearLayout panel, HashMap<String, Integer> resMap, HashMap<String, String> strMap, final int which) {
		Button close = new Button(getContext());
		close.setText(getText(resMap, strMap, "R.string.settingview_close_btn_desc"));
		close.setGravity(Gravity.CENTER);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingView(which, false);
			}
		});
		panel.addView(close);
	}

	/**
	 * Opens (show) or closes the pen (1) or eraser (2) panel. Opening one closes the other.
	 */
	public void showSettingView(int which, boolean show) {
		View panel = which == SETTING_VIEW_PEN ? mPenSettingView : mEraserSettingView;
		View other = which == SETTING_VIEW_PEN ? mEraserSettingView : mPenSettingView;
		if (show && other != null) {
			other.setVisibility(View.GONE);
		}
		if (panel != null) {
			panel.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				panel.bringToFront();
			}
		}
	}

	private boolean isSettingViewShown(View panel) {
		return panel != null && panel.getVisibility() == View.VISIBLE;
	}

	public void closeSCanvasView() {
		showSettingView(SETTING_VIEW_PEN, false);
		showSettingView(SETTING_VIEW_ERASER, false);
		if (mSettingContainer != null) {
			mSettingContainer.removeView(mPenSettingView);
			mSettingContainer.removeView(mEraserSettingView);
			mSettingContainer = null;
		}
		resetBitmaps();
	}

	/**
	 * Tile files of an atom: "<name>_<y>.png", name being the atom's file-safe short name.
	 */
	private static String getFilePrefix(String atomId) {
		String name = Util.getAtomNameOnly(atomId);
		return TextUtils.isEmpty(name) ? null : name + Util.NOTE_TILE_SEPARATOR;
	}

	private static File[] listTileFiles(String prefix) {
		File[] files = Util.getSCanvasBitmapFileList(prefix.substring(0, prefix.length() - Util.NOTE_TILE_SEPARATOR.length()));
		ArrayList<File> list = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				String n = f.getName();
				if (n.substring(prefix.length(), n.length() - 4).matches("\\d+")) {
					list.add(f);
				}
			}
		}
		return list.toArray(new File[list.size()]);
	}

	/**
	 * Replaces the tiles with the atom's saved note.
	 */
	public void loadSCvansBitmap(String atomId) {
		resetBitmaps();
		String prefix = getFilePrefix(atomId);
		if (prefix == null) {
			return;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inMutable = true;	// the tiles are drawn on
		for (File f : listTileFiles(prefix)) {
			String n = f.getName();
			int y = Integer.parseInt(n.substring(prefix.length(), n.length() - 4));
			Bitmap tile = BitmapFactory.decodeFile(f.getPath(), opts);
			if (tile != null) {
				mTiles.put(y, tile);
			}
		}
		startHistory();
		invalidate();
	}

	/**
	 * Writes the note of the atom when it changed: old files go, tiles with ink are written.
	 */
	public void saveSCanvasBitmap(String atomId) {
		if (!mNeedSave) {
			return;
		}
		String prefix = getFilePrefix(atomId);
		if (prefix == null) {
			return;
		}
		for (File f : listTileFiles(prefix)) {
			f.delete();
		}
		removeEmptyTiles();
		if (!mTiles.isEmpty()) {
			File dir = new File(NewsAce.NOTE_IMAGE_DIR);
			dir.mkdirs();
			for (Map.Entry<Integer, Bitmap> e : mTiles.entrySet()) {
				File f = new File(dir, prefix + e.getKey() + ".png");
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(f);
					e.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (IOException ex) {
					Log.e(TAG, "cannot save note tile " + f, ex);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException ex) {
						}
					}
				}
			}
		}
		mNeedSave = false;
	}

	private void removeEmptyTiles() {
		Iterator<Map.Entry<Integer, Bitmap>> it = mTiles.entrySet().iterator();
		while (it.hasNext()) {
			if (isEmpty(it.next().getValue())) {
				it.remove();
			}
		}
	}

	private static boolean isEmpty(Bitmap b) {
		int w = b.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < b.getHeight(); y++) {
			b.getPixels(row, 0, w, 0, y, w, 1);
			for (int p : row) {
				if (Color.alpha(p) != 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Drops all tiles and the drawing history.
	 */
	public void resetBitmaps() {
		mTiles = new HashMap<Integer, Bitmap>();
		mBaseTiles = null;
		mStrokes.clear();
		mCurrentStroke = null;
		mCanvasDirty = false;
		mNeedSave = false;
		invalidate();
	}

	/**
	 * Back to the pen with the chosen style.
	 */
	public void initPen() {
		mCanvasMode = CANVAS_MODE_PEN;
		showSettingView(SETTING_VIEW_PEN, false);
		showSettingView(SETTING_VIEW_ERASER, false);
	}

	/**
	 * Forgets the undo history; the tiles stay.
	 */
	public void deinitCachedBitmaps() {
		mBaseTiles = null;
		mStrokes.clear();
	}

	/**
	 * Wipes the live drawing: the stroke in progress and the undo history. What was drawn stays
	 * in the tiles.
	 */
	public void clearSCanvasView() {
		mCurrentStroke = null;
		mCanvasDirty = false;
		startHistory();
		invalidate();
	}

	private void startHistory() {
		mStrokes.clear();
		mBaseTiles = null;	// taken when the first stroke comes
		notifyUndoState();
	}

	private static HashMap<Integer, Bitmap> copyTiles(HashMap<Integer, Bitmap> tiles) {
		HashMap<Integer, Bitmap> copy = new HashMap<Integer, Bitmap>();
		for (Map.Entry<Integer, Bitmap> e : tiles.entrySet()) {
			copy.put(e.getKey(), e.getValue().copy(Bitmap.Config.ARGB_8888, true));
		}
		return copy;
	}

	public HashMap<Integer, Bitmap> getHashMap() {
		return mTiles;
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int mode) {
		mMode = mode;
		if (mode != MODE_DRAW) {
			mCurrentStroke = null;
		}
	}

	public void redrawNoteView(int scrollY) {
		mOffsetY = scrollY;
		invalidate();
	}

	public void updateOffset(int scrollY) {
		if (mOffsetY != scrollY) {
			mOffsetY = scrollY;
			invalidate();
		}
	}

	public boolean isSCanvasDirty() {
		return mCanvasDirty;
	}

	/**
	 * Something was drawn since the note was loaded or saved, and the note has ink.
	 */
	public boolean hasNoteToSave() {
		if (!mNeedSave) {
			return false;
		}
		for (Bitmap b : mTiles.values()) {
			if (!isEmpty(b)) {
				return true;
			}
		}
		return false;
	}

	public void hideNoteView() {
		setVisibility(View.GONE);
	}

	/**
	 * Removes the last stroke. Returns whether more can be undone.
	 */
	public boolean undoProc() {
		if (!mStrokes.isEmpty()) {
			mStrokes.remove(mStrokes.size() - 1);
			mTiles = copyTiles(mBaseTiles);
			for (Stroke s : mStrokes) {
				drawToTiles(s);
			}
			mCanvasDirty = true;
			mNeedSave = true;
			invalidate();
		}
		return !mStrokes.isEmpty();
	}

	/**
	 * Selects the eraser, or opens/closes its settings when it is already selected.
	 */
	public void eraseProc() {
		if (mCanvasMode == CANVAS_MODE_ERASER) {
			showSettingView(SETTING_VIEW_ERASER, !isSettingViewShown(mEraserSettingView));
		} else {
			mCanvasMode = CANVAS_MODE_ERASER;
			showSettingView(SETTING_VIEW_PEN, false);
		}
	}

	/**
	 * Selects the pen, or opens/closes its settings when it is already selected.
	 */
	public void penProc() {
		if (mCanvasMode == CANVAS_MODE_PEN) {
			showSettingView(SETTING_VIEW_PEN, !isSettingViewShown(mPenSettingView));
		} else {
			mCanvasMode = CANVAS_MODE_PEN;
			showSettingView(SETTING_VIEW_ERASER, false);
		}
	}

	public int getNoteCanvasMode() {
		return mCanvasMode;
	}

	public SettingStrokeInfo getSettingStrokeInfo() {
		return mStrokeInfo;
	}

	private void setPenStyle(int style) {
		mStrokeInfo = new SettingStrokeInfo(style);
		mCanvasMode = CANVAS_MODE_PEN;
		if (getContext() instanceof RSSAtomWebActivity) {
			((RSSAtomWebActivity) getContext()).notePenTypeChanged(style);
		}
	}

	private static int getPenColor(int style) {
		switch (style) {
		case 1:
			return 0xFFC02020;
		case 2:
			return 0x802050C0;
		case 6:
			return 0xFF20A020;
		case 7:
			return 0x60E08000;
		default:
			return 0xFF000000;
		}
	}

	private static float getPenWidth(int style) {
		switch (style) {
		case 1:
			return 5;
		case 2:
			return 12;
		case 6:
			return 4;
		case 7:
			return 24;
		default:
			return 3;
		}
	}

	private Paint newStrokePaint() {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		if (mCanvasMode == CANVAS_MODE_ERASER) {
			p.setColor(Color.BLACK);
			p.setStrokeWidth(ERASER_WIDTH);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			int style = mStrokeInfo.getStrokeStyle();
			p.setColor(getPenColor(style));
			p.setStrokeWidth(getPenWidth(style));
		}
		return p;
	}

	private boolean acceptsTouch(MotionEvent ev) {
		int noteMode = Preferences.getNoteMode();
		if (noteMode == Preferences.DISABLE_NOTE_MODE) {
			return false;
		}
		int tool = ev.getToolType(0);
		return noteMode == Preferences.NOTE_MODE_USE_FINGER
				|| tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMode != MODE_DRAW || getWidth() == 0) {
			return false;
		}
		float x = ev.getX();
		float y = ev.getY() + mOffsetY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!acceptsTouch(ev)) {
				return false;
			}
			showSettingView(SETTING_VIEW_PEN, false);
			showSettingView(SETTING_VIEW_ERASER, false);
			mCurrentStroke = new Stroke();
			mCurrentStroke.paint = newStrokePaint();
			mCurrentStroke.path.moveTo(x, y);
			mCurrentStroke.path.lineTo(x + 0.1f, y);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mCurrentStroke != null) {
				for (int i = 0; i < ev.getHistorySize(); i++) {
					mCurrentStroke.path.lineTo(ev.getHistoricalX(i), ev.getHistoricalY(i) + mOffsetY);
				}
				mCurrentStroke.path.lineTo(x, y);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mCurrentStroke != null) {
				mCurrentStroke.path.lineTo(x, y);
				commitStroke(mCurrentStroke);
				mCurrentStroke = null;
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mCurrentStroke = null;
			invalidate();
			return true;
		}
		return true;
	}

	private void commitStroke(Stroke s) {
		s.path.computeBounds(s.bounds, true);
		float half = s.paint.getStrokeWidth() / 2 + 1;
		s.bounds.inset(-half, -half);
		if (mStrokes.isEmpty()) {
			mBaseTiles = copyTiles(mTiles);
		}
		mStrokes.add(s);
		drawToTiles(s);
		mCanvasDirty = true;
		mNeedSave = true;
		invalidate();
		notifyUndoState();
	}

	/**
	 * Draws the stroke into every tile its bounds touch, creating the tiles it needs.
	 */
	private void drawToTiles(Stroke s) {
		int width = getWidth() > 0 ? getWidth() : Util.getScreenWidth();
		int top = Math.max(0, (int) Math.floor(s.bounds.top / TILE_HEIGHT));
		int bottom = Math.max(0, (int) Math.floor(s.bounds.bottom / TILE_HEIGHT));
		for (int i = top; i <= bottom; i++) {
			int key = i * TILE_HEIGHT;
			Bitmap tile = mTiles.get(key);
			if (tile == null) {
				if (s.paint.getXfermode() != null) {
					continue;	// nothing to erase there
				}
				tile = Bitmap.createBitmap(Math.max(1, width), TILE_HEIGHT, Bitmap.Config.ARGB_8888);
				mTiles.put(key, tile);
			}
			Canvas c = new Canvas(tile);
			c.translate(0, -key);
			c.drawPath(s.path, s.paint);
		}
	}

	private void clearAll() {
		if (!mTiles.isEmpty()) {
			mTiles = new HashMap<Integer, Bitmap>();
			mStrokes.clear();
			mBaseTiles = null;
			mCanvasDirty = true;
			mNeedSave = true;
			notifyUndoState();
			invalidate();
		}
	}

	private void notifyUndoState() {
		if (getContext() instanceof RSSAtomWebActivity && ((RSSAtomWebActivity) getContext()).getCurrentAtomView() != null) {
			((RSSAtomWebActivity) getContext()).updateNoteToolUndoState(!mStrokes.isEmpty());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.translate(0, -mOffsetY);
		for (Map.Entry<Integer, Bitmap> e : mTiles.entrySet()) {
			int key = e.getKey();
			if (key + TILE_HEIGHT >= mOffsetY && key <= mOffsetY + getHeight()) {
				canvas.drawBitmap(e.getValue(), 0, key, mTilePaint);
			}
		}
		if (mCurrentStroke != null && mCurrentStroke.paint.getXfermode() == null) {
			canvas.drawPath(mCurrentStroke.path, mCurrentStroke.paint);
		}
		canvas.restore();
	}
}
