package com.alvoro.newsace.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.alvoro.newsace.dragarea.DragArea;
import com.alvoro.newsace.dragarea.DragEvent;

/**
 * When the drop zone is displayed on main page, the empty cell space will be filled with one FeedDropZoneView.<br>
 * One FeedDropZoneView represents one feed slot in table.<br>
 */
public class FeedDropZoneView extends View {

	public static final int ZONE_TYPE_RECOMMEND_FEED = 0;
	public static final int ZONE_TYPE_USER_FEED = 1;
	
	private OnMainDragItemActionListener mOnDragItemDropListener = null;
	private final int mType;
	
	public FeedDropZoneView(Context context, int type, int height) {
		super(context);
		mType = type;

		TableRow.LayoutParams lp = new TableRow.LayoutParams(0, height);
		lp.weight = 1;
		setLayoutParams(lp);
	}

	public void setOnDragItemDropListener(OnMainDragItemActionListener l) {
		mOnDragItemDropListener = l;
	}
	
	public int getType() {
		return mType;
	}

	public void setDragArea(DragArea dragArea)  {
		dragArea.addDragListener(this, new com.alvoro.newsace.dragarea.OnDragListener() {            
			@Override
			public void onDrag(View view, DragEvent dragEvent) {
				switch (dragEvent.getAction()) {
				// drop
				case DragEvent.ACTION_DROP:
					// Report the dropped item together with this zone's type
					Bundle restoreData = dragEvent.getBundle();
					String moveFeedId = restoreData.getString("feed_id");
					int moveItemType = restoreData.getInt("item_type");
					int moveTableIndex = restoreData.getInt("item_index");
					if(mOnDragItemDropListener != null) {
						mOnDragItemDropListener.onDragItemDroppedOnSpace(moveFeedId, moveTableIndex, moveItemType, mType);
					}
					break;
				}
			}
		});		
	}
}
