package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in record endpoints of the web service: records made from uploaded dive GPX (device 29 ->
 * type 22, its analysis from the GPX metadata and depth/tempature track points), loading by id,
 * month search and the year/month summary, edit, delete, comments, likes, route and waypoints, and
 * the last upload time per device. A record is kept as the JSON the app reads (the "records" entries)
 * plus its owner "uid", its likers and comments. View level 1 is private: other users get
 * error_type 13 for it.
 */
class RecordApi {
    static final int ERROR_PRIVATE = 13;
    static final String DIVE_DEVICE = "29";

    static class Record {
        JSONObject json;
        String uid;
        Set<String> likers = new LinkedHashSet<>();
        List<JSONObject> comments = new ArrayList<>();
    }

    static void register(WebServer s) {
        Map<String, Record> records = s.state("records", LinkedHashMap::new);
        int[] nextId = s.state("next_record_id", () -> new int[]{1});
        s.recordCount = uid -> (int) records.values().stream().filter(rec -> rec.uid.equals(uid)).count();

        s.handle("createTrainingRecord.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            Record rec = new Record();
            rec.uid = a.uid;
            rec.json = new JSONObject().put("record_id", String.valueOf(nextId[0]++))
                    .put("upload_type", r.get("device_id")).put("create_time", System.currentTimeMillis() / 1000)
                    .put("view_level", 0).put("status_id", 0);
            if (DIVE_DEVICE.equals(r.get("device_id"))) {
                if (r.get("gpx_content") == null || !diveFromGpx(r.get("gpx_content"), rec.json)) return WebServer.FAIL;
            } else {
                rec.json.put("type_id", parseInt(r.get("type_id"))).put("datetime_utc", r.get("datetime_utc"))
                        .put("time_interval", parseLong(r.get("time_interval"))).put("distance_km", parseDouble(r.get("distance_km")));
            }
            update(rec.json, r);
            records.put(rec.json.getString("record_id"), rec);
            return new JSONObject().put("record_id", rec.json.getString("record_id")).toString();
        });
        s.handle("getTrainingRecord.php", r -> {
            WebServer.Account a = r.account();
            Record rec = records.get(r.get("record_id"));
            if (a == null || rec == null) return WebServer.FAIL;
            return new JSONObject().put("records", new JSONArray().put(reply(s, rec, a.uid))).toString();
        });
        s.handle("preloadTrainingRecords.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            JSONArray ids = new JSONArray(r.get("record_id")).getJSONArray(0);
            JSONArray list = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                Record rec = records.get(ids.getString(i));
                list.put(rec == null ? new JSONObject().put("error_type", 1) : reply(s, rec, a.uid));
            }
            return new JSONObject().put("records", list).toString();
        });
        s.handle("searchTrainingRecordWithDate.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            String owner = r.get("query_uid");
            long before = parseLong(r.get("before_date"));
            int limit = r.get("limit") == null ? Integer.MAX_VALUE : parseInt(r.get("limit"));
            List<Record> found = new ArrayList<>();
            for (Record rec : records.values()) {
                Calendar start = start(rec);
                if (owner != null && !owner.equals(rec.uid)) continue;
                if (r.get("year") != null && (start.get(Calendar.YEAR) != parseInt(r.get("year"))
                        || start.get(Calendar.MONTH) + 1 != parseInt(r.get("month")))) continue;
                if (before > 0 && start.getTimeInMillis() / 1000 >= before) continue;
                if (isPrivateFor(rec, a.uid)) continue;
                found.add(rec);
            }
            found.sort((x, y) -> Long.compare(start(y).getTimeInMillis(), start(x).getTimeInMillis()));
            JSONArray list = new JSONArray();
            for (Record rec : found.subList(0, Math.min(limit, found.size()))) list.put(reply(s, rec, a.uid));
            return new JSONObject().put("records", list).toString();
        });
        s.handle("getRecordSummary.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            TreeMap<Integer, TreeMap<Integer, Integer>> years = new TreeMap<>();
            for (Record rec : records.values()) {
                if (!rec.uid.equals(r.get("query_uid")) || isPrivateFor(rec, a.uid)) continue;
                Calendar start = start(rec);
                years.computeIfAbsent(start.get(Calendar.YEAR), y -> new TreeMap<>())
                        .merge(start.get(Calendar.MONTH) + 1, 1, Integer::sum);
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, TreeMap<Integer, Integer>> y : years.descendingMap().entrySet()) {
                JSONArray months = new JSONArray();
                int count = 0;
                for (Map.Entry<Integer, Integer> m : y.getValue().descendingMap().entrySet()) {
                    months.put(new JSONObject().put("month", m.getKey()).put("count", m.getValue()));
                    count += m.getValue();
                }
                list.put(new JSONObject().put("year", y.getKey()).put("count", count).put("months", months));
            }
            return new JSONObject().put("years", list).toString();
        });
        s.handle("updateTrainingRecord.php", r -> {
            Record rec = own(r, records);
            if (rec == null) return WebServer.FAIL;
            for (String key : new String[]{"weather", "place", "description"}) rec.json.put(key, "");
            if (r.get("type_id") != null) rec.json.put("type_id", parseInt(r.get("type_id")));
            if (r.get("datetime_utc") != null) rec.json.put("datetime_utc", r.get("datetime_utc"))
                    .put("time_interval", parseLong(r.get("time_interval"))).put("distance_km", parseDouble(r.get("distance_km")));
            update(rec.json, r);
            return WebServer.OK;
        });
        s.handle("deleteTrainingRecord.php", r -> {
            Record rec = own(r, records);
            if (rec == null) return WebServer.FAIL;
            records.remove(r.get("record_id"));
            return WebServer.OK;
        });
        s.handle("addCommentToRecord.php", r -> {
            WebServer.Account a = r.account();
            Record rec = records.get(r.get("record_id"));
            if (a == null || rec == null || isPrivateFor(rec, a.uid)) return WebServer.FAIL;
            String text = r.get("comment");
            if ((text == null || text.isEmpty()) && r.file("image") == null) return WebServer.FAIL;
            String id = rec.json.getString("record_id") + "_" + (rec.comments.size() + 1);
            JSONObject c = new JSONObject().put("id", id).put("uid", Long.parseLong(a.uid)).put("name", a.name)
                    .put("photo_img", a.imgUrl).put("comment", text == null ? "" : text)
                    .put("create_time", System.currentTimeMillis() / 1000);
            if (r.file("image") != null) {
                String path = "/download/comment/" + id + ".jpg";
                s.put(path, r.file("image"));
                c.put("image", "https://www.divelog.example" + path);
            }
            rec.comments.add(c);
            return new JSONObject().put("comment", c).toString();
        });
        s.handle("setRecordLike.php", r -> {
            WebServer.Account a = r.account();
            Record rec = records.get(r.get("record_id"));
            if (a == null || rec == null || isPrivateFor(rec, a.uid)) return WebServer.FAIL;
            if (!rec.likers.remove(a.uid)) rec.likers.add(a.uid);
            return new JSONObject().put("is_liked", rec.likers.contains(a.uid)).toString();
        });
        s.handle("getRecordMAP.php", r -> {
            Record rec = visible(r, records);
            return rec == null ? WebServer.FAIL : new JSONObject().put("coordinates", route(rec)).toString();
        });
        s.handle("getRecordWPT.php", r -> {
            Record rec = visible(r, records);
            return rec == null ? WebServer.FAIL : new JSONObject().put("coordinates", route(rec)).put("altitudes", new JSONArray())
                    .put("slope", new JSONArray()).put("slope_tag", new JSONArray()).toString();
        });
        s.handle("getGomoreData.php", r -> {
            // the training effect comes from heart-rate data, and no record here carries any
            return visible(r, records) == null ? WebServer.FAIL : "{\"error_type\":2}";
        });
        s.handle("getLastUploadTime.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            long last = 0;
            for (Record rec : records.values()) {
                if (rec.uid.equals(a.uid) && String.valueOf(r.get("device_id")).equals(rec.json.optString("upload_type"))) {
                    last = Math.max(last, start(rec).getTimeInMillis());
                }
            }
            return new JSONObject().put("last_upload_time", gmt().format(new Date(last))).toString();
        });
    }

    /** Fills a dive record from the GPX the app made of a watch log; false when it holds no dive. */
    static boolean diveFromGpx(String gpx, JSONObject json) throws Exception {
        Matcher meta = Pattern.compile("<metadata>(.*?)</metadata>", Pattern.DOTALL).matcher(gpx);
        if (!meta.find()) return false;
        Map<String, String> tags = new LinkedHashMap<>();
        Matcher tag = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(meta.group(1));
        while (tag.find()) tags.put(tag.group(1), tag.group(2).trim());
        if (!tags.containsKey("startUtc")) return false;
        JSONArray points = new JSONArray();
        Matcher trkpt = Pattern.compile("<trkpt>(.*?)</trkpt>", Pattern.DOTALL).matcher(gpx);
        while (trkpt.find()) {
            Matcher depth = Pattern.compile("<gpxtpx:depth>([^<]*)<").matcher(trkpt.group(1));
            Matcher temp = Pattern.compile("<gpxtpx:tempature>([^<]*)<").matcher(trkpt.group(1));
            if (depth.find() && temp.find()) {
                points.put(new JSONObject().put("depth", parseDouble(depth.group(1))).put("temperature", parseDouble(temp.group(1))));
            }
        }
        long startUtc = parseLong(tags.get("startUtc"));
        JSONObject ana = new JSONObject().put("startUtc", startUtc).put("points", points);
        for (String key : new String[]{"logIndex", "diveType", "diveTime", "startHour", "startMinute", "endHour", "endMinute"}) {
            ana.put(key, parseInt(tags.get(key)));
        }
        for (String key : new String[]{"maxDepth", "avgDepth", "minTemp", "startLat", "startLon", "endLat", "endLon"}) {
            ana.put(key, parseDouble(tags.get(key)));
        }
        json.put("type_id", 22).put("datetime_utc", gmt().format(new Date(startUtc * 1000)))
                .put("time_interval", ana.getInt("diveTime")).put("distance_km", 0)
                .put("percentageO2_1", tags.containsKey("percentageO2_1") ? tags.get("percentageO2_1") : "")
                .put("ana", ana);
        return true;
    }

    /** Copies the fields the app sends on create and update. */
    private static void update(JSONObject json, WebServer.Request r) throws Exception {
        String[][] ints = {{"status_id", "status_id"}, {"view_level", "view_level"}, {"weather_type", "weather_type"},
                {"velocity_type", "velocity_type"}, {"wave_type", "wave_type"}};
        for (String[] k : ints) if (r.get(k[0]) != null) json.put(k[1], parseInt(r.get(k[0])));
        for (String k : new String[]{"weather", "place", "description", "shoes_id", "bike_id", "surface_temp", "dive_weight",
                "dive_visibility", "cylinder", "start_pressure", "end_pressure"}) {
            if (r.get(k) != null) json.put(k, r.get(k));
        }
    }

    /** The record as the app reads it, for the viewing user: owner, likes and comments included. */
    private static JSONObject reply(WebServer s, Record rec, String viewer) throws Exception {
        if (isPrivateFor(rec, viewer)) return new JSONObject().put("error_type", ERROR_PRIVATE);
        WebServer.Account owner = s.accounts.get(rec.uid);
        JSONArray likes = new JSONArray();
        for (String uid : rec.likers) {
            WebServer.Account l = s.accounts.get(uid);
            likes.put(new JSONObject().put("id", uid).put("name", l.name).put("img_url", l.imgUrl));
        }
        return new JSONObject(rec.json.toString())
                .put("owner", new JSONObject().put("id", Long.parseLong(rec.uid)).put("name", owner.name).put("photo_img", owner.imgUrl))
                .put("is_liked", rec.likers.contains(viewer)).put("likes", likes).put("comments", new JSONArray(rec.comments));
    }

    private static boolean isPrivateFor(Record rec, String viewer) {
        return rec.json.optInt("view_level") == 1 && !rec.uid.equals(viewer);
    }

    private static Record own(WebServer.Request r, Map<String, Record> records) {
        WebServer.Account a = r.account();
        Record rec = records.get(r.get("record_id"));
        return a == null || rec == null || !rec.uid.equals(a.uid) ? null : rec;
    }

    private static Record visible(WebServer.Request r, Map<String, Record> records) {
        WebServer.Account a = r.account();
        Record rec = records.get(r.get("record_id"));
        return a == null || rec == null || isPrivateFor(rec, a.uid) ? null : rec;
    }

    /** The dive's start and end point, where the watch had a position. */
    private static JSONArray route(Record rec) throws Exception {
        JSONArray route = new JSONArray();
        JSONObject ana = rec.json.optJSONObject("ana");
        if (ana == null) return route;
        for (String p : new String[]{"start", "end"}) {
            double lat = ana.optDouble(p + "Lat", 0), lon = ana.optDouble(p + "Lon", 0);
            if (lat != 0 || lon != 0) route.put(new JSONArray().put(lat).put(lon));
        }
        return route;
    }

    private static Calendar start(Record rec) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        try {
            c.setTime(gmt().parse(rec.json.optString("datetime_utc")));
        } catch (Exception e) {
            c.setTimeInMillis(0);
        }
        return c;
    }

    private static SimpleDateFormat gmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static int parseInt(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static long parseLong(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double parseDouble(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
