/*
 * Wraps the server's training-record, photo, comment, like and record-log endpoints as blocking
 * calls that each return a MwBase.RetVal. Every public method first checks that _mw_pref holds a
 * signature, uid and password, and many also check for a non-empty id; if a check fails it returns
 * a FAIL result and makes no request. Otherwise it adds auth, token and uid as the first three
 * parameters, then the endpoint's own fields. Requests are sent as a url-encoded NameValuePair
 * list, or as a MultipartEntity when a file or explicitly UTF-8 text has to be sent, and go
 * through the inherited runCommand or runCommandNew. The methods that create, update or delete
 * records call cleanUserStatic, but only after the result reports OK.
 */
package com.miviria.divestory.connects.mwapiv1;

import android.text.TextUtils;
import android.util.Log;

import com.miviria.divestory.datas.PhotoItem;
import com.miviria.divestory.datas.RaceRecord;
import com.miviria.divestory.datas.TrainingRecord;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the record-level calls on top of MwWorkout. The class declares only constants. Credentials
 * come from the inherited _mw_pref, and requests go out through the inherited runCommand (script
 * name only) or runCommandNew (explicit base URL plus script name).
 */
public class MwRecord extends MwWorkout {
	
	/**
	 * Device id sent only by createTrainingRecordByGPXNew2. The other upload and log methods pass
	 * their device id as a string literal written inline.
	 */
	private static final String DEVICE_ID = "29";
	/**
	 * Shared by queryTrainingRecordByDate, queryTrainingRecordByMonth and
	 * queryRaceTrainingRecordByDate. They differ only in the locate_type and filter fields they
	 * put in the request.
	 */
	private static final String SEARCH_TRAINING_RECORD_WITH_DATE = "searchTrainingRecordWithDate.php";
	private static final String CREATE_RECORD_PHOTO = "createRecordPhoto.php";
	/**
	 * Used by both updateRecordPhoto and updateRecordPhotoNew. Only the latter adds a
	 * rotation_angle field to the same script.
	 */
	private static final String UPDATE_RECORD_PHOTO = "updateRecordPhoto.php";
	private static final String ADD_COMMENT_TO_RECORD = "addCommentToRecord.php";
	/**
	 * Shared by addEventCommentV2, addShareComment and addShareCommentNew. The two share variants
	 * add a record_type field of "3" that addEventCommentV2 does not send.
	 */
	private static final String ADD_COMMENT_FOR_SHARE = "addEventCommentV2.php";
	private static final String SETUP_RECORD_PRIVACY = "setupRecordPrivacy.php";

	/**
	 * Hands the preferences to the superclass and stores nothing here. Each method reads
	 * signature, uid and password through _mw_pref at call time rather than caching them in this
	 * object.
	 */
	public MwRecord(MwPref mw_pref) {
		super(mw_pref);
	}

	/**
	 * Fetches one record by id. A null or empty rid fails before any credentials are read. It
	 * sends version "2" and goes through runCommandNew with an explicit base URL instead of
	 * runCommand.
	 */
	public MwBase.RetVal getTrainingRecord(String rid) {
		// TextUtils.isEmpty treats null and "" alike, so neither reaches the server. The three
		// credential checks come first because the token and uid parameters below are built
		// directly from those values.
		if (TextUtils.isEmpty(rid) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		// The token is computed anew on every call by getToken from the stored signature and
		// password. Nothing about it is kept between requests.
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("record_id", rid));
		nameValuePairs.add(new BasicNameValuePair("version", "2"));
				
		return runCommandNew("https://www.divelog.example/api/divestory_v1/", "getTrainingRecord.php", nameValuePairs);
	}
	
