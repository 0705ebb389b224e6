/*
 * Turns the web service's record JSON into TrainingRecord objects and keeps the like and comment
 * lists that a screen changes afterwards. getInstances splits the "records" array and hands each
 * entry to newInstance. newInstance copies the scalar fields, the owner, likes, comments and
 * photos, and the dive analysis with its depth points. Times go through one GMT "yyyy-MM-dd
 * HH:mm:ss" formatter factory, so parseUtc and getDateTimeUTCStr read and write the same text. The
 * nested classes are plain holders; of them, only Comment parses JSON itself.
 */
package com.miviria.divestory.datas;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One training or dive record as the web service gives it ({"records":[{...}]}). Type 22 is a
 * dive, whose analysis (_ana) holds the values and depth points the watch log carried.
 */
public class TrainingRecord {
    /**
     * Log tag for parse failures in getInstances.
     */
    private static final String TAG = "TrainingRecord";
    /**
     * Shared by parseUtc and getDateTimeUTCStr through utcFormat, so a time written by one is read
     * back by the other to the second.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Taken from the JSON key record_id, not _id; "" when the key is missing.
     */
    public String _id;
    public int _workout_type;
    public int _cond_type;
    public int recordType;
    /** Start time, ms. */
    public long _date_time_utc;
    /** Duration, s. */
    public long _time_interval;
    /**
     * Kilometres from distance_km, 0 when missing; getDistance gives it in metres.
     */
    public double _distance_km;
    public double _dist_bike;
    public double _dist_swim;
    public int _status;
    public String _weather;
    public String _place;
    public String _description;
    public String _fb_share_dsc;
    public String _shoed_id;
    public String _bike_id;
    /** The device id the record was uploaded from. */
    public String _upload_type;
    public int _view_level;
    /** Upload time, s. */
    public long _create_time;
    public boolean hasMap;
    public int _photo_idx;
    /**
     * Filled from the "photos" array in array order; stays empty when the key is missing.
     */
    public ArrayList<PhotoItem> _photos = new ArrayList<>();

    // dive
    public int weather_type;
    public int velocity_type;
    public int wave_type;
    /**
     * These dive strings start as "", and newInstance overwrites each with optString, which also
     * gives "" for a missing key.
     */
    public String surface_temp = "";
    public String dive_weight = "";
    public String dive_visibility = "";
    public String cylinder = "";
    public String start_pressure = "";
    public String end_pressure = "";
    public String percentageO2_1 = "";

    // race
    public boolean _is_race;
    public String raceName;
    public String raceItemId;
    public long raceOfficialTime;
    private int ratingScore;
    private String ratingComment;
    private String racePlanDeclaration;

    // measures
    public int _calories;
    public int avgBpm;
    public int hrMax;
    public int cadence;
    private long avgRPM;
    public JSONArray hrKmBpm;
    public JSONArray hrBpm100m;
    public JSONArray hrMin;
    public Double[] hrSection;

    public boolean isMultiSport;
    public ArrayList<MultiSport> multiSports;
    public ArrayList<MultiSportData> multiSportDatas;

    /**
     * Created with the record, so it is not null even when the JSON has no owner; its fields then
     * stay 0, false and null.
     */
    public Owner _owner = new Owner();
    /**
     * newInstance replaces this with a filled Analysis only when an "ana" object exists; otherwise
     * this empty one remains, with no points and a 0,0 start.
     */
    public Analysis _ana = new Analysis();
    /**
     * newInstance does not fill _summary, _equip_shoes, _equip_bike, _wc or _wpt, so after it they
     * are null.
     */
    public Summary _summary;
    public Shoes _equip_shoes;
    public Bike _equip_bike;
    public WeatherCondition _wc;
    public Waypoints _wpt;

    /**
     * Read from is_liked; addLikeToFront and removeLike change _likes but leave this flag as it
     * is.
     */
    public boolean _is_liked;
    public ArrayList<Like> _likes = new ArrayList<>();
    public ArrayList<Comment> _comments = new ArrayList<>();

    public static class Owner {
        public long id;
        public String name;
        public String photo_img;
        public boolean is_followed;
    }

    public static class Analysis {
        public double startLat;
        public double startLon;
        public double total_distance;
        public long[] lap_time_km;
        public long[] lap_time_mi;
        public long[] lap_time_ary;
        public double[] lap_dist_ary;
        public int total_steps;
        public int SPM;
        public double stride;
        public double total_ascent;
        public double earth_total_ascent;
        public int alt_diff;

        public int logIndex;
        public int diveType;
        public int diveTime;
        public double maxDepth;
        public double avgDepth;
        public double minTemp;
        public long startUtc;
        public int startHour;
        public int startMinute;
        public int endHour;
        public int endMinute;
        public ArrayList<DivePoint> points = new ArrayList<>();

        /**
         * A start at exactly 0,0, which is also what a missing startLat and startLon parse to,
         * counts as no start point; one non-zero coordinate is enough.
         */
        public boolean hasStartPoint() {
            return startLat != 0 || startLon != 0;
        }
    }

