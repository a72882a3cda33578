package com.alvoro.newsace.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows an article's saved note while it is read: one ImageView per note tile near the visible
 * part, placed at the tile's y offset less the article's scroll. It lies over the article and
 * takes no touches.
 */
public class NoteListRelativeLayout extends RelativeLayout {
	private HashMap<Integer, Bitmap> mTiles;
	private HashMap<Integer, ImageView> mImageViews = new HashMap<Integer, ImageView>();
	private int mScrollY = 0;

	public NoteListRelativeLayout(Context context) {
		super(context);
	}

	/**
	 * Takes the tiles to show; the views are rebuilt on the next updateImages.
	 */
	public void updateHashMap(HashMap<Integer, Bitmap> map) {
		mTiles = map;
		reset();
	}

	public void updateScroll(int scrollY) {
		mScrollY = scrollY;
		for (Map.Entry<Integer, ImageView> e : mImageViews.entrySet()) {
			e.getValue().setTranslationY(e.getKey() - mScrollY);
		}
	}

	/**
	 * Adds views for the tiles within a screen of the visible part and drops the others; force
	 * rebuilds all of them.
	 */
	public void updateImages(boolean force) {
		if (force) {
			reset();
		}
		if (mTiles == null) {
			return;
		}
		int height = getHeight() > 0 ? getHeight() : Util.getScreenHeight();
		int top = mScrollY - height;
		int bottom = mScrollY + height * 2;
		Iterator<Map.Entry<Integer, ImageView>> it = mImageViews.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, ImageView> e = it.next();
			Bitmap b = mTiles.get(e.getKey());
			if (b == null || e.getKey() + b.getHeight() < top || e.getKey() > bottom) {
				removeView(e.getValue());
				it.remove();
			}
		}
		for (Map.Entry<Integer, Bitmap> e : mTiles.entrySet()) {
			int y = e.getKey();
			Bitmap b = e.getValue();
			if (y + b.getHeight() < top || y > bottom || mImageViews.containsKey(y)) {
				continue;
			}
			ImageView iv = new ImageView(getContext());
			iv.setImageBitmap(b);
			iv.setScaleType(ImageView.ScaleType.MATRIX);
			addView(iv, new LayoutParams(b.getWidth(), b.getHeight()));
			iv.setTranslationY(y - mScrollY);
			mImageViews.put(y, iv);
		}
	}

	/**
	 * Shows or hides the note; refresh rebuilds the views from the tiles.
	 */
	public void setVisibility(boolean visible, boolean refresh) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			updateImages(refresh);
		}
	}

	/**
	 * Drops the tile views.
	 */
	public void reset() {
		removeAllViews();
		mImageViews.clear();
	}
}