	/**
	 * Creates a record from already summarised fields as a plain form post, with no file part.
	 * Optional text fields are skipped when null or empty, so the server never receives a blank
	 * value for them. log_utc is sent only when positive, so 0 leaves the field out.
	 */
	public MwBase.RetVal createTrainingRecord(TrainingRecord rec, int device, long log_utc){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}		
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("type_id", String.valueOf(rec._workout_type)));
		nameValuePairs.add(new BasicNameValuePair("device_id", "8"));
		nameValuePairs.add(new BasicNameValuePair("datetime_utc", rec.getDateTimeUTCStr()));
		nameValuePairs.add(new BasicNameValuePair("time_interval", rec.getTimeIntervalStr()));
		// The stored _distance_km is sent unchanged. createTrainingRecordByGPX instead derives
		// this value by dividing getDistance() by 1000.0.
		nameValuePairs.add(new BasicNameValuePair("distance_km", String.valueOf(rec._distance_km)));
		nameValuePairs.add(new BasicNameValuePair("status_id", String.valueOf(rec._status)));
		if(!TextUtils.isEmpty(rec._shoed_id))
			nameValuePairs.add(new BasicNameValuePair("shoes_id", rec._shoed_id));
		nameValuePairs.add(new BasicNameValuePair("view_level", String.valueOf(rec._view_level)));
		if(!TextUtils.isEmpty(rec._weather))
			nameValuePairs.add(new BasicNameValuePair("weather", rec._weather));
		if(!TextUtils.isEmpty(rec._place))
			nameValuePairs.add(new BasicNameValuePair("place", String.valueOf(rec._place)));
		if(!TextUtils.isEmpty(rec._description))
			nameValuePairs.add(new BasicNameValuePair("description", rec._description));
		if (log_utc > 0) 
			nameValuePairs.add(new BasicNameValuePair("log_utc", String.valueOf(log_utc)));
		// A race link is sent only when raceItemId is non-empty and not the string "0". For
		// example, raceItemId null or "0" produces just isRace=0, with no race_item_id or
		// official_time. TextUtils.equals would also accept a null, but isEmpty has already
		// filtered that case.
		if (!TextUtils.isEmpty(rec.raceItemId) && !TextUtils.equals(rec.raceItemId, "0")) {
			nameValuePairs.add(new BasicNameValuePair("isRace", "1"));
			nameValuePairs.add(new BasicNameValuePair("race_item_id", rec.raceItemId));
			nameValuePairs.add(new BasicNameValuePair("official_time", String.valueOf(rec.raceOfficialTime)));
		} else {
			nameValuePairs.add(new BasicNameValuePair("isRace", "0"));
		}
		
		// The create call is posted by script name only. Its RetVal is returned as is after the
		// optional cleanUserStatic step.
		MwBase.RetVal ret = runCommand("createTrainingRecord.php", nameValuePairs);
		// cleanUserStatic runs only when the result reports OK. A failed or rejected create leaves
		// whatever it clears untouched.
		if (ret.isOK()) {
			cleanUserStatic();
		}
		
		return ret;
	}
	
	/**
	 * Uploads the track file at fpath as a multipart request together with the record's summary
	 * fields. fpath must name an existing regular file; otherwise the method returns FAIL without
	 * contacting the server. The binary file at binfpath is attached as part "bin" only on the
	 * branch where _upload_type is "18", and only if it names an existing file.
	 */
	public MwBase.RetVal createTrainingRecordByGPX(TrainingRecord rec, String fpath, int device, long log_utc, String binfpath){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		File fileTarget = new File(fpath);
		// isFile is false both for a missing path and for a directory, so both are rejected before
		// any part is built.
		if (!fileTarget.isFile()) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		// In httpmime, BROWSER_COMPATIBLE mode writes only Content-Disposition and Content-Type
		// headers for each part. The file parts therefore go out with the plain headers a browser
		// form upload would use.
		MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// StringBody(String) without a charset uses httpmime's default of US-ASCII, which is
			// enough for ids and tokens. The free-text fields further down pass UTF-8 explicitly
			// so that non-ASCII text keeps its characters.
			multipartContent.addPart("auth", new StringBody(getAuth()));
			multipartContent.addPart("token", new StringBody(getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
			multipartContent.addPart("uid", new StringBody(_mw_pref.getUid()));
			multipartContent.addPart("type_id", new StringBody(String.valueOf(rec._workout_type)));
			Log.e(TAG, "createTrainingRecordByGPX type_id: " + rec._workout_type);

			// MANUFACTURER and MODEL describe the phone running the app. On the "18" branch they
			// are joined as ble_device; on the other branch they become device_name.
			String manufacturer = android.os.Build.MANUFACTURER;
			String modelName = android.os.Build.MODEL;
			// upload from the watch
			if ("18".equals(rec._upload_type)) {
				multipartContent.addPart("device_id", new StringBody(rec._upload_type));
				multipartContent.addPart("ble_device", new StringBody(manufacturer + " " + modelName));

				String deviceName = rec.isMultiSport ? "MWwatch 2" : "MWwatch";
				multipartContent.addPart("device_name", new StringBody(deviceName));

				// new File(binfpath) throws NullPointerException for a null path. That exception
				// is outside the UnsupportedEncodingException handler, so callers that reach this
				// branch must pass a non-null binfpath.
				File binfile = new File(binfpath);
				if (binfile.isFile() && binfpath != "") {
					multipartContent.addPart("bin", new FileBody(binfile));
				}
			} else {
				// Any upload type other than "18" is sent with the fixed id "4" and the phone's
				// manufacturer and model as device_name. rec._upload_type itself is not sent on
				// this branch.
				multipartContent.addPart("device_id", new StringBody("4"));
				multipartContent.addPart("device_name", new StringBody(manufacturer + " " + modelName));
			}
			// The distance sent next is getDistance() / 1000.0. The 1000.0 forces floating-point
			// division, so a value of 5230 is sent as "5.23" rather than being truncated to "5".
			multipartContent.addPart("time_interval", new StringBody(rec.getTimeIntervalStr()));
			// upload distance in km unit
			multipartContent.addPart("distance_km", new StringBody(String.valueOf(rec.getDistance() / 1000.0)));
			
			multipartContent.addPart("status_id", new StringBody(String.valueOf(rec._status)));
			if(!TextUtils.isEmpty(rec._shoed_id))
				multipartContent.addPart("shoes_id", new StringBody(rec._shoed_id));
			multipartContent.addPart("view_level", new StringBody(String.valueOf(rec._view_level)));
			if(!TextUtils.isEmpty(rec._weather))
				multipartContent.addPart("weather", new StringBody(rec._weather, "text/plain", Charset.forName("UTF-8")));
			if(!TextUtils.isEmpty(rec._place))
				multipartContent.addPart("place", new StringBody(rec._place, "text/plain", Charset.forName("UTF-8")));
			if(!TextUtils.isEmpty(rec._description))
				multipartContent.addPart("description", new StringBody(rec._description, "text/plain", Charset.forName("UTF-8")));
			if (log_utc > 0) 
				multipartContent.addPart("log_utc", new StringBody(String.valueOf(log_utc)));
			// The track file is the last part added. If an exception is thrown earlier, the method
			// returns before this part is attached and before any request is made.
			multipartContent.addPart("file", new FileBody(fileTarget));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		MwBase.RetVal ret = runCommand("createTrainingRecord.php", multipartContent);
		if (ret.isOK()) {
			cleanUserStatic();
		}

		return ret;
	}

	/**
	 * Sends the track as inline text in gpx_content instead of as a file part, together with
	 * cadence and gpx_ver "2". Unlike createTrainingRecordByGPX it also sends datetime_utc and the
	 * stored _distance_km. It does not check fpath against the file system.
	 */
	public MwBase.RetVal createTrainingRecordByGPXNew(TrainingRecord rec, String fpath, int device, long log_utc, String binfpath, String gpx_content){
		Log.e(TAG, "createTrainingRecordByGPXNew");
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		String manufacturer = android.os.Build.MANUFACTURER;
		String modelName = android.os.Build.MODEL;
		MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			multipartContent.addPart("auth", new StringBody(getAuth()));
			multipartContent.addPart("token", new StringBody(getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
			multipartContent.addPart("uid", new StringBody(_mw_pref.getUid()));
			multipartContent.addPart("type_id", new StringBody(String.valueOf(rec._workout_type)));



			// This branch matches the one in createTrainingRecordByGPX except that no ble_device
			// part is added. Only device_id, device_name and the optional bin file are sent.
			if ("18".equals(rec._upload_type)) {
				multipartContent.addPart("device_id", new StringBody(rec._upload_type));

				String deviceName = rec.isMultiSport ? "MWwatch 2" : "MWwatch";
				multipartContent.addPart("device_name", new StringBody(deviceName));

				// As in the earlier upload method, a null binfpath makes new File throw
				// NullPointerException outside the catch. An existing file is required before the
				// "bin" part is added.
				File binfile = new File(binfpath);
				if (binfile.isFile() && binfpath != "") {
					multipartContent.addPart("bin", new FileBody(binfile));
				}
			} else {
				multipartContent.addPart("device_id", new StringBody("4"));
				multipartContent.addPart("device_name", new StringBody(manufacturer + " " + modelName));
				Log.e(TAG, "DebugCreateTrainingRecord cadence: " + rec.getCadence());
			}


			multipartContent.addPart("datetime_utc", new StringBody(rec.getDateTimeUTCStr()));
			multipartContent.addPart("time_interval", new StringBody(rec.getTimeIntervalStr()));
			multipartContent.addPart("distance_km", new StringBody(String.valueOf(rec._distance_km)));
			multipartContent.addPart("status_id", new StringBody(String.valueOf(rec._status)));
			if(!TextUtils.isEmpty(rec._shoed_id))
				multipartContent.addPart("shoes_id", new StringBody(rec._shoed_id));
			multipartContent.addPart("view_level", new StringBody(String.valueOf(rec._view_level)));
			if(!TextUtils.isEmpty(rec._weather))
				multipartContent.addPart("weather", new StringBody(rec._weather, "text/plain", Charset.forName("UTF-8")));
			if(!TextUtils.isEmpty(rec._place))
				multipartContent.addPart("place", new StringBody(rec._place, "text/plain", Charset.forName("UTF-8")));
			if(!TextUtils.isEmpty(rec._description))
				multipartContent.addPart("description", new StringBody(rec._description, "text/plain", Charset.forName("UTF-8")));
			if (log_utc > 0)
				multipartContent.addPart("log_utc", new StringBody(String.valueOf(log_utc)));
			if(!TextUtils.isEmpty(gpx_content)){
				// A null or empty gpx_content is left out entirely. The request then carries only
				// the summary fields, cadence and gpx_ver.
				multipartContent.addPart("gpx_content", new StringBody(gpx_content));
			}
			// cadence is read from the rec.cadence field and always sent, even when it is zero.
			// gpx_ver "2" is likewise added unconditionally.
			multipartContent.addPart("cadence", new StringBody(String.valueOf(rec.cadence)));
			multipartContent.addPart("gpx_ver", new StringBody("2"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		MwBase.RetVal ret = runCommand("createTrainingRecord.php", multipartContent);
		if (ret.isOK()) {
			cleanUserStatic();
		}

		return ret;
	}
	
	/**
	 * Updates the existing record identified by rec._id; an empty id fails locally. isLocked=true
	 * leaves datetime_utc, time_interval and distance_km out of the request.
	 * isDiveBasicDisabled=true adds nine dive-condition fields. The request goes through
	 * runCommandNew, and cleanUserStatic follows only when the result is OK.
	 */
	public MwBase.RetVal updateTrainingRecord(TrainingRecord rec, boolean isLocked, boolean isDiveBasicDisabled)
	{
		if (TextUtils.isEmpty(rec._id) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("record_id", rec._id));
		nameValuePairs.add(new BasicNameValuePair("type_id", String.valueOf(rec._workout_type)));
		// Locked records keep their time and distance
		if (!isLocked) {
			nameValuePairs.add(new BasicNameValuePair("datetime_utc", rec.getDateTimeUTCStr()));
			nameValuePairs.add(new BasicNameValuePair("time_interval", rec.getTimeIntervalStr()));
			nameValuePairs.add(new BasicNameValuePair("distance_km", String.valueOf(rec._distance_km)));
		}
		nameValuePairs.add(new BasicNameValuePair("status_id", String.valueOf(rec._status)));
		// Shoe or Bike by workout type
		if (rec._workout_type == 7) {
			nameValuePairs.add(new BasicNameValuePair("shoes_id", "-1"));
			if (!TextUtils.isEmpty(rec._bike_id)) {
				nameValuePairs.add(new BasicNameValuePair("bike_id", rec._bike_id));
			}
		} else {
			nameValuePairs.add(new BasicNameValuePair("bike_id", "-1"));
			if (!TextUtils.isEmpty(rec._shoed_id)) {
				nameValuePairs.add(new BasicNameValuePair("shoes_id", rec._shoed_id));
			}
		}
		nameValuePairs.add(new BasicNameValuePair("view_level", String.valueOf(rec._view_level)));
		if(!TextUtils.isEmpty(rec._weather))
			nameValuePairs.add(new BasicNameValuePair("weather", rec._weather));
		if(!TextUtils.isEmpty(rec._place))
			nameValuePairs.add(new BasicNameValuePair("place", String.valueOf(rec._place)));
		if(!TextUtils.isEmpty(rec._description))
			nameValuePairs.add(new BasicNameValuePair("description", rec._description));

		// Same race rule as createTrainingRecord. Without a usable raceItemId, only isRace=0 is
		// sent, and race_item_id and official_time are omitted.
		if (!TextUtils.isEmpty(rec.raceItemId) && !TextUtils.equals(rec.raceItemId, "0")) {
			nameValuePairs.add(new BasicNameValuePair("isRace", "1"));
			nameValuePairs.add(new BasicNameValuePair("race_item_id", rec.raceItemId));
			nameValuePairs.add(new BasicNameValuePair("official_time", String.valueOf(rec.raceOfficialTime)));
		} else {
			nameValuePairs.add(new BasicNameValuePair("isRace", "0"));
		}

		// The dive fields are sent only when isDiveBasicDisabled is true. When it is false, none
		// of the nine fields is transmitted, whatever values rec holds.
		if (isDiveBasicDisabled) {
			nameValuePairs.add(new BasicNameValuePair("weather_type", String.valueOf(rec.weather_type)));
			nameValuePairs.add(new BasicNameValuePair("velocity_type", String.valueOf(rec.velocity_type)));
			nameValuePairs.add(new BasicNameValuePair("wave_type", String.valueOf(rec.wave_type)));
			nameValuePairs.add(new BasicNameValuePair("surface_temp", String.valueOf(rec.surface_temp)));

			nameValuePairs.add(new BasicNameValuePair("dive_weight", String.valueOf(rec.dive_weight)));
			nameValuePairs.add(new BasicNameValuePair("dive_visibility", String.valueOf(rec.dive_visibility)));
			nameValuePairs.add(new BasicNameValuePair("cylinder", String.valueOf(rec.cylinder)));
			nameValuePairs.add(new BasicNameValuePair("start_pressure", String.valueOf(rec.start_pressure)));
			nameValuePairs.add(new BasicNameValuePair("end_pressure", String.valueOf(rec.end_pressure)));
		}
				
		// cleanUserStatic runs only after an OK result, as in the create methods. A failed update
		// leaves it unchanged.
		MwBase.RetVal ret = runCommandNew("https://www.divelog.example/api/divestory_v1/", "updateTrainingRecord.php", nameValuePairs);
		if (ret.isOK()) {
			cleanUserStatic();
		}
		
		return ret;
	}
	
	/**
	 * Deletes a record by id. rid is logged before the guard, so a rejected null or empty id still
	 * appears in the log. The result is returned only after the OK-only cleanUserStatic step.
	 */
	public MwBase.RetVal deleteTrainingRecord(String rid){
		Log.e(TAG, "deleteTrainingRecord>> " + rid);
		if (TextUtils.isEmpty(rid) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("record_id", rid));
		
		MwBase.RetVal ret = runCommand("deleteTrainingRecord.php", nameValuePairs);
		if (ret.isOK()) {
			cleanUserStatic();
		}
		
		return ret;
	}

	/**
	 * Asks for the last upload time under the fixed device id "4". getLastUploadTimeByDevice sends
	 * the same request with a device id chosen by the caller.
	 */
	public MwBase.RetVal getLastUploadTime() {

		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("device_id", "4"));

		return runCommand("getLastUploadTime.php", nameValuePairs);
	}
	
	/**
	 * Pages through records older than last_date, with at most limit entries. locate_type 4 adds
	 * query_uid only when queryid is non-null, and locate_type 8 adds club_id. Any other type
	 * sends no filter id. For example, (123456, 8, "5", 20) sends locate_type=8, club_id=5,
	 * limit=20 and before_date=123456.
	 */
	public MwBase.RetVal queryTrainingRecordByDate(long last_date, int locate_type, String queryid, int limit){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("locate_type", String.valueOf(locate_type)));
		if(locate_type == 4 && queryid != null)
			nameValuePairs.add(new BasicNameValuePair("query_uid", queryid));
		if(locate_type == 8)
			nameValuePairs.add(new BasicNameValuePair("club_id", queryid));
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		nameValuePairs.add(new BasicNameValuePair("before_date", String.valueOf(last_date)));
		
		return runCommandNew("https://www.divelog.example/api/divestory_v1/", SEARCH_TRAINING_RECORD_WITH_DATE, nameValuePairs);
	}

	/**
	 * Always uses locate_type 7. When queryid is null it falls back to the signed-in user's own
	 * uid, so query_uid is always present. year and month are sent only when both differ from -1;
	 * for example, year=-1 with month=5 sends neither.
	 */
	public MwBase.RetVal queryTrainingRecordByMonth(long last_date, String queryid, int limit, int year, int month){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("locate_type", String.valueOf(7)));
		if(queryid != null)
			nameValuePairs.add(new BasicNameValuePair("query_uid", queryid));
		else
			nameValuePairs.add(new BasicNameValuePair("query_uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		nameValuePairs.add(new BasicNameValuePair("before_date", String.valueOf(last_date)));
		if(year != -1 && month != -1){
			nameValuePairs.add(new BasicNameValuePair("year", String.valueOf(year)));
			nameValuePairs.add(new BasicNameValuePair("month", String.valueOf(month)));
		}

		return runCommandNew("https://www.divelog.example/api/divestory_v1/", SEARCH_TRAINING_RECORD_WITH_DATE, nameValuePairs);
	}
	
	/**
	 * Lists records linked to one race with locate_type 6. The same last_date is sent twice, as
	 * before_date and as before_date_update. race_id is passed as given, including null.
	 */
	public MwBase.RetVal queryRaceTrainingRecordByDate(String race_id, long last_date, int limit){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("locate_type", String.valueOf(6))); // get race records
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		nameValuePairs.add(new BasicNameValuePair("before_date", String.valueOf(last_date)));
		nameValuePairs.add(new BasicNameValuePair("before_date_update", String.valueOf(last_date)));
		nameValuePairs.add(new BasicNameValuePair("race_id", race_id));
		
		return runCommandNew("https://www.divelog.example/api/divestory_v1/", SEARCH_TRAINING_RECORD_WITH_DATE, nameValuePairs);
	}
	
	/**
	 * Builds the record_id parameter by hand as a nested array of quoted ids, in list order. An
	 * empty list produces [[]], and a null list throws NullPointerException at rids.size(). The
	 * result goes through runCommandNew to the preload script.
	 */
	public MwBase.RetVal loadTrainingRecords(ArrayList<TrainingRecord.TrainingRecordIDDate> rids){
		
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));

		// record_id: [["id1", "id2"]]
		String rids_str = "[[";
		for (int i = 0; i < rids.size(); i++) {
			if (i > 0) {
				rids_str += ", ";
			}
			rids_str += "\"" + String.valueOf(rids.get(i).rid) + "\"";
		}
		
		rids_str += "]]";
		
		nameValuePairs.add(new BasicNameValuePair("record_id", rids_str));
		
		return runCommandNew("https://www.divelog.example/api/divestory_v1/", "preloadTrainingRecords.php", nameValuePairs);
	}

	/**
	 * Sends two arrays built from the same list in the same order, so position i in record_id
	 * matches position i in record_types. For example, entries (rid 11, type 2) and (rid 42, type
	 * 5) give [["11", "42"]] and [["2", "5"]]. version is fixed at "5".
	 */
	public MwBase.RetVal getWallRecordDetail(ArrayList<TrainingRecord.TrainingRecordIDDate> rids) {
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null
				|| _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token",
				getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		// record_id: [["id1", "id2"]]
		String rids_str = "[[";
		for (int i = 0; i < rids.size(); i++) {
			if (i > 0) {
				rids_str += ", ";
			}
			rids_str += "\"" + String.valueOf(rids.get(i).rid) + "\"";
		}
		rids_str += "]]";
		nameValuePairs.add(new BasicNameValuePair("record_id", rids_str));

		String rtypes_str = "[[";
		for (int i = 0; i < rids.size(); i++) {
			if (i > 0) {
				rtypes_str += ", ";
			}
			rtypes_str += "\"" + String.valueOf(rids.get(i).recordType) + "\"";
		}
		rtypes_str += "]]";
		nameValuePairs.add(new BasicNameValuePair("record_types",
				rtypes_str));
		nameValuePairs.add(new BasicNameValuePair("version", "5"));
				
		return runCommand("GetWallRecordDetail.php", nameValuePairs);
	}

	/**
	 * Unlike getTrainingRecord, rid is not checked for emptiness here, so an empty or null id
	 * still produces a request. getRecordMap and getRecordAnn build exactly the same parameters
	 * for their own scripts.
	 */
	public MwBase.RetVal getRecordWPT(String rid) {
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null
				|| _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token",
				getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("record_id", rid));
		
		return runCommand("getRecordWPT.php", nameValuePairs);
	}

	/**
	 * Same request as getRecordWPT, sent to the getRecordMAP.php script.
	 */
	public MwBase.RetVal getRecordMap(String rid) {
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null
				|| _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token",
				getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("record_id", rid));
		
		return runCommand("getRecordMAP.php", nameValuePairs);
	}

	/**
	 * Same request as getRecordWPT, sent to the getRecordAnn.php script.
	 */
	public MwBase.RetVal getRecordAnn(String rid) {
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null
				|| _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token",
				getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("record_id", rid));

		return runCommand("getRecordAnn.php", nameValuePairs);
	}
	
	/**
	 * Creates a race result linked to race_rec._item_id, which must be non-empty. On an OK result
	 * it copies the server's race_record_id into race_rec._id, so the caller's object is changed
	 * in place.
	 */
	public MwBase.RetVal createRaceRecord(RaceRecord race_rec){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		// This check runs after the credential check. Both failures produce the same FAIL result
		// and cannot be told apart.
		if (TextUtils.isEmpty(race_rec._item_id)) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("race_item_id", race_rec._item_id));
		nameValuePairs.add(new BasicNameValuePair("official_time_interval", String.valueOf(race_rec._offical_time_interval)));
		nameValuePairs.add(new BasicNameValuePair("total_people_num", String.valueOf(race_rec._total_people)));
		nameValuePairs.add(new BasicNameValuePair("total_rank", String.valueOf(race_rec._total_rank)));
		nameValuePairs.add(new BasicNameValuePair("grp_people_num", String.valueOf(race_rec._grp_people)));
		nameValuePairs.add(new BasicNameValuePair("grp_rank", String.valueOf(race_rec._grp_rank)));
		if(!TextUtils.isEmpty(race_rec._description))
			nameValuePairs.add(new BasicNameValuePair("description", race_rec._description));
		
		MwBase.RetVal ret = runCommand("createRaceRecord.php", nameValuePairs);
		if (ret.isOK()) {
			cleanUserStatic();
			
			// Keep the id the server gave the new race record
			JSONObject json;
			// If the body is not JSON, or race_record_id is absent or null, race_rec._id keeps its
			// old value while the returned result still reports OK. The JSONException is caught
			// without changing ret.
			try {
				json = new JSONObject(ret.ret_str);
				// isNull is true both for a missing key and for an explicit JSON null. getString
				// also turns a numeric id such as 57 into "57".
				if (!json.isNull("race_record_id")) {
					race_rec._id = json.getString("race_record_id");
				}
			} catch (JSONException e) {
			}
		}
		
		return ret;
	}
	
	/**
	 * Uploads a photo for record rid. item.urlThumbnail is opened as a local file path and must
	 * name an existing regular file; otherwise FAIL is returned. is_cert is sent as the string
	 * "true" or "false". A description is attached as UTF-8 only when it is non-empty.
	 */
	public MwBase.RetVal createRecordPhoto(String rid, PhotoItem item, boolean is_cert){

		if (TextUtils.isEmpty(rid) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		File fileTarget = new File(item.urlThumbnail);
		if (!fileTarget.isFile()) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			multipartContent.addPart("auth", new StringBody(getAuth()));
			multipartContent.addPart("token", new StringBody(getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
			multipartContent.addPart("uid", new StringBody(_mw_pref.getUid()));
			multipartContent.addPart("record_id", new StringBody(rid));
			if(is_cert)
				multipartContent.addPart("is_cert", new StringBody("true"));
			else
				multipartContent.addPart("is_cert", new StringBody("false"));
			if(item.description != null && !TextUtils.isEmpty(item.description))
				multipartContent.addPart("description", new StringBody(item.description, "text/plain", Charset.forName("UTF-8")));
			multipartContent.addPart("image", new FileBody(fileTarget));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		return runCommand(CREATE_RECORD_PHOTO, multipartContent);
	}
	
	/**
	 * Edits a photo's description and rotation. A null description is sent as an empty value
	 * rather than omitted, so the description field is always present. rotation_angle is always
	 * sent, including 0.
	 */
	public MwBase.RetVal updateRecordPhotoNew(String pid, String description, int rotation_angle){
		if (TextUtils.isEmpty(pid) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("photo_id", pid));	
		if(description == null)
			nameValuePairs.add(new BasicNameValuePair("description", ""));
		else
			nameValuePairs.add(new BasicNameValuePair("description", description));		
		nameValuePairs.add(new BasicNameValuePair("rotation_angle", String.valueOf(rotation_angle)));
		
		return runCommand(UPDATE_RECORD_PHOTO, nameValuePairs);
	}
	
	/**
	 * Same request as updateRecordPhotoNew without rotation_angle. A null description again
	 * becomes an empty value.
	 */
	public MwBase.RetVal updateRecordPhoto(String pid, String description){
		if (TextUtils.isEmpty(pid) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("photo_id", pid));	
		if(description == null)
			nameValuePairs.add(new BasicNameValuePair("description", ""));
		else
			nameValuePairs.add(new BasicNameValuePair("description", description));		
		
		return runCommand(UPDATE_RECORD_PHOTO, nameValuePairs);
	}
	
	/**
	 * Deletes one photo by id. An empty pid fails locally before any request.
	 */
	public MwBase.RetVal deleteRecordPhoto(String pid){
		if (TextUtils.isEmpty(pid) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("photo_id", pid));
		
		return runCommand("deleteRecordPhoto.php", nameValuePairs);
	}

	/**
	 * Posts a comment as multipart so that the text can travel as UTF-8 and an image can be
	 * attached. A null comment is omitted. The image is added only when file is non-null and an
	 * existing regular file, so a missing file leaves a text-only comment. rid is not checked, and
	 * String.valueOf turns a null rid into "null".
	 */
	public MwBase.RetVal addCommentToRecord(String rid, String comment, File file){
		Log.e(TAG, "addCommentToRecord rid>> " + rid + ", comment>> " + comment + ", file>> " + file);
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			multipartContent.addPart("auth", new StringBody(getAuth()));
			multipartContent.addPart("token", new StringBody(getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
			multipartContent.addPart("uid", new StringBody(_mw_pref.getUid()));
			multipartContent.addPart("record_id", new StringBody(String.valueOf(rid)));
			if(comment != null)
				multipartContent.addPart("comment", new StringBody(comment, "text/plain", Charset.forName("UTF-8")));
			if(file != null && file.isFile())
				multipartContent.addPart("image", new FileBody(file));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.OK;
			return ret;
		}

		return runCommand(ADD_COMMENT_TO_RECORD, multipartContent);
	}
	
	/**
	 * Lists a record's comments, sending version "2". An empty rid fails locally.
	 */
	public MwBase.RetVal getRecordComments(String rid){
		if (TextUtils.isEmpty(rid) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("record_id", rid));
		nameValuePairs.add(new BasicNameValuePair("version", String.valueOf(2)));
		
		return runCommand("getRecordCommentList.php", nameValuePairs);
	}

	/**
	 * Comments on a timeline event as a plain form post. comment_content is passed as given, and
	 * eventFeed_type and link_id are sent as decimal strings.
	 */
	public MwBase.RetVal addEventComment(long timeline_id, String comment_content, int eventFeed_type, long link_id) {
		if (TextUtils.isEmpty(String.valueOf(timeline_id)) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("timeline_id", String.valueOf(timeline_id)));
		nameValuePairs.add(new BasicNameValuePair("comment_content", comment_content));
		nameValuePairs.add(new BasicNameValuePair("eventFeed_type", String.valueOf(eventFeed_type)));
		nameValuePairs.add(new BasicNameValuePair("link_id", String.valueOf(link_id)));

		return runCommand("addEventComment.php", nameValuePairs);
	}

	/**
	 * Comments on an event feed entry by event_feed_id alone. The comment is sent as an ordinary
	 * form value, not as an explicit UTF-8 part.
	 */
	public MwBase.RetVal addEventCommentV2(long eventFeedId, String commentContent) {
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("event_feed_id", String.valueOf(eventFeedId)));
		nameValuePairs.add(new BasicNameValuePair("comment_content", commentContent));

		return runCommand(ADD_COMMENT_FOR_SHARE, nameValuePairs);
	}

	/**
	 * Same script and fields as addEventCommentV2, plus record_type "3".
	 */
	public MwBase.RetVal addShareComment(long eventFeedId, String commentContent) {
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("record_type", "3"));
		nameValuePairs.add(new BasicNameValuePair("event_feed_id", String.valueOf(eventFeedId)));
		nameValuePairs.add(new BasicNameValuePair("comment_content", commentContent));

		return runCommand(ADD_COMMENT_FOR_SHARE, nameValuePairs);
	}

	/**
	 * Multipart version of addShareComment. It adds an optional UTF-8 comment and an optional
	 * image, which is attached only when file is non-null and an existing regular file.
	 */
	public MwBase.RetVal addShareCommentNew(long eventFeedId, String commentContent, File file) {
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			multipartContent.addPart("auth", new StringBody(getAuth()));
			multipartContent.addPart("token", new StringBody(getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
			multipartContent.addPart("uid", new StringBody(_mw_pref.getUid()));
			multipartContent.addPart("record_type", new StringBody("3"));
			multipartContent.addPart("event_feed_id", new StringBody(String.valueOf(eventFeedId)));

			if (commentContent != null)
				multipartContent.addPart("comment_content", new StringBody(commentContent, "text/plain", Charset.forName("UTF-8")));
			if (file != null && file.isFile())
				multipartContent.addPart("image", new FileBody(file));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.OK;
			return ret;
		}

		return runCommand(ADD_COMMENT_FOR_SHARE, multipartContent);
	}

	/**
	 * Sends a like for one record with version "2". An empty rid fails locally.
	 */
	public MwBase.RetVal setRecordLike(String rid) {
		if (TextUtils.isEmpty(rid) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("record_id", rid));
		nameValuePairs.add(new BasicNameValuePair("version", String.valueOf(2)));
		
		return runCommand("setRecordLike.php", nameValuePairs);
	}

	/**
	 * Likes a timeline event with like_type fixed at "13". like_id is sent under the name
	 * timeline_id, together with eventFeed_type and link_id.
	 */
	public MwBase.RetVal setEventLike(long like_id, int eventFeed_type, long link_id) {
		if (TextUtils.isEmpty(String.valueOf(like_id)) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("like_type", "13"));

		nameValuePairs.add(new BasicNameValuePair("timeline_id", String.valueOf(like_id)));
		nameValuePairs.add(new BasicNameValuePair("eventFeed_type", String.valueOf(eventFeed_type)));
		nameValuePairs.add(new BasicNameValuePair("link_id", String.valueOf(link_id)));

		return runCommand("setEventLike.php", nameValuePairs);
	}

	/**
	 * Likes an event feed entry by id. The id is logged under the "DebugShare" tag before the
	 * credential check.
	 */
	public MwBase.RetVal setEventLikeV2(long eventFeedId) {
		Log.e("DebugShare", "setEventLikeV2 eventFeedId>> " + eventFeedId);
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("event_feed_id", String.valueOf(eventFeedId)));

		return runCommand("setEventLikeV2.php", nameValuePairs);
	}

	/**
	 * Same script as setEventLikeV2, with record_type "3" added and shareId sent as event_feed_id.
	 */
	public MwBase.RetVal setShareLike(long shareId) {
		Log.e("DebugShare", "setShareLike shareId>> " + shareId);
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("record_type", "3"));
		nameValuePairs.add(new BasicNameValuePair("event_feed_id", String.valueOf(shareId)));

		return runCommand("setEventLikeV2.php", nameValuePairs);
	}

	/**
	 * Likes one comment by id. An empty cid fails locally.
	 */
	public MwBase.RetVal setCommentLike(String cid) {
		if (TextUtils.isEmpty(cid) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("comment_id", cid));
		
		return runCommand("setCommentLike.php", nameValuePairs);
	}
	
	/**
	 * Adds a log entry keyed by log_utc under device id "4". version and msg are sent only when
	 * non-empty. cancalRecordLog, ChangeStateRecLog, giveupRecordLog and confirmRecordLog send the
	 * same log_utc and device_id pair to their own scripts.
	 */
	public MwBase.RetVal createRecordLog(long log_utc, String version, String msg){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("log_utc", String.valueOf(log_utc)));
		nameValuePairs.add(new BasicNameValuePair("device_id", "4"));
		
		if(version != null && !TextUtils.isEmpty(version))
			nameValuePairs.add(new BasicNameValuePair("version", version));
		if(msg != null && !TextUtils.isEmpty(msg))
			nameValuePairs.add(new BasicNameValuePair("msg", msg));

		return runCommand("addRecLog.php", nameValuePairs);
	}
	
	/**
	 * Sends only log_utc and device id "4", to cancelRecLog.php.
	 */
	public MwBase.RetVal cancalRecordLog(long log_utc){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("log_utc", String.valueOf(log_utc)));
		nameValuePairs.add(new BasicNameValuePair("device_id", "4"));
		
		return runCommand("cancelRecLog.php", nameValuePairs);
	}

	/**
	 * Same key fields as cancalRecordLog, plus the caller's state as a decimal string.
	 */
	public MwBase.RetVal ChangeStateRecLog(long log_utc, int state){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("log_utc", String.valueOf(log_utc)));
		nameValuePairs.add(new BasicNameValuePair("device_id", "4"));
		nameValuePairs.add(new BasicNameValuePair("state", String.valueOf(state)));

		return runCommand("ChangeStateRecLog.php", nameValuePairs);
	}
	
	// Just Add To Log
	public MwBase.RetVal AddEventLog(String event, String msg){
		// event and msg are added as given. Unlike createRecordLog, there is no emptiness check on
		// them.
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("event", event));
		nameValuePairs.add(new BasicNameValuePair("msg", msg));
		
		return runCommand("addEventLog.php", nameValuePairs);
	}
	
	/**
	 * Differs from cancalRecordLog only in the script it calls: cancelAppRecLog.php instead of
	 * cancelRecLog.php.
	 */
	public MwBase.RetVal giveupRecordLog(long log_utc){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("log_utc", String.valueOf(log_utc)));
		nameValuePairs.add(new BasicNameValuePair("device_id", "4"));
		
		return runCommand("cancelAppRecLog.php", nameValuePairs);
	}
	
	/**
	 * Sends the same log_utc and device id "4" pair as the other log calls, to confirmRecLog.php.
	 */
	public MwBase.RetVal confirmRecordLog(long log_utc){
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("log_utc", String.valueOf(log_utc)));
		nameValuePairs.add(new BasicNameValuePair("device_id", "4"));
		
		return runCommand("confirmRecLog.php", nameValuePairs);
	}

	/**
	 * Same script as getLastUploadTime, but device_id comes from the caller and is passed
	 * unchecked.
	 */
	public MwBase.RetVal getLastUploadTimeByDevice(String device_id) {
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("device_id", device_id));

		return runCommand("getLastUploadTime.php", nameValuePairs);
	}

	/**
	 * Requests event records, passing start_date and limit through as decimal strings.
	 */
	public MwBase.RetVal getEventRecord(long start_date, long limit) {
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null
				|| _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token",
				getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("start_date",
				String.valueOf(start_date)));
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(limit)));

		return runCommand("GetEventRecord.php", nameValuePairs);
	}
	
	/**
	 * locate_type chooses which filter id is sent: 4 adds query_uid, 8 or 9 adds club_id, and 10
	 * adds share_id, each only when queryid is non-null. Other types ignore queryid. Two separate
	 * paging cursors are sent, before_date and event_before_date. For example, (123456, 9, "7",
	 * 20, 0) sends club_id=7.
	 */
	public MwBase.RetVal getWallRecord(long last_date, int locate_type,
		String queryid, int limit, long event_last_date) {

		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null
				|| _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		Log.d(TAG, "getWallRecord, locate_type: " + locate_type + ", query_uid: " + queryid + ", limit: " + limit);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token",
				getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("locate_type",
				String.valueOf(locate_type)));
		if (locate_type == 4 && queryid != null)
			nameValuePairs.add(new BasicNameValuePair("query_uid", queryid));
		if ((locate_type == 8 || locate_type == 9) && queryid != null)
			nameValuePairs.add(new BasicNameValuePair("club_id", queryid));
		if (locate_type == 10 && queryid != null)
			nameValuePairs.add(new BasicNameValuePair("share_id", queryid));
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		nameValuePairs.add(new BasicNameValuePair("before_date", String.valueOf(last_date)));
		nameValuePairs.add(new BasicNameValuePair("event_before_date", String.valueOf(event_last_date)));
		// use_app_n_read and version are fixed values sent on every wall request, whatever the
		// locate_type.
		nameValuePairs.add(new BasicNameValuePair("use_app_n_read", "1"));
		nameValuePairs.add(new BasicNameValuePair("version", "4"));
 
		return runCommand("GetWallRecord.php", nameValuePairs);
	}
	
	/**
	 * Sets a record's privacy. The id goes out under the name rid rather than record_id, and
	 * privacy is passed as given.
	 */
	public MwBase.RetVal setupRecordPrivacy(String rid, String privacy)
	{
		if(TextUtils.isEmpty(rid) || _mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
		nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
		nameValuePairs.add(new BasicNameValuePair("rid", rid));
		nameValuePairs.add(new BasicNameValuePair("privacy", privacy));
		
		return runCommand(SETUP_RECORD_PRIVACY, nameValuePairs);
	}

	/**
	 * Sends a minimal upload: credentials, gpx_content, gpx_ver "2", DEVICE_ID, a fixed device
	 * name and an optional bin file, with no TrainingRecord summary fields. binfpath must be
	 * non-null, because new File(null) throws NullPointerException outside the catch.
	 */
	public MwBase.RetVal createTrainingRecordByGPXNew2(String gpx_content, String binfpath){
		Log.e(TAG, "createTrainingRecordByGPXNew2");
		if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null) {
			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}

		String deviceName = "CREST-CR5";
		MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			multipartContent.addPart("auth", new StringBody(getAuth()));
			multipartContent.addPart("token", new StringBody(getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
			multipartContent.addPart("uid", new StringBody(_mw_pref.getUid()));

			// gpx_content is wrapped without an emptiness check. httpmime's StringBody rejects a
			// null text, so a null value ends the call with an exception instead of a FAIL result.
			multipartContent.addPart("gpx_content", new StringBody(gpx_content));
			multipartContent.addPart("gpx_ver", new StringBody("2"));
			multipartContent.addPart("device_id", new StringBody(DEVICE_ID));
			multipartContent.addPart("device_name", new StringBody(deviceName));

			File binfile = new File(binfpath);
			// The bin file is attached only when the path names an existing regular file. Its path
			// and byte length are logged first.
			if (binfile.isFile() && binfpath != "") {
				Log.e(TAG, "upload bin file>> " + binfpath);
				Log.e(TAG, "upload bin file.size>> " + binfile.length());
				multipartContent.addPart("bin", new FileBody(binfile));
			}


		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

			MwBase.RetVal ret = new MwBase.RetVal();
			ret.err_type = MwBase.ErrorType.FAIL;
			return ret;
		}
		
		MwBase.RetVal ret = runCommand("createTrainingRecord.php", multipartContent);
		// cleanUserStatic runs only when the upload reports OK, as in the other create paths.
		if (ret.isOK()) {
			cleanUserStatic();
		}
		
		return ret;
	}
}
