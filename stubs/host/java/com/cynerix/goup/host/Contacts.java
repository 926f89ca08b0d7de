// Stand-in for the phone's contacts provider: it answers phone-number lookups
// (ContactsContract.PhoneLookup) from the contacts it is given.
package com.cynerix.goup.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class Contacts extends ContentProvider {
	private final Map<String, String> names = new HashMap<String, String>();

	/** Installs the provider under the contacts authority, as the phone has it. */
	public static Contacts install() {
		return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	public Contacts add(String name, String number) {
		names.put(number, name);
		return this;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.getPathSegments().get(0).equals("phone_lookup"))
			return null;
		MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME});
		// Looks the number up as an exact string and always returns only DISPLAY_NAME, whatever
		// the projection; Android's PhoneLookup matches numbers loosely and honours the
		// projection.
		String name = names.get(uri.getLastPathSegment());
		if (name != null)
			cursor.addRow(new Object[] {name});
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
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
