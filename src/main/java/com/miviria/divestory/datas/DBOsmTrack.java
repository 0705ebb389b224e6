/*
 * Keeps a local SQLite table of GPX tracks keyed by track_id, each row holding the owner's uid,
 * name and url. bulkMaps writes a batch of maps, getTrackIds lists the stored ids across all uids,
 * and deleteTrack removes one row by id.
 */
package com.miviria.divestory.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** The local list of the user's uploaded GPX tracks. */
public class DBOsmTrack extends SQLiteOpenHelper {

    public DBOsmTrack(Context context) {
        super(context, "osm_track.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // track_id is the primary key, so a second row with the same id takes the place of the
        // first.
        db.execSQL("CREATE TABLE tracks (track_id TEXT PRIMARY KEY, uid INTEGER, name TEXT, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<String> getTrackIds() {
        ArrayList<String> ids = new ArrayList<>();
        // The cursor is closed in finally, so it is released even if reading a row throws.
        Cursor c = getReadableDatabase().rawQuery("SELECT track_id FROM tracks", null);
        try {
            while (c.moveToNext()) ids.add(c.getString(0));
        } finally {
            c.close();
        }
        return ids;
    }

    public void bulkMaps(long uid, ArrayList<TrainingRecord.Map> maps) {
        SQLiteDatabase db = getWritableDatabase();
        // All inserts run in one transaction. If one throws, endTransaction rolls back because
        // setTransactionSuccessful was not reached, so none of the batch is kept.
        db.beginTransaction();
        try {
            for (TrainingRecord.Map map : maps) {
                ContentValues v = new ContentValues();
                v.put("track_id", map.id);
                v.put("uid", uid);
                v.put("name", map.name);
                v.put("url", map.url);
                // CONFLICT_REPLACE overwrites a track with the same id, so writing the same list
                // twice leaves one row per track.
                db.insertWithOnConflict("tracks", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteTrack(String trackId) {
        // Deleting an id that is not stored changes nothing.
        getWritableDatabase().delete("tracks", "track_id = ?", new String[]{trackId});
    }
}
