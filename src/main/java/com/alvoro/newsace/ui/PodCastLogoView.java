package com.alvoro.newsace.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.trans.DbMgr;

/**
 * ImageView that sets its height to keep the logo's aspect ratio at the width it is given.
 */
public class PodCastLogoView extends ImageView
{
	private Drawable mLogoDrawable = null;
	public int mWidth = 0;
	public int mHeight = 0;
	private int mAdjW = 0;
	private int mAdjH = 0;
	
	public PodCastLogoView(Context context)
	{
		super(context);
	}
	
	public PodCastLogoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    public PodCastLogoView(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle); 
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);

    	// Skips until setFeed has supplied the logo size, which avoids dividing by a zero width.
    	if (isInEditMode() || mWidth == 0 || mHeight == 0)
    		return;
    	
    	mAdjW = w;
    	// Integer scaling: a 200x100 logo at a width of 600 gives a height of 300.
    	mAdjH = (mHeight*w)/mWidth;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);

    	if (isInEditMode())
    		return;
    	
    	int nHeight = this.getHeight();
    	// Changes the layout height and asks for a new layout only when the height differs, so
    	// drawing settles once the heights match. Until the logo's height is known the height
    	// is left as it is.
    	if (mAdjH != 0 && nHeight != mAdjH) {
    		this.getLayoutParams().height = mAdjH;
    		requestLayout();
    	}
    }
    
    public void setFeed(String strFeedId)
    {
    	DbMgr dbmgr = DbMgr.getInstance();
    	Bitmap bm_logo = LogoLoader.getLogoBitmap(dbmgr.getLogoRes(strFeedId));

    	// With no stored logo for this feed, the default podcast image is used and its size sets
    	// the ratio.
    	if (bm_logo == null) {
    		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.podcast_default);
    		bm_logo = bd.getBitmap();
    	}
    	mWidth = bm_logo.getWidth();
    	mHeight = bm_logo.getHeight();
    	// A view that already has its width gets the logo's height now; otherwise onSizeChanged sets it.
    	mAdjH = (mHeight*getWidth())/mWidth;

    	mLogoDrawable = new BitmapDrawable(bm_logo);
    	
    	// The logo is drawn as the background, not as the image content.
    	setBackgroundDrawable(mLogoDrawable);
    }
}
