/*
 * Stores phone tracks, their time-stamped points and the trainings made from them in one SQLite
 * database. Factory.get hands out a single helper tied to the application context. Reads build
 * Track, Location and Training objects column by column from cursors closed in finally blocks.
 * toValues maps a Training to columns for insert and update, and queryTrainings reads the same
 * columns back in TRAINING_COLUMNS order. The upload state of a training lives in tr_status, where
 * TR_STATUS_UPLOADED marks one the server holds.
 */
package com.miviria.divestory.contents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;

/**
 * The local tracks database: tracks recorded on the phone, their points, and the trainings made
 * from them for upload. It is empty on a new install.
 */
public class MyTracksProviderUtils extends SQLiteOpenHelper {

    private static final String DB_NAME = "mytracks.db";
    /**
     * queryTrainings reads by position in this list: index 0 is _id, 1 type, 17 tr_timestamp, so
     * any change in order must be matched there.
     */
    private static final String TRAINING_COLUMNS = "_id, type, rid, tr_status, workout_type, cond_type, time_diff, date_time, "
            + "distance, time_interval, status, weather, place, view_level, shoes_id, description, track_id, tr_timestamp";

    /**
     * The application context, which Factory.get compares by identity to decide whether to reuse
     * this helper.
     */
    private final Context mContext;

    public static class Factory {
        private static MyTracksProviderUtils instance;

        /**
         * Synchronized so that concurrent callers share one helper; using the application context
         * keeps no activity alive.
         */
        public static synchronized MyTracksProviderUtils get(Context context) {
            Context appContext = context.getApplicationContext();
            if (instance == null || instance.mContext != appContext) {
                // The old helper's connections are closed before it is replaced, so a caller still
                // holding it must fetch it again.
                if (instance != null) instance.close();
                instance = new MyTracksProviderUtils(appContext);
            }
            return instance;
        }
    }

    private MyTracksProviderUtils(Context context) {
        // Schema version 1 with the default cursor factory; onCreate runs only when the file does
        // not exist yet.
        super(context, DB_NAME, null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_time INTEGER, total_time INTEGER, "
                + "total_distance REAL, ck_timestamp INTEGER)");
        db.execSQL("CREATE TABLE trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, time INTEGER, "
                + "latitude REAL, longitude REAL)");
        db.execSQL("CREATE TABLE trainings (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, rid TEXT, tr_status INTEGER, "
                + "workout_type INTEGER, cond_type INTEGER, time_diff INTEGER, date_time INTEGER, distance REAL, "
                + "time_interval INTEGER, status INTEGER, weather TEXT, place TEXT, view_level INTEGER, shoes_id TEXT, "
                + "description TEXT, track_id INTEGER, tr_timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Track getLastTrack() {
        // The newest track is the one with the largest _id, not the latest start_time.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, start_time, total_time, total_distance, ck_timestamp FROM tracks ORDER BY _id DESC LIMIT 1", null);
        try {
            // Null when the table is empty, as on a new install.
            if (!c.moveToFirst()) return null;
            Track track = new Track();
            track.setId(c.getLong(0));
            track.setStartTime(c.getLong(1));
            track.setTotalTime(c.getLong(2));
            track.setTotalDistance(c.getDouble(3));
            track.setCkTimeStamp(c.getLong(4));
            return track;
        } finally {
            c.close();
        }
    }

    /** The track's points in time order, at most maxPoints of them (all when negative). */
    public ArrayList<Location> getTrackPoints(Track track, int maxPoints) {
        ArrayList<Location> points = new ArrayList<>();
        // SQLite treats a negative LIMIT as no limit, so maxPoints -1 returns every point and 500
        // the first 500 by time.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT time, latitude, longitude FROM trackpoints WHERE track_id = ? ORDER BY time LIMIT ?",
                new String[]{String.valueOf(track.getId()), String.valueOf(maxPoints)});
        try {
            while (c.moveToNext()) {
                Location location = new Location("track");
                location.setTime(c.getLong(0));
                location.setLatitude(c.getDouble(1));
                location.setLongitude(c.getDouble(2));
                points.add(location);
            }
        } finally {
            c.close();
        }
        return points;
    }

    public long getLastTrainingId() {
        // MAX over an empty table still yields one row holding NULL, which getLong reads as 0.
        Cursor c = getReadableDatabase().rawQuery("SELECT MAX(_id) FROM trainings", null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public Training getTraining(long id) {
        // Null when no row has that id.
        ArrayList<Training> list = queryTrainings("_id = ?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Trainings the server does not hold yet, oldest first. */
    public ArrayList<Training> getPendingTrainings() {
        // Any status other than 100, including the default 0, counts as pending; queryTrainings
        // sorts by _id ascending.
        return queryTrainings("tr_status != ?", String.valueOf(Training.TR_STATUS_UPLOADED));
    }

    public boolean needToUpload() {
        // Runs the full query and builds every pending Training just to test for emptiness.
        return !getPendingTrainings().isEmpty();
    }

    public long insertTraining(Training training) {
        // insert returns -1 on failure, and that value is then stored as the training's id.
        long id = getWritableDatabase().insert("trainings", null, toValues(training));
        training.setId(id);
        return id;
    }

    public void updateTraining(Training training) {
        // Matches by id, so a training whose id is 0 or -1 updates no row.
        getWritableDatabase().update("trainings", toValues(training), "_id = ?", new String[]{String.valueOf(training.getId())});
    }

    /**
     * _id is left out, so insert lets AUTOINCREMENT assign it; fbShareDsc, photoItems and hasMap
     * are not stored.
     */
    private ContentValues toValues(Training t) {
        ContentValues v = new ContentValues();
        v.put("type", t.getType());
        v.put("rid", t.getRid());
        v.put("tr_status", t.getTrStatus());
        v.put("workout_type", t.getWorkoutType());
        v.put("cond_type", t.getCondType());
        v.put("time_diff", t.getTimeDiff());
        v.put("date_time", t.getDateTime());
        v.put("distance", t.getDistance());
        v.put("time_interval", t.getInterval());
        v.put("status", t.getStatus());
        v.put("weather", t.getWeather());
        v.put("place", t.getPlace());
        v.put("view_level", t.getViewLevel());
        v.put("shoes_id", t.getShoesId());
        v.put("description", t.getDescription());
        v.put("track_id", t.getTrackId());
        v.put("tr_timestamp", t.getTrTimeStamp());
        return v;
    }

    /**
     * where is pasted into the SQL and must hold exactly one placeholder, filled by arg.
     */
    private ArrayList<Training> queryTrainings(String where, String arg) {
        ArrayList<Training> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT " + TRAINING_COLUMNS + " FROM trainings WHERE " + where + " ORDER BY _id",
                new String[]{arg});
        try {
            while (c.moveToNext()) {
                // type goes to the constructor because Training has no setter for it.
                Training t = new Training(c.getInt(1));
                t.setId(c.getLong(0));
                t.setRid(c.getString(2));
                t.setTrStatus(c.getInt(3));
                t.setWorkoutType(c.getInt(4));
                t.setCondType(c.getInt(5));
                t.setTimeDiff(c.getInt(6));
                t.setDateTime(c.getLong(7));
                t.setDistance(c.getDouble(8));
                t.setInterval(c.getLong(9));
                t.setStatus(c.getInt(10));
                t.setWeather(c.getString(11));
                t.setPlace(c.getString(12));
                t.setViewLevel(c.getInt(13));
                t.setShoesId(c.getString(14));
                t.setDescription(c.getString(15));
                t.setTrackId(c.getLong(16));
                t.setTrTimeStamp(c.getLong(17));
                list.add(t);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
