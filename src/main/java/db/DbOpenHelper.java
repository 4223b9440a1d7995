/*
 * A SQLiteOpenHelper base that keeps the database at folder/fileName, creating the folder first,
 * and routes creation and version upgrades to two abstract hooks that subclasses fill in.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens or creates a database file in a given folder, which is made when missing. An upgrade
 * runs onUpgradeTables, then onCreateTables.
 */
public abstract class DbOpenHelper extends SQLiteOpenHelper {

    public DbOpenHelper(Context context, String folder, String fileName,
            SQLiteDatabase.CursorFactory factory, int version) {
        // The path is built in a static helper because nothing can run before the super call.
        super(context, databasePath(folder, fileName), factory, version);
    }

    private static String databasePath(String folder, String fileName) {
        File dir = new File(folder);
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }

    public abstract void onCreateTables(SQLiteDatabase db);

    public abstract void onUpgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public void onCreate(SQLiteDatabase db) {
        onCreateTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgradeTables(db, oldVersion, newVersion);
        // onCreateTables runs after every upgrade, so it must succeed against whatever tables
        // onUpgradeTables leaves in place.
        onCreateTables(db);
    }

    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return getReadableDatabase();
    }
}
