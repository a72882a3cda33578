/*
 * Turns rows of an atom cursor (id, title, microsecond timestamp, plain content) into list item
 * views. newView inflates the row layout and makes its media box a square of the size given to the
 * constructor. bindView fills in the text (title, or content when the title is empty, cut to 100
 * chars), a date, an optional image and a background that marks the selected atom. Each row view's
 * tag holds an RssAtomListMedia for its atom id, and the image view's tag holds the Uri it shows,
 * so a rebound row decodes its image again only when the Uri changes.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.trans.DbMgr;

public class RssAtomListViewItemAdapter extends CursorAdapter {
	private final LayoutInflater mFactory;
	private Context mContext;
	private ImageView mImageView;
	private TextView mTextView;
	private TextView mDateView;
	private int mAtomIdIndex;
	private int mTitleIndex;
	private int mDateIndex;
	private int mMessageIndex;
	private String mText;
	private int mSize;
	private String mSelectedAtomId;
	public static final int MAX_TEXT_LENGTH = 100;

	/**
	 * Column indexes are read once from this first cursor, so any cursor swapped in later through
	 * changeCursor must have the same column layout; getColumnIndex gives -1 for a column that is
	 * absent.
	 */
	public RssAtomListViewItemAdapter(Context context, Cursor c, int size) {
		super(context, c, false);
		mContext = context;
		mSize = size;
		mAtomIdIndex = c.getColumnIndex("Id");
		mTitleIndex = c.getColumnIndex("Title");
		mDateIndex = c.getColumnIndex("TimeStampUsec");
		mMessageIndex = c.getColumnIndex("PlainContent");
		mFactory = LayoutInflater.from(context);
	}

	/**
	 * Only stored here; bindView reads it on the next bind, so rows already on screen keep their
	 * old background until they are rebound or updateBackground is called.
	 */
	public void setSelectedAtomId(String id){
		mSelectedAtomId = id;
	}
	
	public String getSelectedAtomId(){
		return mSelectedAtomId;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void changeCursor(Cursor c) {
		super.changeCursor(c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		mImageView = (ImageView) view.findViewById(R.id.atom_list_item_image);
		mTextView = (TextView) view.findViewById(R.id.atom_list_item_text);
		mDateView = (TextView) view.findViewById(R.id.atom_list_item_date);
		
       
        String atomId = cursor.getString(mAtomIdIndex);
        DbMgr.getInstance().isAtomRead(atomId);
       
        RssAtomListMedia atomMedia = (RssAtomListMedia) view.getTag();
        // The tag object is reused only when it belongs to this same atom; a recycled row view
        // still carrying another atom's media gets a fresh object.
        if ((atomMedia == null) || !TextUtils.equals(atomMedia.getAtomId(), atomId)){
           atomMedia = new RssAtomListMedia(atomId);
        }
        
		mText = cursor.getString(mTitleIndex);		
		if (TextUtils.isEmpty(mText)) {
			mText = cursor.getString(mMessageIndex);
		}
		// time stamp is stored in microseconds
		long time = cursor.getLong(mDateIndex) / 1000;
		String date = Util.getDateTimeString(time);

		mTextView.setTextSize(RSSSizeUtil.getInstance().getAtomAuthorTextSize());
		// Longer text is cut to its first 100 chars with nothing appended, e.g. a 250-char title
		// shows chars 0 to 99.
		if (TextUtils.isEmpty(mText)|| mText.length() <= MAX_TEXT_LENGTH){
			mTextView.setText(mText);
		} else {
			CharSequence sb = mText.subSequence(0, MAX_TEXT_LENGTH);
			mTextView.setText(sb);
		}
		
		// The date is 80% of the text size, truncated to an int: 15 gives 12.0, so 12, and 17
		// gives 13.6, so 13.
		mDateView.setTextSize((int)(0.8*RSSSizeUtil.getInstance().getAtomAuthorTextSize()));
		mDateView.setText(date);
		if (atomMedia.size() > 0) {
			String atomPath = atomMedia.getMedia().getLocalPath();

            mImageView.setVisibility(View.VISIBLE);
            try{
				Uri newUri = Uri.parse(atomPath);
				Uri uri = (Uri) mImageView.getTag();
				// A rebind with the same Uri keeps the image already shown; otherwise the old
				// bitmap is recycled and the tag updated before the new image is set.
				if ((uri==null)||(!uri.equals(newUri))){
					releaseBitmap(mImageView);
					mImageView.setTag(newUri);
					mImageView.setImageURI(newUri);
				}
            } catch (OutOfMemoryError error ){
            	// Decoding a large image can exhaust memory; the error is logged, the recycled
            	// bitmap is not drawn again, the next bind tries the image again and binding
            	// continues.
            	error.printStackTrace();
            	mImageView.setTag(null);
            	mImageView.setImageResource(0);
            } 
			

		} else {
			// With no media, any bitmap left from the view's previous row is recycled and the Uri
			// tag cleared, so a later bind that has media loads its image again.
			releaseBitmap(mImageView);
			mImageView.setTag(null);
			mImageView.setImageResource(0);
            mImageView.setVisibility(View.VISIBLE);
            
		}
				
		boolean selected = false;
		if (!TextUtils.isEmpty(mSelectedAtomId) && mSelectedAtomId.equals(atomId)){
			selected = true;
		}
		view.setTag(atomMedia);
		view.setBackgroundResource(selected ? R.drawable.atomweb_item_bg_selected
                : R.color.white);
	}
		

    /**
     * Only a BitmapDrawable's bitmap is recycled; any other drawable, or no drawable, is left
     * alone, and the view must get a new image before it is drawn again.
     */
    private void releaseBitmap(View view){
    	Drawable d = null;
    	if (view instanceof ImageView){
    		d = ((ImageView)view).getDrawable();
    	} else if (view instanceof ImageButton){
    		d = ((ImageButton)view).getDrawable();
    	}
         
    	if (d instanceof BitmapDrawable){
    		BitmapDrawable drawable = (BitmapDrawable)d;
    		Bitmap bitmap = drawable.getBitmap();
    		if (bitmap != null){
    			bitmap.recycle();
    		}
    	}
        
    }

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The parent is passed so layout params are created, but the view is not attached; the
		// media container's params are then set to mSize by mSize.
		View view = mFactory.inflate(R.layout.atom_list_view_item_layout, parent,
				false);
		final View media = view.findViewById(R.id.atom_list_item_media_container);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) media.getLayoutParams();
		params.width = mSize;
		params.height = mSize;
		return view;
	}

	/**
	 * Applies the same two backgrounds bindView uses, so a selection change can show on a visible
	 * row without rebinding it.
	 */
	public void updateBackground(View view, boolean selected) {
		view
				.setBackgroundResource(selected ? R.drawable.atomweb_item_bg_selected
						: R.color.white);
	}
}
