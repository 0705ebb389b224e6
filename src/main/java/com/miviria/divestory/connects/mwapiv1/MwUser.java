/*
 * Builds the account requests. login, forgetPwd, getCountryList and getCityList send only auth
 * plus their own fields and so work while signed out; most other requests go through
 * runAccountCommand and need a stored signature, uid and password. updateUserData is the one
 * multipart request, so it builds its auth, token and uid parts itself and may attach a photo
 * file. Every request ends in MwBase.post, whose RetVal is FAIL unless the server answers 200
 * without a non-zero error_type.
 */
package com.miviria.divestory.connects.mwapiv1;

import android.util.Log;

import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.utils.prefs.MwPref;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds and sends the account requests. Requests for a signed-in user start with auth, token and
 * uid and return FAIL without any network call when the stored signature, uid or password is null.
 */
public class MwUser extends MwBase {

	public MwUser(MwPref mw_pref) {
		super(mw_pref);
	}

	/**
	 * The same null test that accountPairs applies, used here for the request built by hand.
	 */
	private boolean isLogout() {
		return _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null;
	}

	private MwBase.RetVal fail() {
		MwBase.RetVal ret = new MwBase.RetVal();
		// RetVal already starts as FAIL; the assignment leaves it unchanged.
		ret.err_type = MwBase.ErrorType.FAIL;
		return ret;
	}

	/**
	 * Sends the password itself rather than a token and reads nothing from the stored account.
	 */
	public MwBase.RetVal login(String mail, String password) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("mail", mail));
		nameValuePairs.add(new BasicNameValuePair("password", password));

		return runCommand("login.php", nameValuePairs);
	}

	public MwBase.RetVal forgetPwd(String mail) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("mail", mail));

		return runCommand("forgetPwd.php", nameValuePairs);
	}

	public MwBase.RetVal resetUserPwd(String password) {
		// The new password goes out as new_password, while the token is still made from the stored
		// password.
		return runAccountCommand("resetUserPwd.php", "new_password", password);
	}

	public MwBase.RetVal getUserInfo() {
		return runAccountCommand("getUserInfo.php");
	}

	public MwBase.RetVal getUserExtraInfo() {
		return runAccountCommand("getUserExtraInfo.php");
	}

	public MwBase.RetVal updateUserData(UserProfile profile, File photo) {
		// profile must not be null: its name is read here, before the sign-out check, and every
		// call is logged at error level.
		Log.e(TAG, "updateUserData>> " + profile.name + ", photo>> " + photo);
		if (isLogout()) return fail();

		MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// These three parts use StringBody without an explicit charset, unlike name, which is
			// sent as UTF-8 text.
			multipartContent.addPart("auth", new StringBody(getAuth()));
			multipartContent.addPart("token", new StringBody(getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
			multipartContent.addPart("uid", new StringBody(_mw_pref.getUid()));
			// name is sent only when set; unit, country_id and city_id are always sent as decimal
			// text.
			if (profile.name != null)
				multipartContent.addPart("name", new StringBody(profile.name, "text/plain", Charset.forName("UTF-8")));
			multipartContent.addPart("unit", new StringBody(String.valueOf(profile.unit)));
			multipartContent.addPart("country_id", new StringBody(String.valueOf(profile.country_id)));
			multipartContent.addPart("city_id", new StringBody(String.valueOf(profile.city_id)));
			// The photo is attached only when it names an existing regular file; a missing path or
			// a directory is skipped without notice.
			if (photo != null && photo.isFile())
				multipartContent.addPart("photo", new FileBody(photo));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// A charset failure while building the parts returns FAIL before any call is made.
			return fail();
		}

		return runCommand("updateUserData.php", multipartContent);
	}

	public MwBase.RetVal transferUserData(String dataId) {
		return runAccountCommand("transferUserData.php", "data_id", dataId);
	}

	public MwBase.RetVal getCountryList() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Only auth is sent, so the list can be fetched before login.
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));

		return runCommand("getCountryList.php", nameValuePairs);
	}

	public MwBase.RetVal getCityList(int countryId) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("country_id", String.valueOf(countryId)));

		return runCommand("getCityList.php", nameValuePairs);
	}

	public MwBase.RetVal logout() {
		return runAccountCommand("logout.php");
	}

	public MwBase.RetVal experimentFeedback() {
		return runAccountCommand("experimentFeedback.php");
	}

	public MwBase.RetVal getAppUpgradeNotice() {
		// The version field comes from the stored preference, not from the package.
		return runAccountCommand("getAppUpgradeNotice.php", "version", _mw_pref.getAppVersion());
	}

	public MwBase.RetVal getDownloadFwVersion(String bundle) {
		return runAccountCommand("getDownloadFwVersion.php", "bundle", bundle);
	}
}
