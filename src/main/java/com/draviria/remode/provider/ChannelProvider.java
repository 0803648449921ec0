/*
 * Exposes the channels table through a content URI, so callers can query, insert, update and
 * delete either the whole table or one row by its _id. The UriMatcher maps .../channels to code 1
 * and .../channels/<number> to code 2, and unknown URIs throw IllegalArgumentException. Every
 * operation goes through the ChannelDbHelper built in onCreate. Delete and insert notify observers
 * of the URI, and query registers its cursor for those notifications.
 */
package com.draviria.remode.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

@SuppressLint("Registered")
public class ChannelProvider extends ContentProvider {

	private static final UriMatcher uriMatcher;
	/**
	 * This is the table URI for callers; appending /<id> addresses a single row, which matches
	 * code 2.
	 */
	public static final Uri contentUri;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(
				"com.draviria.remode.provider.ChannelProvider",
				"channels", 1);
		uriMatcher.addURI(
				"com.draviria.remode.provider.ChannelProvider",
				"channels/#", 2);

		contentUri = Uri
				.parse("content://com.draviria.remode.provider.ChannelProvider/channels");
	}

	private ChannelDbHelper dbHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deletedRecordCount = 0;
		String segment;
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDatabase = dbHelper.getWritableDatabase();
		switch (uriType) {
		case 1:
			deletedRecordCount = sqlDatabase.delete("channels", selection,
					selectionArgs);
			break;
		case 2:
			segment = uri.getLastPathSegment();
			// For a single row the path id is ANDed before any caller selection. For example,
			// .../channels/7 with "channel_order>3" deletes where _id=7 and channel_order>3.
			if (TextUtils.isEmpty(selection)) {
				deletedRecordCount = sqlDatabase.delete("channels", "_id="
						+ segment, null);
			} else {
				deletedRecordCount = sqlDatabase.delete("channels", "_id="
						+ segment + " and " + selection, selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);

		}
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return deletedRecordCount;
	}

	@Override
	public String getType(Uri uri) {
		// Neither URI form reports a MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase sqlDatabase = dbHelper.getWritableDatabase();
		String path;
		switch (uriMatcher.match(uri)) {
		case 1:
			long recordId = sqlDatabase.insert("channels", null, values);
			// The returned Uri is a relative path without scheme or authority, e.g. channels/12
			// for row 12.
			path = "channels" + "/" + recordId;
			Uri singleRecord = Uri.parse(path);
			getContext().getContentResolver().notifyChange(uri, null);
			return singleRecord;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database file is created or opened on the first
		// getWritableDatabase call.
		dbHelper = new ChannelDbHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlQueryBuilder = new SQLiteQueryBuilder();
		sqlQueryBuilder.setTables("channels");
		switch (uriMatcher.match(uri)) {
		case 1:
			break;
		case 2:
			// The builder ANDs this id condition with any caller selection passed to query.
			sqlQueryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteDatabase sqlDatabase = dbHelper.getWritableDatabase();
		Cursor cursor = sqlQueryBuilder.query(sqlDatabase, projection,
				selection, selectionArgs, null, null, sortOrder);
		// The cursor watches the queried URI, so the notifyChange calls in delete and insert reach
		// it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDatabase = dbHelper.getWritableDatabase();
		int updatedRecordCount = 0;
		String recordId;
		switch (uriType) {
		case 1:
			updatedRecordCount = sqlDatabase.update("channels", values,
					selection, selectionArgs);
			break;
		case 2:
			recordId = uri.getLastPathSegment();
			// Single-row updates combine the path id with the caller selection the same way delete
			// does. The count is returned without calling notifyChange.
			if (TextUtils.isEmpty(selection)) {
				updatedRecordCount = sqlDatabase.update("channels", values,
						"_id=" + recordId, null);
			} else {
				updatedRecordCount = sqlDatabase.update("channels", values,
						"_id=" + recordId + " and " + selection, selectionArgs);
			}
			break;
		default:

			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return updatedRecordCount;
	}

}
