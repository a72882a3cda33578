/*
 * Callbacks a draggable list sends its owner when a tag is renamed, an item is deleted, or an item
 * moves between positions.
 */
package com.alvoro.newsace.ui;

import com.alvoro.newsace.data.Subscription;

public interface OnDragItemActionListener {
	
	public void onTagRenamed(int index, String newTagName);
	public void onFeedItemDeletedFromTag(String tag, Subscription subscription);
	public void onDragItemDeleted(Subscription s, boolean bFromTag);	
	public void onDragItemDeleted(int position);
	
	public void onDragItemDropped(int from, int to);
	
}
