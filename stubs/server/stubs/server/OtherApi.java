package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in endpoints of the web service for messages, the push token, friends, feedback reports,
 * store carts and order returns, events (by month, and the month total a record reached), races,
 * challenges and uploaded GPX tracks. Lists the
 * service keeps (races, events, challenges, race results, orders, carts, feedback reports) live in
 * {@link WebServer#state} under the names below, as JSON objects a test may add.
 */
class OtherApi {
    static final String[] BANKS = {"First Bank", "Harbour Bank", "Coral Savings"};

    static List<JSONObject> list(WebServer s, String key) {
        return s.state(key, ArrayList::new);
    }

    static void register(WebServer s) {
        Map<String, List<JSONObject>> messages = s.state("messages", HashMap::new);
        Map<String, String> tokens = s.state("registration_ids", HashMap::new);
        Map<String, Set<String>> follows = s.state("follows", HashMap::new);
        Map<String, List<JSONObject>> tracks = s.state("tracks", HashMap::new);

        s.handle("syncRegistrationId.php", r -> {
            if (r.account() == null || r.get("registration_id") == null || r.get("registration_id").isEmpty()) return WebServer.FAIL;
            tokens.put(r.get("uid"), r.get("registration_id"));
            return WebServer.OK;
        });
        s.handle("getChannelMessages.php", r -> {
            if (r.account() == null) return WebServer.FAIL;
            List<JSONObject> list = messages.get(r.get("channel_id") + ":" + r.get("channel_type"));
            return new JSONObject().put("messages", new JSONArray(list == null ? new ArrayList<>() : list)).toString();
        });
        s.handle("postChannelMessage.php", r -> {
            WebServer.Account a = r.account();
            if (a == null || (r.get("message") == null && r.file("image") == null)) return WebServer.FAIL;
            List<JSONObject> list = messages.computeIfAbsent(r.get("channel_id") + ":" + r.get("channel_type"), k -> new ArrayList<>());
            JSONObject m = new JSONObject().put("message_id", list.size() + 1).put("uid", a.uid).put("name", a.name)
                    .put("message", r.get("message") == null ? "" : r.get("message")).put("create_time", now());
            if (r.file("image") != null) {
                String path = "/download/message/" + r.get("channel_id") + "_" + (list.size() + 1) + ".jpg";
                s.put(path, r.file("image"));
                m.put("img_url", "https://www.divelog.example" + path);
            }
            list.add(m);
            return m.toString();
        });
        s.handle("getFriendInfo.php", r -> {
            WebServer.Account a = r.account();
            WebServer.Account f = s.accounts.get(r.get("friend_uid"));
            if (a == null || f == null) return WebServer.FAIL;
            return AccountApi.profile(f).toString();
        });
        s.handle("followFriend.php", r -> {
            WebServer.Account a = r.account();
            if (a == null || !s.accounts.containsKey(r.get("friend_uid"))) return WebServer.FAIL;
            follows.computeIfAbsent(a.uid, k -> new HashSet<>()).add(r.get("friend_uid"));
            return WebServer.OK;
        });
        s.handle("unfollowFriend.php", r -> {
            WebServer.Account a = r.account();
            if (a == null || !follows.getOrDefault(a.uid, new HashSet<>()).remove(r.get("friend_uid"))) return WebServer.FAIL;
            return WebServer.OK;
        });
        s.handle("getFeedbackReports.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            int start = Integer.parseInt(r.get("start")), limit = Integer.parseInt(r.get("limit"));
            JSONArray page = new JSONArray();
            int i = 0;
            for (JSONObject report : list(s, "feedback_reports")) {
                if (!a.uid.equals(report.optString("uid"))) continue;
                if (i >= start && i < start + limit) page.put(report);
                i++;
            }
            return new JSONObject().put("reports", page).toString();
        });
        s.handle("getCartItems.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            JSONArray items = new JSONArray();
            int total = 0;
            for (JSONObject item : list(s, "cart_items")) {
                if (!a.uid.equals(item.optString("uid"))) continue;
                items.put(item);
                total += item.optInt("price") * item.optInt("quantity");
            }
            return new JSONObject().put("items", items).put("total", total).toString();
        });
        s.handle("getCartItemsCount.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            int count = 0;
            for (JSONObject item : list(s, "cart_items"))
                if (a.uid.equals(item.optString("uid"))) count += item.optInt("quantity");
            return new JSONObject().put("cart_count", count).toString();
        });
        s.handle("getOrderReturnForm.php", r -> {
            JSONObject order = order(s, r);
            if (order == null) return WebServer.FAIL;
            JSONArray products = new JSONArray();
            JSONArray items = order.getJSONArray("products");
            for (int i = 0; i < items.length(); i++) {
                JSONObject p = items.getJSONObject(i);
                products.put(new JSONObject().put("product_id", p.getInt("product_id")).put("name", p.getString("name"))
                        .put("quantity", p.getInt("quantity")).put("returnable", p.optBoolean("returned") ? 0 : 1));
            }
            return new JSONObject().put("order_id", order.getLong("order_id")).put("pickup", order.getJSONObject("pickup"))
                    .put("products", products).put("need_bank", order.optInt("need_bank"))
                    .put("banks", new JSONArray(BANKS)).toString();
        });
        s.handle("setOrderReturn.php", r -> {
            JSONObject order = order(s, r);
            if (order == null || r.get("desc") == null || r.get("desc").isEmpty() || r.get("product_ids").isEmpty()) return WebServer.FAIL;
            if (order.optInt("need_bank") == 1)
                for (String f : new String[]{"bank_account_name", "bank_account_no", "bank_name", "bank_branch"})
                    if (r.get(f) == null || r.get(f).isEmpty()) return WebServer.FAIL;
            JSONArray items = order.getJSONArray("products");
            List<JSONObject> chosen = new ArrayList<>();
            for (String id : r.get("product_ids").split(",")) {
                JSONObject found = null;
                for (int i = 0; i < items.length(); i++)
                    if (String.valueOf(items.getJSONObject(i).getInt("product_id")).equals(id)) found = items.getJSONObject(i);
                if (found == null || found.optBoolean("returned")) return WebServer.FAIL;
                chosen.add(found);
            }
            for (JSONObject p : chosen) p.put("returned", true);
            order.put("return_desc", r.get("desc")).put("return_bank", r.get("bank_name"));
            return WebServer.OK;
        });
        s.handle("getMonthEvents.php", r -> {
            if (r.account() == null) return WebServer.FAIL;
            String month = String.format("%s-%02d", r.get("year"), Integer.parseInt(r.get("month")));
            JSONArray events = new JSONArray();
            for (JSONObject e : list(s, "events"))
                if (e.getString("date").startsWith(month) && e.optString("country_id").equals(r.get("country_id"))) events.put(e);
            return new JSONObject().put("events", events).toString();
        });
        s.handle("getActiveOnlineRace.php", r -> {
            if (r.account() == null) return WebServer.FAIL;
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            JSONArray races = new JSONArray();
            for (JSONObject race : list(s, "races"))
                if (race.getString("start_date").compareTo(today) <= 0 && race.getString("end_date").compareTo(today) >= 0) races.put(race);
            return new JSONObject().put("races", races).toString();
        });
        s.handle("getBestRaces.php", r -> {
            if (r.account() == null || !s.accounts.containsKey(r.get("query_id"))) return WebServer.FAIL;
            Map<String, JSONObject> best = new HashMap<>();
            for (JSONObject res : list(s, "race_results")) {
                if (!res.getString("uid").equals(r.get("query_id"))) continue;
                JSONObject b = best.get(res.getString("race_id"));
                if (b == null || res.getLong("official_time") < b.getLong("official_time")) best.put(res.getString("race_id"), res);
            }
            JSONArray out = new JSONArray();
            for (JSONObject race : list(s, "races")) {
                JSONObject b = best.get(race.getString("race_id"));
                if (b != null) out.put(new JSONObject().put("race_id", race.getString("race_id")).put("race_name", race.getString("race_name"))
                        .put("record_id", b.getString("record_id")).put("official_time", b.getLong("official_time")));
            }
            return new JSONObject().put("best_races", out).toString();
        });
        s.handle("getChallengeInfo.php", r -> {
            if (r.account() == null) return WebServer.FAIL;
            for (JSONObject c : list(s, "challenges"))
                if (c.getString("challenge_id").equals(r.get("challenge_id"))) {
                    JSONObject info = new JSONObject(c.toString());
                    info.put("member_count", c.getJSONArray("members").length()).remove("members");
                    return new JSONObject().put("challenge", info).toString();
                }
            return WebServer.FAIL;
        });
        s.handle("getRecordEvents.php", r -> {
            WebServer.Account a = r.account();
            Map<String, RecordApi.Record> records = s.state("records", HashMap::new);
            RecordApi.Record rec = records.get(r.get("record_id"));
            if (a == null || rec == null || !a.uid.equals(rec.uid)) return WebServer.FAIL;
            String month = rec.json.optString("datetime_utc").substring(0, 7);
            int count = 0;
            double km = 0;
            long seconds = 0;
            for (RecordApi.Record other : records.values()) {
                if (!other.uid.equals(a.uid) || !other.json.optString("datetime_utc").startsWith(month)) continue;
                count++;
                km += other.json.optDouble("distance_km", 0);
                seconds += other.json.optLong("time_interval");
            }
            JSONObject event = new JSONObject().put("event_num", String.valueOf(count)).put("distance", (int) Math.round(km * 1000))
                    .put("duration", seconds).put("year", Integer.parseInt(month.substring(0, 4))).put("month", Integer.parseInt(month.substring(5)));
            return new JSONObject().put("events", new JSONArray().put(event)).toString();
        });
        s.handle("putHikingTrack.php", r -> {
            WebServer.Account a = r.account();
            if (a == null || r.file("gpx") == null || r.get("name") == null) return WebServer.FAIL;
            List<JSONObject> mine = tracks.computeIfAbsent(a.uid, k -> new ArrayList<>());
            String id = a.uid + "_" + (mine.size() + 1);
            s.put("/download/gpx/" + id + ".gpx", r.file("gpx"));
            JSONObject t = new JSONObject().put("id", id).put("name", r.get("name"))
                    .put("url", "https://www.divelog.example/download/gpx/" + id + ".gpx");
            mine.add(t);
            return t.toString();
        });
        s.handle("getUploadTracks.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            return new JSONObject().put("tracks", new JSONArray(tracks.getOrDefault(a.uid, new ArrayList<>()))).toString();
        });
    }

    /** The order named by order_id when it belongs to the signed-in account. */
    private static JSONObject order(WebServer s, WebServer.Request r) throws Exception {
        WebServer.Account a = r.account();
        if (a == null) return null;
        for (JSONObject o : list(s, "orders"))
            if (String.valueOf(o.getLong("order_id")).equals(r.get("order_id")) && a.uid.equals(o.getString("uid"))) return o;
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
