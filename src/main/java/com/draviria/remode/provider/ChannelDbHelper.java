/*
 * Creates and versions the SQLite file that holds the channels table used by ChannelProvider, with
 * one row per channel and its logo, order and guide text.
 */
package com.draviria.remode.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChannelDbHelper extends SQLiteOpenHelper {

	private static final String dbName = "channellist.db";
	private static final int dbVersion = 1;

	private static final String sqlCreate = "CREATE TABLE channels"
			+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "channel_list_number INTEGER, " + "channel_logo BLOB, "
			+ "channel_order INTEGER, " + "channel_guide_now TEXT, "
			+ "channel_id TEXT, " + "channel_guide_shortly TEXT);";

	public ChannelDbHelper(Context context) {
		super(context, dbName, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any version change drops the table and rebuilds it empty, discarding every stored
		// channel.
		db.execSQL("DROP TABLE IF EXISTS channels");
		onCreate(db);

	}
}
