/*
 * A drop-target view inside a DragArea that turns a dragged feed into a listener call. While a
 * drag hovers over it, its background switches to an overlay drawable, and it switches back on
 * exit or drop. On a drop it reads the feed id, and for deletes the item index and type, from the
 * event bundle and picks a callback from the zone type. setType chooses both drawables and should
 * run before any drag arrives, since the drawable fields stay 0 until then. The two setDragArea
 * methods register through different DragArea calls and differ only in handling the folder type.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.alvoro.newsace.R;
import com.alvoro.newsace.dragarea.DragArea;
import com.alvoro.newsace.dragarea.DragEvent;

/**
 * Drop zone views to delete feeds and copy feeds.
 */
public class FeedCopyDropZone extends View {


    /**
     * These type values decide both the drawables chosen in setType and which listener callback a
     * drop triggers.
     */
    public static final int TYPE_RECOMMEND_FEED = 0;
    public static final int TYPE_USER_FEED = 1;
    public static final int TYPE_USER_FOLDER = 2;
    /**
     * The default type is the recommend type, but the drawables are only assigned in setType, so a
     * zone that never gets setType has both drawables at 0.
     */
    private int mType = TYPE_RECOMMEND_FEED;
    private int mNormalDrawable;
    private int mOverlapDrawable;

    private OnFeedCopyDropListener mOnFeedCopyDropListener = null;


    public FeedCopyDropZone(Context context) {
        super(context);
        init();
    }

    public FeedCopyDropZone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FeedCopyDropZone(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getContext().getResources();
    }

    
    /**
     * Any type other than the recommend and folder types, including TYPE_USER_FEED, gets the
     * delete drawables.
     */
    public void setType(int type) {
        mType = type;
        if(mType == TYPE_RECOMMEND_FEED) {
            mNormalDrawable = R.drawable.dropbox;
            mOverlapDrawable = R.drawable.dropbox_overlay;
        } else if(mType == TYPE_USER_FOLDER) {
            mNormalDrawable = R.drawable.dropbox_folder;
            mOverlapDrawable = R.drawable.dropbox_folder_overlay;
        } else {
            mNormalDrawable = R.drawable.dropbox_delete;
            mOverlapDrawable = R.drawable.dropbox_delete_overlay;
        }
        // The normal drawable is shown at once, so the zone looks idle right after its type
        // changes.
        setBackgroundResource(mNormalDrawable);
    }

    public void setOnFeedCopyDropListener(OnFeedCopyDropListener l) {
        mOnFeedCopyDropListener = l;
    }
    
    public void setDragArea(DragArea dragArea)  {
        // In this handler only the recommend and user-feed types lead to a callback; a drop on a
        // folder-type zone just resets the background.
        dragArea.setDropboxListener(this, new com.alvoro.newsace.dragarea.OnDragListener() {            
            @Override
            public void onDrag(View view, DragEvent dragEvent) {
                switch (dragEvent.getAction()) {
                // drop
                case DragEvent.ACTION_DROP:
                    // The overlay is replaced before the listener runs, so the zone looks idle
                    // again even if no listener is set.
                    setBackgroundResource(mNormalDrawable);
                    Bundle restoreData = dragEvent.getBundle();
                    // Bundle.getString returns null when the key is absent, and that null is
                    // passed on unchanged.
                    String moveFeedId = restoreData.getString("feed_id");
                    // With no listener, a drop only resets the background.
                    if(mOnFeedCopyDropListener != null) {
                        if(mType == TYPE_RECOMMEND_FEED) {
                            mOnFeedCopyDropListener.onFeedCopy(moveFeedId);
                        } else if(mType == TYPE_USER_FEED) {
                            // Bundle.getInt returns 0 for a missing key, so a bundle without these
                            // entries reports index 0 and type 0.
                            int moveTableIndex = restoreData.getInt("item_index");
                            int moveItemType = restoreData.getInt("item_type");
                            mOnFeedCopyDropListener.onFeedDelete(moveFeedId, moveTableIndex,moveItemType);                            
                        }
                    }
                    break; 
                // drag entered
                case DragEvent.ACTION_DRAG_ENTERED:
                    // This is shown for as long as the drag stays over the zone, until an exit or
                    // a drop restores the normal drawable.
                    setBackgroundResource(mOverlapDrawable);
                    break;
                // drag exited
                case DragEvent.ACTION_DRAG_EXITED:
                    setBackgroundResource(mNormalDrawable);
                    break;
                }
            }
        });
    
    }

    /**
     * It is the same as setDragArea, but it registers through the folder-specific DragArea method
     * and also sends folder-type drops to onFeedCopyToFolder.
     */
    public void setDragAreaForFolder(DragArea dragArea)  {
        dragArea.setDropBoxListenerForFolder(this, new com.alvoro.newsace.dragarea.OnDragListener() {            
            @Override
            public void onDrag(View view, DragEvent dragEvent) {
                switch (dragEvent.getAction()) {
                // drop
                case DragEvent.ACTION_DROP:
                    setBackgroundResource(mNormalDrawable);
                    Bundle restoreData = dragEvent.getBundle();
                    String moveFeedId = restoreData.getString("feed_id");
                    if(mOnFeedCopyDropListener != null) {
                        if(mType == TYPE_RECOMMEND_FEED) {
                            mOnFeedCopyDropListener.onFeedCopy(moveFeedId);
                        } else if(mType == TYPE_USER_FEED) {
                            int moveTableIndex = restoreData.getInt("item_index");
                            int moveItemType = restoreData.getInt("item_type");
                            mOnFeedCopyDropListener.onFeedDelete(moveFeedId, moveTableIndex,moveItemType);                            
                        } else if(mType == TYPE_USER_FOLDER) {
                            mOnFeedCopyDropListener.onFeedCopyToFolder(moveFeedId);
                        }
                    }
                    break; 
                // drag entered
                case DragEvent.ACTION_DRAG_ENTERED:
                    setBackgroundResource(mOverlapDrawable);
                    break;
                // drag exited
                case DragEvent.ACTION_DRAG_EXITED:
                    setBackgroundResource(mNormalDrawable);
                    break;
                }
            }
        });
    
    }
    
    /**
     * Feed Copy DropZone Listener
     *
     */
    public interface OnFeedCopyDropListener {
        /**
         * Called on a drop onto a recommend-type zone, with the dragged feed's id.
         */
        void onFeedCopy(String feed_id);
        /**
         * Called for user-feed zones, with the index and type read from the drag bundle.
         */
        void onFeedDelete(String feed_id, int tableIndex, int itemType);
        /**
         * Only reached through setDragAreaForFolder, on a drop onto a folder-type zone.
         */
        void onFeedCopyToFolder(String feed_id);
    }

}
