// Stand-in for the S Pen SDK note document (com.samsung.android.sdk.pen.document.SpenNoteDoc):
// makes the pages, all of one size.
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;

public class SpenNoteDoc {
	private final int mWidth;
	private final int mHeight;

	public SpenNoteDoc(Context context, int width, int height) throws IOException {
		mWidth = width;
		mHeight = height;
	}

	public SpenPageDoc appendPage() {
		return new SpenPageDoc(mWidth, mHeight);
	}

	public void close() {
	}
}
