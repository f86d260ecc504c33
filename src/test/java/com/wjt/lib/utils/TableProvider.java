/*
 * Gives Robolectric tests a ContentProvider backed by a single in-memory SQLite table named t.
 * Each subclass supplies the table's columns, and onCreate builds the table. query, insert, delete
 * and update then pass straight to that table and ignore the Uri, so every path under the
 * authority reaches the same rows.
 */
package com.wjt.lib.utils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * For tests: an in-memory table standing for a system provider (the call log, the contacts'
 * phone numbers), registered with Robolectric.setupContentProvider(cls, authority).
 */
public abstract class TableProvider extends ContentProvider {

	/**
	 * Null until onCreate runs; every other method needs it, so the provider must be created
	 * first, which setupContentProvider does.
	 */
	private SQLiteDatabase db;

	/**
	 * Column definitions in SQL, placed after the _id column.
	 */
	protected abstract String columns();

	@Override
	public boolean onCreate() {
		// A null path gives a database that lives only in memory, for as long as this provider
		// does.
		db = SQLiteDatabase.create(null);
		// _id is added here so that rows carry the key Android cursors use. AUTOINCREMENT never
		// reuses an id, even after a delete.
		db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns() + ")");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The Uri is ignored: a row id in it narrows nothing, and only selection filters. There is
		// no grouping.
		return db.query("t", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("t", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("t", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("t", values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** CallLog.Calls columns. */
	public static class CallLog extends TableProvider {
		@Override
		protected String columns() {
			// The columns named by the CallLog.Calls constants; name is the column behind
			// Calls.CACHED_NAME.
			return "number TEXT, type INTEGER, date INTEGER, duration INTEGER, name TEXT";
		}
	}

	/** ContactsContract.CommonDataKinds.Phone columns. */
	public static class Phones extends TableProvider {
		@Override
		protected String columns() {
			// data1 and data2 are the columns behind Phone.NUMBER and Phone.TYPE.
			return "contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER";
		}
	}
}
