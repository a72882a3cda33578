/*
 * Callbacks for a drag reaching the up, down, left or right limit.
 */
package com.alvoro.newsace.ui;

public interface OnDragReachedActionListener {

	public void onDragReachedUp();

	public void onDragReachedDown();

	public void onDragReachedLeft();

	public void onDragReachedRight();
}
