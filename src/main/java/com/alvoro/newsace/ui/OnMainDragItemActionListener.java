/*
 * Callbacks for dragging tagged items in a row-and-column table: dropped on space, on a cell, or
 * deleted.
 */
package com.alvoro.newsace.ui;

public interface OnMainDragItemActionListener {

	public void onDragItemDroppedOnSpace(String tag, int from, int row, int col);
	public void onDragItemDropped(String tag, int fromRow, int fromCol, int row, int col);
	public void onDragItemDeletedFromTable(int row, int col);
}
