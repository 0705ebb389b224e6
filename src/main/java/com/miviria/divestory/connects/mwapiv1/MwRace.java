package com.miviria.divestory.connects.mwapiv1;

import com.miviria.divestory.utils.prefs.MwPref;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Race, event and track requests. Every request starts with auth, token and uid; a method returns
 * FAIL without any network call when the stored account is incomplete.
 */
public class MwRace extends MwBase {

    public MwRace(MwPref pref) {
        super(pref);
    }

    public MwBase.RetVal getActiveOnlineRace() {
        return runAccountCommand("getActiveOnlineRace.php");
    }

    public MwBase.RetVal getBestRaces(String queryId) {
        return runAccountCommand("getBestRaces.php", "query_id", queryId);
    }

    /** Events of one month (1-12) in one country. */
    public MwBase.RetVal getMonthEvents(int year, int month, int countryId) {
        return runAccountCommand("getMonthEvents.php", "year", String.valueOf(year), "month", String.valueOf(month),
                "country_id", String.valueOf(countryId));
    }

    /** Events that the given record reached. */
    public MwBase.RetVal getRecordEvents(String rid) {
        return runAccountCommand("getRecordEvents.php", "record_id", rid);
    }

    /** The GPX tracks this user uploaded. */
    public MwBase.RetVal getUploadTracks() {
        return runAccountCommand("getUploadTracks.php");
    }

    public MwBase.RetVal putHikingTrack(String filePath, String name) {
        List<NameValuePair> nameValuePairs = accountPairs("name", name);
        if (nameValuePairs == null)
            return new MwBase.RetVal();
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            Charset utf8 = Charset.forName("UTF-8");
            for (NameValuePair pair : nameValuePairs)
                entity.addPart(pair.getName(), new StringBody(pair.getValue(), utf8));
            entity.addPart("gpx", new FileBody(new File(filePath)));
            return runCommand("putHikingTrack.php", entity);
        } catch (Exception e) {
            e.printStackTrace();
            return new MwBase.RetVal();
        }
    }
}
