/*
 * Exposes files in the app's files directory by content URI: openFile maps the URI's last path
 * segment to a file there and opens it read-only, while the other operations do nothing.
 */
package com.alvoro.newsace.trans;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded media files (images, podcasts) that MediaMgr keeps in the app's files
 * directory as content://com.alvoro.newsace/&lt;file name&gt;, the form RSSAtomView, RssPodCastActivity
 * and AtomMediaOptionMenuLayout build.
 */
public class MediaContentProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
		// The requested mode is ignored, and a missing file throws FileNotFoundException.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
