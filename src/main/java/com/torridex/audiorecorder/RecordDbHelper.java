/*
 * Defines the SQLite schema for recordings, a single t_recordings table whose rows hold quality,
 * start-time text, duration, file name, file size and a new-item flag, opened through DbOpenHelper
 * as voicerecords.db at schema version 1 under the given path.
 */
package com.torridex.audiorecorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import db.DbOpenHelper;

public class RecordDbHelper extends DbOpenHelper {

	public RecordDbHelper(Context context, String dbPath) {

		super(context, dbPath, "voicerecords.db", null, 1);
	}

	@Override
	public void onCreateTables(SQLiteDatabase db) {

		String createTableSQL = "CREATE TABLE IF NOT EXISTS t_recordings (id INTEGER primary key autoincrement, f_quality INTEGER, f_start_time TEXT, f_duration INTEGER, f_file_name TEXT, f_file_size LONG, f_new_item INTEGER)";

        db.execSQL(createTableSQL);
	}

	@Override
	public void onUpgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("drop table t_recordings");
	}
}
