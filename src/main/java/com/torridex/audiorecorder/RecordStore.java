/*
 * Wraps the recordings table: it inserts, deletes, renames and counts rows, and loads every row as
 * a RecordingInfo. The constructor opens the database through RecordDbHelper, read-write or
 * read-only, and close releases it; every call in between uses that one connection. A single
 * static lock serializes the operations of every instance. Failures are swallowed and show up only
 * as false, zero or a shortened list.
 */
package com.torridex.audiorecorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordStore {

	/**
	 * Static, so instances created by different screens still take turns on the database.
	 */
	private static Object lock = new Object();

	private RecordDbHelper dbHelper;

	private SQLiteDatabase database;

	private Context context = null;

	/**
	 * The path ends in a slash so names can be appended directly; the constructor hands it to
	 * RecordDbHelper as the database location.
	 */
	static String getRecordsDirectory(Context context) {

		String recordsDir = null;

		// From API 29 the app-specific external directory is used; before that, the public
		// external root. Either way it is null when that storage is not available.
		if (Build.VERSION.SDK_INT >= 29) {

			File filesDir = context.getExternalFilesDir(null);

			if (filesDir != null) {
				recordsDir = filesDir.getAbsolutePath() +  "/" + 
						"AppVoiceRecorder" + "/";
			}

		} else {

			String storageState = Environment.getExternalStorageState();

			if (storageState.equals(Environment.MEDIA_MOUNTED)) {

				recordsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
						"AppVoiceRecorder" + "/";
			}
		}

		return recordsDir;
	}

	public RecordStore(Context context, boolean rw) {

		this.database = null;

		this.context = context;

		synchronized (lock) {

			this.dbHelper = new RecordDbHelper(this.context, getRecordsDirectory(this.context));

			if (rw) {
				this.database = this.dbHelper.getWritableDb();
			} else {
				this.database = this.dbHelper.getReadableDb();
			}
		}
	}

	/**
	 * On success, the row id from SQLite is written back into the record. A failed insert yields
	 * -1, which leaves the record's id unchanged and returns false.
	 */
	public boolean insert(RecordingInfo record) {

		synchronized (lock) {
			
			ContentValues values = new ContentValues();

			record.fillContentValues(values);
			
			long id = -1;

			try {
				id = database.insert("t_recordings", null, values);
			} catch (Exception e) {
			}
		
			if (id != -1) {
				record.setId(id);
				return true;
			}
		}
		
		return false;
	}

	public void close() {

		synchronized (lock) {

			try {

				if (this.database != null) {
					database.close();
				}

				this.database = null;
				this.dbHelper = null;

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Negative ids are refused. Otherwise the result is true whenever the statement runs,
	 * including when no row has that id.
	 */
	public boolean delete(long id) {

		synchronized (lock) {
			
			if (id >= 0) {

				String sql = String.format("delete from %s where id=%d",
						"t_recordings",
						id);

				try {
					database.execSQL(sql);
					return true;
				} catch (Exception e) {
				}
			}
		}
		
		return false;
	}

	/**
	 * Sorts newest first by the start-time text, which orders by time when the text follows the
	 * fixed-width pattern parsed below. A row that fails to parse ends the loop: the rows read
	 * before it are returned and the rest are dropped.
	 */
	public List<RecordingInfo> loadAll() {

		synchronized (lock) {
			
			List<RecordingInfo> records = new ArrayList<>();

			String sql = String.format("select * from %s ORDER BY %s DESC", 
					"t_recordings", "f_start_time");

			Cursor cursor = null;

			try {

				cursor = database.rawQuery(sql, null);

				while (cursor.moveToNext()) {

					long id = cursor.getLong(cursor.getColumnIndex("id"));

					int quality = cursor.getInt(cursor.getColumnIndex("f_quality"));

					String dateTimeStr = cursor.getString(cursor.getColumnIndex("f_start_time"));

					// A new formatter is built for each row; text that does not match this pattern
					// makes parse throw.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					Date dateTime = sdf.parse(dateTimeStr);

					int duration = cursor.getInt(cursor.getColumnIndex("f_duration"));

					String fileName = cursor.getString(cursor.getColumnIndex("f_file_name"));

					int newItem = cursor.getInt(cursor.getColumnIndex("f_new_item"));

					long fileSize = cursor.getLong(cursor.getColumnIndex("f_file_size"));

					RecordingInfo rec = new RecordingInfo(quality, dateTime, duration, fileName, newItem != 0, fileSize);

					rec.setId(id);

					records.add(rec);
				}

			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return records;
		}
	}

	/**
	 * Returns 0 when the query fails or yields no row.
	 */
	public int getCount() {

		synchronized (lock) {

			int count = 0;

			String sql = String.format("select count(*) from %s", 
					"t_recordings");

			Cursor cursor = null;

			try {
				cursor = database.rawQuery(sql, null);

				cursor.moveToNext();

				if ((cursor.getCount() > 0) && (cursor.getColumnCount() > 0)) {
					count = cursor.getInt(0);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return count;
		}
	}

	/**
	 * True only when at least one row changed, so an unknown id returns false; the list screen
	 * relies on this to move the file back.
	 */
	public boolean rename(long id, String newName) {

		synchronized (lock) {

			ContentValues values = new ContentValues();
			values.put("f_file_name", newName);

			String where = "id" + "=?";

			String[] whereArgs = { String.valueOf(id) };

			try {
				return this.database.update("t_recordings", values, where, whereArgs) > 0;
			} catch (Exception e) {
			}
		}

		return false;
	}
}
