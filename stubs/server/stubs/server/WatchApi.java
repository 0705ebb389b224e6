package stubs.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in part of the web service for the watch: the latest firmware of a watch bundle
 * (getDownloadFwVersion.php) and the firmware and EPO files served for download. The files are
 * plain bytes made here, not real firmware or GPS data. Not app code.
 */
public class WatchApi {
    public static final String EPO_PATH = "/download/SonyEpo/EPO.zip";

    static void register(WebServer s) {
        s.put(EPO_PATH, bytes("EPO", 1000));
        s.handle("getDownloadFwVersion.php", r -> {
            if (r.account() == null) return WebServer.FAIL;
            TreeMap<String, String> versions = firmwares(s).get(r.get("bundle"));
            if (versions == null) return WebServer.FAIL;
            Map.Entry<String, String> latest = versions.lastEntry();
            return new JSONObject().put("file_name", latest.getKey()).put("description", latest.getValue()).toString();
        });
    }

    /** Test setup: publishes firmware bundle+version (e.g. "ABC", "031"); returns the zip served. */
    public static byte[] addFirmware(WebServer s, String bundle, String version, String description) {
        String name = bundle + version;
        firmwares(s).computeIfAbsent(bundle, b -> new TreeMap<>()).put(name, description);
        byte[] zip = bytes(name, 700);
        s.put("/download/firmware/DiveStory/" + bundle + "/EOC05_" + name + ".zip", zip);
        return zip;
    }

    private static Map<String, TreeMap<String, String>> firmwares(WebServer s) {
        return s.state("firmwares", TreeMap::new);
    }

    /** size bytes: the label, then a counting pattern. */
    public static byte[] bytes(String label, int size) {
        byte[] b = new byte[size];
        byte[] l = label.getBytes();
        for (int i = 0; i < size; i++) b[i] = i < l.length ? l[i] : (byte) i;
        return b;
    }
}
