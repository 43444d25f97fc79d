/*
 * Rows only grow through insert. query returns rows only for the exact selection "packageName=?",
 * and delete and update change nothing.
 */
package com.meltatia.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's provider content://com.com.meltatia.terminal.provider/query: rows
 * of packageName, sn and keyID, inserted as the terminal's set-up does, queried with
 * "packageName=?". Register it with Robolectric.setupContentProvider.
 */
public class TerminalProvider extends ContentProvider {
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return uri;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			if ("packageName=?".equals(selection) && row.getAsString("packageName").equals(selectionArgs[0])) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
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
