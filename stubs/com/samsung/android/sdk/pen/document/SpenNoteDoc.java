// Stand-in for the S Pen SDK note document (com.samsung.android.sdk.pen.document.SpenNoteDoc):
// a list of pages of one size, kept in memory.
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

public class SpenNoteDoc {
	private final int mWidth;
	private final int mHeight;
	private final ArrayList<SpenPageDoc> mPages = new ArrayList<SpenPageDoc>();

	public SpenNoteDoc(Context context, int width, int height) throws IOException {
		mWidth = width;
		mHeight = height;
	}

	public SpenPageDoc appendPage() {
		SpenPageDoc page = new SpenPageDoc(mWidth, mHeight);
		mPages.add(page);
		return page;
	}

	public void close() {
		mPages.clear();
	}
}
