package com.brinetec.i_m_going_home.lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Saved points in the SQLite file "data" (Notepadv3 backs up and restores that file); the title and
 * both coordinates are kept as the text the user typed.
 */
public class NotesDbAdapter {

    private static final String KEY_ROWID = "_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_LON = "keylon";
    private static final String KEY_LAT = "keylat";
    private static final String DATABASE_NAME = "data";
    private static final String DATABASE_TABLE = "notes";
    /**
     * onUpgrade does nothing, so raising this number alone leaves existing tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String WHERE_ROWID = KEY_ROWID + "=?";

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // With autoincrement, the ids of deleted rows are never handed out again.
            db.execSQL("create table " + DATABASE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
                    + KEY_TITLE + " text, " + KEY_LON + " text, " + KEY_LAT + " text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version so far.
        }
    }

    public NotesDbAdapter(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Must be called before any other method. The first call creates the file and runs onCreate.
     */
    public NotesDbAdapter open() {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closes the database that mDb points to, so the adapter needs open again before further
        // use.
        mDbHelper.close();
    }

    /** Returns the new row id, or -1 on failure. */
    public long createNote(String title, String lon, String lat) {
        return mDb.insert(DATABASE_TABLE, null, values(title, lon, lat));
    }

    public boolean updateNote(long rowId, String title, String lon, String lat) {
        // True only when a row with that id existed; an unknown id changes nothing.
        return mDb.update(DATABASE_TABLE, values(title, lon, lat), WHERE_ROWID, args(rowId)) > 0;
    }

    public boolean deleteNote(long rowId) {
        return mDb.delete(DATABASE_TABLE, WHERE_ROWID, args(rowId)) > 0;
    }

    /** Columns _id, title, keylon, keylat in insertion order. */
    public Cursor fetchAllNotes() {
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TITLE, KEY_LON, KEY_LAT}, null, null, null, null, KEY_ROWID);
    }

    /** Same columns as fetchAllNotes, ordered by title without regard to case. */
    public Cursor fetchAllNotesAlphabet() {
        // NOCASE folds only ASCII letters, so titles in other scripts still sort by case.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TITLE, KEY_LON, KEY_LAT}, null, null, null, null, KEY_TITLE + " COLLATE NOCASE");
    }

    /** Columns _id, title, keylon, keylat, already moved to the row (callers read it at once). */
    public Cursor fetchNote(long rowId) {
        Cursor cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TITLE, KEY_LON, KEY_LAT}, WHERE_ROWID, args(rowId), null, null, null);
        // With no matching row, moveToFirst returns false and the cursor stays before the first
        // row.
        cursor.moveToFirst();
        return cursor;
    }

    /** Columns _id, title, keylat, keylon (latitude first), not positioned. */
    public Cursor fetchPoint(long rowId) {
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TITLE, KEY_LAT, KEY_LON}, WHERE_ROWID, args(rowId), null, null, null);
    }

    private static ContentValues values(String title, String lon, String lat) {
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, title);
        values.put(KEY_LON, lon);
        values.put(KEY_LAT, lat);
        return values;
    }

    private static String[] args(long rowId) {
        // The id is bound as a parameter rather than spliced into the SQL.
        return new String[] {String.valueOf(rowId)};
    }
}
