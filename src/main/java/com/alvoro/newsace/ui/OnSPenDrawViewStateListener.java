/*
 * Reports whether undo and redo are currently available, one boolean each.
 */
package com.alvoro.newsace.ui;

public interface OnSPenDrawViewStateListener {

	public void OnSPenUndoable(boolean undoState);
	
	public void OnSPenRedoable(boolean redoState);
}
