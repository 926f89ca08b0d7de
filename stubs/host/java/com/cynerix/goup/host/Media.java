// Stand-in for the phone's media provider: it scans the files Android hands it (a camera's output
// file) into content Uris, and opens the file behind such a Uri for whoever writes or reads it.
package com.cynerix.goup.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class Media extends ContentProvider {
	private final List<File> files = new ArrayList<File>();

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!method.equals("scan_file"))
			return null;
		files.add(new File(arg));
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", files.size()));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// An id that call never handed out throws IndexOutOfBoundsException here, where Android's
		// media provider throws FileNotFoundException for a Uri it cannot open.
		File file = files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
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
