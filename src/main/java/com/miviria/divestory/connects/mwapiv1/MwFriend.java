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
 * Friend, message-channel and push-token requests. Every request starts with auth, token and uid;
 * a method returns FAIL without any network call when the stored account is incomplete.
 */
public class MwFriend extends MwBase {

    public MwFriend(MwPref pref) {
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

    public MwBase.RetVal getFriendInfo(String friendUid) {
        return run("getFriendInfo.php", "friend_uid", friendUid);
    }

    public MwBase.RetVal followFriend(String friendUid) {
        return run("followFriend.php", "friend_uid", friendUid);
    }

    public MwBase.RetVal unfollowFriend(String friendUid) {
        return run("unfollowFriend.php", "friend_uid", friendUid);
    }

    public MwBase.RetVal syncRegistrationId(String registrationId) {
        return run("syncRegistrationId.php", "registration_id", registrationId, "os", "android");
    }

    public MwBase.RetVal getChannelMessages(long channelId, long channelType) {
        return run("getChannelMessages.php", "channel_id", String.valueOf(channelId), "channel_type", String.valueOf(channelType));
    }

    /** Posts a text message, or a picture message when image is not null. */
    public MwBase.RetVal postChannelMessage(long channelId, long channelType, String message, File image) {
        List<NameValuePair> nameValuePairs = accountPairs("channel_id", String.valueOf(channelId), "channel_type", String.valueOf(channelType));
        if (nameValuePairs == null)
            return new MwBase.RetVal();
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            Charset utf8 = Charset.forName("UTF-8");
            for (NameValuePair pair : nameValuePairs)
                entity.addPart(pair.getName(), new StringBody(pair.getValue(), utf8));
            if (message != null)
                entity.addPart("message", new StringBody(message, utf8));
            if (image != null)
                entity.addPart("image", new FileBody(image));
            return runCommand("postChannelMessage.php", entity);
        } catch (Exception e) {
            e.printStackTrace();
            return new MwBase.RetVal();
        }
    }
}
