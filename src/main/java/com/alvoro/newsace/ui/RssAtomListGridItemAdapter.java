/*
 * CursorAdapter that binds rows of an atom cursor with Id, Title and PlainContent columns to
 * fixed-size grid cells. Each cell shows a text snippet, one of the atom's images and a selected
 * or normal background. Each cell stores an RssAtomListMedia in its tag and its image Uri in the
 * image view's tag. A rebind for the same atom therefore reuses the media list and reloads the
 * bitmap only when the chosen Uri changes. Selection is matched by atom id string, and hover
 * events are forwarded to the context, which must be an RSSAtomWebActivity.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.trans.DbMgr;

public class RssAtomListGridItemAdapter extends CursorAdapter {
    /**
     * Titles or contents longer than this many characters are cut to their first 40 characters.
     */
    public final static int MAX_TEXT_LENGTH = 40;

    /**
     * These view fields hold the cell most recently bound or updated; bindView and
     * updateBackground overwrite them on every call.
     */
    private ImageView mImageView;
    private TextView mTextView;
    private TextView mDummyView;
    private ImageView mSelectedImageView;
    private final LayoutInflater mFactory;
    private Context mContext;
    /**
     * Column indexes are read once from the first cursor and are -1 for a missing column, so any
     * cursor later passed to changeCursor must have the same columns.
     */
    private int mAtomIdIndex;
    private int mTitleIndex;
    private int mMessageIndex;
    /**
     * Compared with each row's Id in bindView; a null or empty value leaves every cell unselected.
     */
    private String mSelectedAtomId;
    private int mWidth;
    private int mHeight;
    
    private String mText;

    public RssAtomListGridItemAdapter(Context context, Cursor c, int width, int height) {
        super(context, c, false);
        mContext = context;
        
        mWidth = width;
        mHeight = height;
        
        mAtomIdIndex = c.getColumnIndex("Id");
        mTitleIndex = c.getColumnIndex("Title");
        mMessageIndex = c.getColumnIndex("PlainContent");
        mFactory = LayoutInflater.from(context);
    }
    
    public void setSelectedAtomId(String id) {
        mSelectedAtomId = id;
    }
    
    public String getSelectedAtomId() {
        return mSelectedAtomId;
    }
    
    @Override
    public Object getItem(int index) {
        // Returns null for every position, so callers cannot get row data through getItem.
        return null;
    }

    @Override
    public long getItemId(int index) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        boolean isSelected = false;
        mImageView = (ImageView) view.findViewById(R.id.atom_list_item_image);
        mTextView = (TextView) view.findViewById(R.id.atom_list_item_text);
        mDummyView = (TextView) view.findViewById(R.id.atom_list_dummy_text);
        mSelectedImageView = (ImageView) view.findViewById(R.id.atom_list_item_selected_imageview);
        
        mText = cursor.getString(mTitleIndex);
        if (TextUtils.isEmpty(mText)) {
            // An empty or null title falls back to the plain content.
            mText = cursor.getString(mMessageIndex);
        }

        // For example, a 55-character title shows its first 40 characters; a null or empty text is
        // set unchanged.
        if (!TextUtils.isEmpty(mText) && mText.length() > MAX_TEXT_LENGTH) {
            mTextView.setText(mText.subSequence(0, MAX_TEXT_LENGTH));
        } else {
            mTextView.setText(mText);
        }
        String atomId = cursor.getString(mAtomIdIndex);
        DbMgr.getInstance().isAtomRead(atomId);
        RssAtomListMedia mediaList = (RssAtomListMedia) view.getTag();
        // A recycled cell that last showed another atom gets a fresh media list read from DbMgr;
        // the same atom keeps its list and its position in it.
        if (mediaList == null || !TextUtils.equals(mediaList.getAtomId(), atomId)) {
            mediaList = new RssAtomListMedia(atomId);
        }
        
        if (mediaList.size() > 0) {

            // has image set, hide the dummy view
            mDummyView.setVisibility(View.GONE);

            // getMedia advances round-robin, so with three images, successive binds of the same
            // cell show images 0, 1, 2 and then 0 again.
            String path = mediaList.getMedia().getLocalPath();
            mImageView.setVisibility(View.VISIBLE);
            try {
                Uri newUri = Uri.parse(path);
                Uri prevUri = (Uri) mImageView.getTag();
                
                // if uri is the same, do not change it
                if (prevUri == null || !prevUri.equals(newUri)) {
                    // The old bitmap is recycled before the new Uri is set, so the view never
                    // draws a recycled bitmap.
                    releaseBitmap(mImageView);
                    mImageView.setTag(newUri);
                    mImageView.setImageURI(newUri);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // the recycled bitmap is not drawn again and the next bind tries the image again
                mImageView.setTag(null);
                mImageView.setImageResource(0);
            }
        } else {
            // no image, clear the image view
            releaseBitmap(mImageView);
            // The tag is cleared so the next image always counts as new and is loaded.
            mImageView.setTag(null);
            mImageView.setImageResource(0);
            mImageView.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(mSelectedAtomId) && mSelectedAtomId.equals(atomId)) {
            isSelected = true;
        }

        // Saved so the next bind of this cell can reuse the list for the same atom.
        view.setTag(mediaList);
        
        mTextView.setTextSize(RSSSizeUtil.getInstance().getAtomAuthorTextSize());
        
        // The selection is shown through the background of the separate selected image view, not
        // the cell itself.
        mSelectedImageView.setBackgroundResource(isSelected ? R.drawable.atomweb_item_bg_selected: R.drawable.atomweb_item_bg_normal);
    }

    /**
     * Recycles the bitmap behind the view's current drawable if it is a BitmapDrawable; callers
     * must give the view a new image or clear it right after, as bindView does.
     */
    private void releaseBitmap(View imageView) {
        Drawable drawable = null;
        
        if (imageView instanceof ImageView) {
            drawable = ((ImageView)imageView).getDrawable();
        } else if (imageView instanceof ImageButton) {
            drawable = ((ImageButton)imageView).getDrawable();
        }
        
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating with the parent but without attaching it gives the view layout params, which
        // are then forced to the width and height in pixels given to the constructor.
        View v = mFactory.inflate(R.layout.atom_list_grid_item_layout, parent, false);
        
        v.getLayoutParams().height = mHeight;
        v.getLayoutParams().width = mWidth;
        
        // The hover listener is added only where hover is supported; it consumes every hover event
        // and needs the context to be an RSSAtomWebActivity.
        if (Util.isHoverFunctionSupported()) {
            v.setOnHoverListener(new View.OnHoverListener() {
                
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                        ((RSSAtomWebActivity)mContext).onHoverEntered(v);
                    } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                        ((RSSAtomWebActivity)mContext).onHoverExited(v);
                    }
                    return true;
                }
            });
        }
        return v;
    }
    
    /**
     * Lets a caller switch a cell's selected look without rebinding it; it does not change
     * mSelectedAtomId.
     */
    public void updateBackground(View view, boolean isSelected) {
        mTextView = (TextView) view.findViewById(R.id.atom_list_item_text);
        mSelectedImageView = (ImageView) view.findViewById(R.id.atom_list_item_selected_imageview);
        mSelectedImageView.setBackgroundResource(isSelected ? R.drawable.atomweb_item_bg_selected: R.drawable.atomweb_item_bg_normal);
    }
}
