// Stand-in for the S Pen SDK page (com.samsung.android.sdk.pen.document.SpenPageDoc): keeps the
// objects and background colour put on it, and a history of its states for undo and redo. Each
// change is one history step; the HistoryListener hears of each step and of each change of the
// undoable / redoable state.
package com.samsung.android.sdk.pen.document;

import java.util.ArrayList;

public class SpenPageDoc {
	public interface HistoryListener {
		void onCommit(SpenPageDoc page);

		void onUndoable(SpenPageDoc page, boolean undoable);

		void onRedoable(SpenPageDoc page, boolean redoable);
	}

	/** What one undo or redo changed: the whole page, in this stand-in. */
	public static class HistoryUpdateInfo {
	}

	private static final class State {
		final ArrayList<SpenObjectBase> objects;
		final int backgroundColor;

		State(ArrayList<SpenObjectBase> objects, int backgroundColor) {
			this.objects = new ArrayList<SpenObjectBase>(objects);
			this.backgroundColor = backgroundColor;
		}
	}

	private final int mWidth;
	private final int mHeight;
	private ArrayList<SpenObjectBase> mObjects = new ArrayList<SpenObjectBase>();
	private int mBackgroundColor;
	private final ArrayList<State> mHistory = new ArrayList<State>();
	private int mHistoryIndex;
	private HistoryListener mHistoryListener;
	private boolean mUndoable;
	private boolean mRedoable;

	SpenPageDoc(int width, int height) {
		mWidth = width;
		mHeight = height;
		clearHistory();
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		commit();
	}

	public ArrayList<SpenObjectBase> getObjectList() {
		return new ArrayList<SpenObjectBase>(mObjects);
	}

	public void appendObject(SpenObjectBase object) {
		mObjects.add(object);
		commit();
	}

	public void removeObject(SpenObjectBase object) {
		if (mObjects.remove(object)) {
			commit();
		}
	}

	public void removeAllObject() {
		mObjects.clear();
		commit();
	}

	public void setHistoryListener(HistoryListener listener) {
		mHistoryListener = listener;
	}

	/** The current state becomes the only one: nothing to undo or redo. */
	public void clearHistory() {
		mHistory.clear();
		mHistory.add(new State(mObjects, mBackgroundColor));
		mHistoryIndex = 0;
		reportState();
	}

	public boolean isUndoable() {
		return mHistoryIndex > 0;
	}

	public boolean isRedoable() {
		return mHistoryIndex < mHistory.size() - 1;
	}

	public HistoryUpdateInfo[] undo() {
		if (!isUndoable()) {
			return new HistoryUpdateInfo[0];
		}
		restore(--mHistoryIndex);
		return new HistoryUpdateInfo[] { new HistoryUpdateInfo() };
	}

	public HistoryUpdateInfo[] redo() {
		if (!isRedoable()) {
			return new HistoryUpdateInfo[0];
		}
		restore(++mHistoryIndex);
		return new HistoryUpdateInfo[] { new HistoryUpdateInfo() };
	}

	private void restore(int index) {
		State state = mHistory.get(index);
		mObjects = new ArrayList<SpenObjectBase>(state.objects);
		mBackgroundColor = state.backgroundColor;
		reportState();
	}

	/** A change drops the states that could have been redone and becomes the latest state. */
	private void commit() {
		while (mHistory.size() > mHistoryIndex + 1) {
			mHistory.remove(mHistory.size() - 1);
		}
		mHistory.add(new State(mObjects, mBackgroundColor));
		mHistoryIndex++;
		if (mHistoryListener != null) {
			mHistoryListener.onCommit(this);
		}
		reportState();
	}

	private void reportState() {
		boolean undoable = isUndoable();
		boolean redoable = isRedoable();
		if (undoable != mUndoable) {
			mUndoable = undoable;
			if (mHistoryListener != null) {
				mHistoryListener.onUndoable(this, undoable);
			}
		}
		if (redoable != mRedoable) {
			mRedoable = redoable;
			if (mHistoryListener != null) {
				mHistoryListener.onRedoable(this, redoable);
			}
		}
	}
}
