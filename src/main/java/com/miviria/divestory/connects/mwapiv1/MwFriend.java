/*
 * Sends friend, channel-message and push-registration requests. Most methods hand name/value pairs
 * to runAccountCommand, which puts auth, token and uid first and posts a URL-encoded form.
 * postChannelMessage instead copies those same account pairs into a multipart body, so it can
 * carry an image file. Every result comes from MwBase.post, which reports OK only for HTTP 200
 * without a non-zero error_type.
 */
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
 * Friend, message-channel and push-token requests. Every request starts with auth, token and uid;
 * a method returns FAIL without any network call when the stored account is incomplete.
 */
public class MwFriend extends MwBase {

    public MwFriend(MwPref pref) {
        super(pref);
    }

    public MwBase.RetVal getFriendInfo(String friendUid) {
        return runAccountCommand("getFriendInfo.php", "friend_uid", friendUid);
    }

    public MwBase.RetVal followFriend(String friendUid) {
        return runAccountCommand("followFriend.php", "friend_uid", friendUid);
    }

    public MwBase.RetVal unfollowFriend(String friendUid) {
        return runAccountCommand("unfollowFriend.php", "friend_uid", friendUid);
    }

    public MwBase.RetVal syncRegistrationId(String registrationId) {
        // The os field is always the fixed text android, sent after the registration id.
        return runAccountCommand("syncRegistrationId.php", "registration_id", registrationId, "os", "android");
    }

    public MwBase.RetVal getChannelMessages(long channelId, long channelType) {
        // Both ids go out as decimal text, so channelId 42 and channelType 1 become "42" and "1".
        return runAccountCommand("getChannelMessages.php", "channel_id", String.valueOf(channelId), "channel_type", String.valueOf(channelType));
    }

    /** Posts a text message, or a picture message when image is not null. */
    public MwBase.RetVal postChannelMessage(long channelId, long channelType, String message, File image) {
        // Null means the stored account is incomplete; the FAIL result below is then returned
        // without any call.
        List<NameValuePair> nameValuePairs = accountPairs("channel_id", String.valueOf(channelId), "channel_type", String.valueOf(channelType));
        if (nameValuePairs == null)
            return new MwBase.RetVal();
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Every text part is encoded as UTF-8, so message text outside ASCII reaches the
            // server unchanged.
            Charset utf8 = Charset.forName("UTF-8");
            for (NameValuePair pair : nameValuePairs)
                entity.addPart(pair.getName(), new StringBody(pair.getValue(), utf8));
            // Message and image are each optional; with both null only the account and channel
            // fields are sent.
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
