package com.miviria.divestory.connects.mwapiv1;

import com.miviria.divestory.utils.prefs.MwPref;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Race, event and track requests. Every request starts with auth, token and uid; a method returns
 * FAIL without any network call when the stored account is incomplete.
 */
public class MwRace extends MwBase {

    public MwRace(MwPref pref) {
        super(pref);
    }

    private List<NameValuePair> accountPairs(String... fields) {
        if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null)
            return null;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
        nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
        nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
        for (int i = 0; i + 1 < fields.length; i += 2)
            nameValuePairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        return nameValuePairs;
    }

    private MwBase.RetVal run(String php, String... fields) {
        List<NameValuePair> nameValuePairs = accountPairs(fields);
        if (nameValuePairs == null)
            return new MwBase.RetVal();
        return runCommand(php, nameValuePairs);
    }

    public MwBase.RetVal getActiveOnlineRace() {
        return run("getActiveOnlineRace.php");
    }

    public MwBase.RetVal getBestRaces(String queryId) {
        return run("getBestRaces.php", "query_id", queryId);
    }

    /** Events of one month (1-12) in one country. */
    public MwBase.RetVal getMonthEvents(int year, int month, int countryId) {
        return run("getMonthEvents.php", "year", String.valueOf(year), "month", String.valueOf(month),
                "country_id", String.valueOf(countryId));
    }

    /** Events that the given record reached. */
    public MwBase.RetVal getRecordEvents(String rid) {
        return run("getRecordEvents.php", "record_id", rid);
    }

    /** The GPX tracks this user uploaded. */
    public MwBase.RetVal getUploadTracks() {
        return run("getUploadTracks.php");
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