    public static class Summary {
        public double goalRunDist;
        public double goalBikeDist;
        public double goalSwimDist;
        public double sum_run_dist;
        public double sum_bike_dist;
        public double sum_swim_dist;
    }

    public static class Shoes {
        public String brand;
        public String name;
        public double dist;
    }

    public static class Bike {
        public String name;
        public double dist;
    }

    public static class WeatherCondition {
        public List<String> wcs = new ArrayList<>();
    }

    public static class Waypoints {
        public int[] _altitudes;
        public ArrayList<LatLng> _coordinates;
        public double[] _slope;
        public String[] _slope_tag;
    }

    public static class MultiSport {
        public String name;
        public double dist;
        public long time;
    }

    public static class MultiSportData {
        public String sport;
        public ArrayList<MultiSportDataDetail> dataDetails = new ArrayList<>();
    }

    public static class MultiSportDataDetail {
        public String split;
        public String data;
        public String accTime;
    }

    /** A track map the user uploaded. */
    public static class Map {
        public String id;
        public String name;
        public String url;
    }

    public static class TrainingRecordIDDate {
        public String rid;
        public int recordType;

        public TrainingRecordIDDate(String rid, int recordType) {
            this.rid = rid;
            this.recordType = recordType;
        }
    }

    /** A comment on a record, with its author. */
    public static class Comment {
        public String id;
        public long uid;
        public String name;
        public String photo_img;
        public String comment;
        public String image;
        /** s */
        public long create_time;

        /**
         * Missing keys give "" for the strings and 0 for uid and create_time; nothing here throws.
         */
        public static Comment newInstance(JSONObject obj) {
            Comment c = new Comment();
            c.id = obj.optString("id");
            c.uid = obj.optLong("uid");
            c.name = obj.optString("name");
            c.photo_img = obj.optString("photo_img");
            c.comment = obj.optString("comment");
            c.image = obj.optString("image");
            c.create_time = obj.optLong("create_time");
            return c;
        }
    }

    /**
     * The upload source of a record, by its device id: 4 the phone's GPS, 8 a manual entry, 18 the
     * sport watch, 29 the dive watch. The value is kept per instance.
     */
    public static class UploadType {
        /**
         * A single shared instance; setValue on it changes what isManual and getString return for
         * everyone who holds it.
         */
        public static final UploadType ANDROID_MANUAL = new UploadType(8);

        private int value;

        private UploadType(int value) {
            this.value = value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public boolean isManual() {
            return value == 8;
        }

        /**
         * Only 18 has a label; every other value, 8 and 29 included, gives "".
         */
        public String getString() {
            switch (value) {
                case 18:
                    return "MWwatch";
                default:
                    return "";
            }
        }
    }

    /** The records of {"records":[...]}; entries that carry an error_type are left out. */
    public static ArrayList<TrainingRecord> getInstances(String json) {
        ArrayList<TrainingRecord> list = new ArrayList<>();
        try {
            // A body that is not JSON, or has no "records" array, throws here, and the method
            // returns the empty list.
            JSONArray records = new JSONObject(json).getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                // Entries with an error_type key are dropped whatever its value; for example,
                // {"error_type":0} is skipped too.
                if (obj.has("error_type")) continue;
                list.add(newInstance(obj));
            }
        } catch (Exception e) {
            // The catch is outside the loop, so a record whose parse throws ends the loop: records
            // already added are returned and later ones are lost.
            Log.e(TAG, "getInstances>> " + e);
        }
        return list;
    }

