/*
 * Sends the club challenge request: getChallengeInfo builds the auth, token and uid fields itself,
 * adds challenge_id, and posts them as a URL-encoded form through runCommand.
 */
package com.miviria.divestory.connects.mwapiv1;

import com.miviria.divestory.utils.prefs.MwPref;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** Club requests, starting with auth, token and uid; FAIL without a call when signed out. */
public class MwClub extends MwBase {

    public MwClub(MwPref pref) {
        super(pref);
    }

    public MwBase.RetVal getChallengeInfo(String challengeId) {
        // Any of signature, uid or password being null counts as signed out; a new RetVal already
        // holds FAIL, so no network call is made.
        if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null)
            return new MwBase.RetVal();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
        // The token is the hex SHA-1 of the stored signature followed by the password.
        nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
        nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
        nameValuePairs.add(new BasicNameValuePair("challenge_id", challengeId));
        return runCommand("getChallengeInfo.php", nameValuePairs);
    }
}
