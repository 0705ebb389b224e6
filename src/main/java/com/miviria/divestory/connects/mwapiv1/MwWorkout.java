package com.miviria.divestory.connects.mwapiv1;

import com.miviria.divestory.utils.prefs.MwPref;

import org.apache.http.NameValuePair;

import java.util.List;

public class MwWorkout extends MwBase {
    public MwWorkout(MwPref mw_pref) {
        super(mw_pref);
    }

    /** The user's record count by year and month ({"years":[...]}). */
    public RetVal getRecordSummary(String query_uid) {
        return runRecordCommand(BASE_URL, "getRecordSummary.php", "query_uid", query_uid);
    }

    /** The training effect scores of a record. */
    public RetVal getGomoreData(String rid) {
        return runRecordCommand(BASE_URL, "getGomoreData.php", "record_id", rid);
    }

    /** Records by id; record_ids is the JSON list [["id1", "id2"]]. */
    public RetVal getRecordDetail(String php, String record_ids) {
        return runRecordCommand("https://www.divelog.example/api/divestory_v1/", php, "record_id", record_ids);
    }

    private RetVal runRecordCommand(String base, String php, String name, String value) {
        List<NameValuePair> nameValuePairs = accountPairs(name, value);
        if (nameValuePairs == null) {
            return new RetVal();
        }
        return runCommandNew(base, php, nameValuePairs);
    }
}
