/*
 * Carries a message channel's id, name and type between Android components as a Parcelable. Only
 * the id is set by the public constructor. The name and type stay null and 0 until their setters
 * are called.
 */
package com.miviria.divestory.datas;

import android.os.Parcel;
import android.os.Parcelable;

/** A message channel: the app's own channel, a friend or a group. */
public class MyMessageChannel implements Parcelable {

    private long channelId;
    private String channelName;
    private long channelType;

    public MyMessageChannel(long channelId) {
        this.channelId = channelId;
    }

    /**
     * The fields are read in the order writeToParcel writes them: id, name, then type. Changing
     * one order without the other mixes up the values.
     */
    protected MyMessageChannel(Parcel in) {
        channelId = in.readLong();
        channelName = in.readString();
        channelType = in.readLong();
    }

    public static final Creator<MyMessageChannel> CREATOR = new Creator<MyMessageChannel>() {
        @Override
        public MyMessageChannel createFromParcel(Parcel in) {
            return new MyMessageChannel(in);
        }

        @Override
        public MyMessageChannel[] newArray(int size) {
            return new MyMessageChannel[size];
        }
    };

    public long getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public long getChannelType() {
        return channelType;
    }

    public void setChannelType(long channelType) {
        this.channelType = channelType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(channelId);
        // writeString accepts null, so a channel without a name arrives with a null name.
        dest.writeString(channelName);
        dest.writeLong(channelType);
    }
}
