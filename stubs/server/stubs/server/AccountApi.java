package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in account endpoints of the web service: sign-in, passwords, profile and units, user info
 * and extra info, data-id transfer, country and city lists, sign-out, experiment feedback, the app
 * upgrade notice, and the terms page.
 */
class AccountApi {
    static final String DEFAULT_AVATAR = "http://www.runner-app.example/app/images/index_10.gif";
    /** The newest app version the service knows of. */
    static String currentAppVersion = "1.0";

    private static final Object[][] COUNTRIES = {
            {1, "Taiwan", new Object[][]{{101, "Taipei"}, {102, "Pingtung"}}},
            {2, "Japan", new Object[][]{{201, "Okinawa"}, {202, "Izu"}}},
            {3, "Philippines", new Object[][]{{301, "Cebu"}, {302, "Palawan"}}},
    };

    static void register(WebServer s) {
        s.put("/terms.html", "<html><body><h1>Terms of use</h1><p>Dive logs are kept for your account.</p></body></html>"
                .getBytes(StandardCharsets.UTF_8));

        s.handle("login.php", r -> {
            WebServer.Account a = s.accountByMail(String.valueOf(r.get("mail")));
            if (a == null || !a.password.equals(r.get("password"))) return WebServer.FAIL;
            a.signature = UUID.randomUUID().toString().replace("-", "");
            return new JSONObject().put("uid", a.uid).put("signature", a.signature).put("profile", profile(a)).toString();
        });
        s.handle("forgetPwd.php", r -> {
            WebServer.Account a = s.accountByMail(String.valueOf(r.get("mail")));
            if (a == null) return WebServer.FAIL;
            a.resetMails++;
            return new JSONObject().put("mail", a.mail).toString();
        });
        s.handle("resetUserPwd.php", r -> {
            WebServer.Account a = r.account();
            String pwd = r.get("new_password");
            if (a == null || pwd == null || pwd.isEmpty()) return WebServer.FAIL;
            a.password = pwd;
            return WebServer.OK;
        });
        s.handle("getUserInfo.php", r -> {
            WebServer.Account a = r.account();
            return a == null ? WebServer.FAIL : new JSONObject().put("profile", profile(a)).toString();
        });
        s.handle("getUserExtraInfo.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            return new JSONObject().put("user_extra", new JSONObject().put("log_cnt", s.recordCount.applyAsInt(a.uid))).toString();
        });
        s.handle("updateUserData.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            if (r.get("name") != null) a.name = r.get("name");
            a.unit = Integer.parseInt(r.get("unit"));
            a.countryId = Integer.parseInt(r.get("country_id"));
            a.cityId = Integer.parseInt(r.get("city_id"));
            if (r.file("photo") != null) {
                String path = "/download/photo/" + a.uid + "_" + System.nanoTime() + ".jpg";
                s.put(path, r.file("photo"));
                a.imgUrl = "https://www.divelog.example" + path;
            }
            return new JSONObject().put("profile", profile(a)).toString();
        });
        s.handle("transferUserData.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            for (WebServer.Account from : s.accounts.values()) {
                if (from.dataId.equals(r.get("data_id"))) {
                    a.syncedDataId = from.dataId;
                    return new JSONObject().put("data_id", from.dataId).toString();
                }
            }
            return WebServer.FAIL;
        });
        s.handle("getCountryList.php", r -> {
            JSONArray list = new JSONArray();
            for (Object[] c : COUNTRIES) list.put(new JSONObject().put("id", c[0]).put("name", c[1]));
            return new JSONObject().put("countries", list).toString();
        });
        s.handle("getCityList.php", r -> {
            for (Object[] c : COUNTRIES) {
                if (!String.valueOf(c[0]).equals(r.get("country_id"))) continue;
                JSONArray list = new JSONArray();
                for (Object[] city : (Object[][]) c[2]) list.put(new JSONObject().put("id", city[0]).put("name", city[1]));
                return new JSONObject().put("cities", list).toString();
            }
            return WebServer.FAIL;
        });
        s.handle("logout.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            a.signature = null;
            return WebServer.OK;
        });
        s.handle("experimentFeedback.php", r -> {
            WebServer.Account a = r.account();
            if (a == null) return WebServer.FAIL;
            a.feedbacks++;
            return WebServer.OK;
        });
        s.handle("getAppUpgradeNotice.php", r -> {
            if (r.account() == null) return WebServer.FAIL;
            boolean old = compareVersion(String.valueOf(r.get("version")), currentAppVersion) < 0;
            return new JSONObject().put("version_state", old ? 1 : 0)
                    .put("state_msg", old ? "Version " + currentAppVersion + " is available" : "")
                    .put("current_version", currentAppVersion).toString();
        });
    }

    static JSONObject profile(WebServer.Account a) throws Exception {
        return new JSONObject().put("uid", a.uid).put("name", a.name).put("img_url", a.imgUrl)
                .put("unit", a.unit).put("country_id", a.countryId).put("city_id", a.cityId);
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = num(x, i) - num(y, i);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
