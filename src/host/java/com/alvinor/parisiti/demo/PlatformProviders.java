package com.alvinor.parisiti.demo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Host part: the platform's user dictionary and contacts providers, which Robolectric lacks. Each
 * URI's last segment names its table: words, people, contact_methods.
 */
public class PlatformProviders extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table words (_id integer primary key, word text, frequency integer, locale text, "
				+ "appid integer, shortcut text)");
		db.execSQL("create table people (_id integer primary key, name text)");
		db.execSQL("create table contact_methods (_id integer primary key, person integer, kind integer, "
				+ "type integer, data text)");
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
			final String order) {
		// Group-by and having are passed as null; selection, arguments and order go to SQLite
		// unchanged.
		return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		// The new row id goes on the end of the URI; when SQLite's insert fails it returns -1, and
		// that is what gets appended.
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getLastPathSegment(), null, values)));
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
		return db.update(uri.getLastPathSegment(), values, selection, args);
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] args) {
		return db.delete(uri.getLastPathSegment(), selection, args);
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}
}