    /**
     * Builds one record from a single element of "records". Scalar fields use opt getters and fall
     * back to "" or 0. The nested arrays are read with getJSONObject, so an array element that is
     * not an object throws JSONException to the caller.
     */
    public static TrainingRecord newInstance(JSONObject obj) throws JSONException {
        TrainingRecord tr = new TrainingRecord();
        tr._id = obj.optString("record_id");
        tr._workout_type = obj.optInt("type_id");
        tr.recordType = obj.optInt("record_type");
        // A missing or malformed datetime_utc becomes 0 through parseUtc.
        tr._date_time_utc = parseUtc(obj.optString("datetime_utc"));
        tr._time_interval = obj.optLong("time_interval");
        tr._distance_km = obj.optDouble("distance_km", 0);
        tr._status = obj.optInt("status_id");
        tr._view_level = obj.optInt("view_level");
        tr._weather = obj.optString("weather");
        tr._place = obj.optString("place");
        tr._description = obj.optString("description");
        tr._shoed_id = obj.optString("shoes_id");
        tr._bike_id = obj.optString("bike_id");
        tr._upload_type = obj.optString("upload_type");
        tr._create_time = obj.optLong("create_time");
        tr.weather_type = obj.optInt("weather_type");
        tr.velocity_type = obj.optInt("velocity_type");
        tr.wave_type = obj.optInt("wave_type");
        tr.surface_temp = obj.optString("surface_temp");
        tr.dive_weight = obj.optString("dive_weight");
        tr.dive_visibility = obj.optString("dive_visibility");
        tr.cylinder = obj.optString("cylinder");
        tr.start_pressure = obj.optString("start_pressure");
        tr.end_pressure = obj.optString("end_pressure");
        tr.percentageO2_1 = obj.optString("percentageO2_1");

        JSONObject owner = obj.optJSONObject("owner");
        if (owner != null) {
            tr._owner.id = owner.optLong("id");
            tr._owner.name = owner.optString("name");
            tr._owner.photo_img = owner.optString("photo_img");
            // The server flag is numeric: only 1 means followed, so 0, 2 or a missing key give
            // false.
            tr._owner.is_followed = owner.optInt("is_followed") == 1;
        }
        tr._is_liked = obj.optBoolean("is_liked");
        JSONArray likes = obj.optJSONArray("likes");
        // The null check in the loop condition makes a missing array add nothing.
        for (int i = 0; likes != null && i < likes.length(); i++) {
            JSONObject l = likes.getJSONObject(i);
            Like like = new Like();
            like.setId(l.optString("id"));
            like.setName(l.optString("name"));
            like.setImgUrl(l.optString("img_url"));
            tr._likes.add(like);
        }
        JSONArray comments = obj.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            tr._comments.add(Comment.newInstance(comments.getJSONObject(i)));
        }
        JSONArray photos = obj.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            JSONObject p = photos.getJSONObject(i);
            PhotoItem item = new PhotoItem();
            item.url = p.optString("url");
            item.width = p.optInt("width");
            item.height = p.optInt("height");
            item.description = p.optString("description");
            tr._photos.add(item);
        }

        // The dive analysis is optional; see _ana for what stays when it is absent.
        JSONObject ana = obj.optJSONObject("ana");
        if (ana != null) {
            Analysis a = new Analysis();
            a.logIndex = ana.optInt("logIndex");
            a.diveType = ana.optInt("diveType");
            a.diveTime = ana.optInt("diveTime");
            a.maxDepth = ana.optDouble("maxDepth", 0);
            a.avgDepth = ana.optDouble("avgDepth", 0);
            a.minTemp = ana.optDouble("minTemp", 0);
            a.startUtc = ana.optLong("startUtc");
            a.startHour = ana.optInt("startHour");
            a.startMinute = ana.optInt("startMinute");
            a.endHour = ana.optInt("endHour");
            a.endMinute = ana.optInt("endMinute");
            a.startLat = ana.optDouble("startLat", 0);
            a.startLon = ana.optDouble("startLon", 0);
            JSONArray points = ana.optJSONArray("points");
            for (int i = 0; points != null && i < points.length(); i++) {
                JSONObject p = points.getJSONObject(i);
                // Each point keeps depth and temperature as floats, 0 when a key is missing, in
                // the order of the JSON array.
                a.points.add(new DivePoint((float) p.optDouble("depth", 0), (float) p.optDouble("temperature", 0)));
            }
            tr._ana = a;
        }
        return tr;
    }

    private static SimpleDateFormat utcFormat() {
        // Locale.US makes formatting and parsing independent of the device locale, and a new
        // formatter per call means no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static long parseUtc(String s) {
        try {
            // parse throws for null, empty or malformed text; all of those give 0.
            return utcFormat().parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The start time as "yyyy-MM-dd HH:mm:ss" GMT. */
    public String getDateTimeUTCStr() {
        // The inverse of parseUtc on the GMT clock, so a value parsed from datetime_utc formats
        // back to the same text.
        return utcFormat().format(new Date(_date_time_utc));
    }

    public String getTimeIntervalStr() {
        // Seconds as plain decimal text; for example, 3600 gives "3600".
        return String.valueOf(_time_interval);
    }

    /** Distance in metres. */
    public double getDistance() {
        // For example, 1.25 km gives 1250.0.
        return _distance_km * 1000;
    }

    public int getCadence() {
        return cadence;
    }

    public long getAvgRPM() {
        return avgRPM;
    }

    public int getUploadType() {
        try {
            // "18" gives 18; null, "" or any non-integer text gives 0.
            return Integer.parseInt(_upload_type);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getRaceId() {
        return raceItemId;
    }

    public int getRatingScore() {
        return ratingScore;
    }

    public String getRatingComment() {
        return ratingComment;
    }

    public String getRacePlanDeclaration() {
        return racePlanDeclaration;
    }

    public void addCommentByOwner(Comment comment) {
        // Appended at the end, after the comments from the server, unlike likes, which go to the
        // front.
        _comments.add(comment);
    }

    public void addLikeToFront(long uid, String name, String iconUrl) {
        Like like = new Like();
        // The uid is stored as decimal text so removeLike can match it against ids from the
        // server; for example, 42 becomes "42".
        like.setId(String.valueOf(uid));
        like.setName(name);
        like.setImgUrl(iconUrl);
        _likes.add(0, like);
    }

    public void removeLike(long uid) {
        // Walking backwards lets remove(i) run without skipping the entry that slides into i, and
        // every like with that id is removed, duplicates included.
        for (int i = _likes.size() - 1; i >= 0; i--) {
            if (String.valueOf(uid).equals(_likes.get(i).getId())) _likes.remove(i);
        }
    }
}
