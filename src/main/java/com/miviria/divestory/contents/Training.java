/*
 * Holds one training row in memory. MyTracksProviderUtils writes the stored fields through
 * toValues and rebuilds them in queryTrainings, passing the type column to the constructor because
 * type has no setter. fbShareDsc, photoItems and hasMap are not stored columns, so a training read
 * back from the database has them unset. Nothing here checks values; the upload state is whatever
 * number trStatus holds.
 */
package com.miviria.divestory.contents;

import com.miviria.divestory.datas.PhotoItem;

import java.util.ArrayList;

/**
 * A training waiting for upload or already uploaded. type 0 comes from a phone track, type 2 from
 * a record on the server. trStatus 100 means the server holds it (rid is its record id).
 */
public class Training {

    /**
     * getPendingTrainings compares tr_status with this value: any other number, including the
     * default 0, counts as pending.
     */
    public static final int TR_STATUS_UPLOADED = 100;

    private int type;
    /**
     * Stays 0 until insertTraining sets it to the new row id, or to -1 when the insert fails.
     */
    private long id;
    private String rid;
    private int trStatus;
    private int workoutType;
    private int condType;
    private int timeDiff;
    private long dateTime;
    private double distance;
    /**
     * Stored in the time_interval column.
     */
    private long interval;
    private int status;
    private String weather;
    private String place;
    private int viewLevel;
    private String shoesId;
    private String description;
    private long trackId;
    /**
     * Stored in the tr_timestamp column.
     */
    private long trTimeStamp;
    /**
     * Kept only in memory; no database column holds it.
     */
    private String fbShareDsc;
    /**
     * Has only a setter here, so nothing in this type reads the list back.
     */
    private ArrayList<PhotoItem> photoItems;
    private boolean hasMap;

    public Training(int type) {
        this.type = type;
    }

    public int getType() { return type; }
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getRid() { return rid; }
    public void setRid(String rid) { this.rid = rid; }
    public int getTrStatus() { return trStatus; }
    public void setTrStatus(int trStatus) { this.trStatus = trStatus; }
    public int getWorkoutType() { return workoutType; }
    public void setWorkoutType(int workoutType) { this.workoutType = workoutType; }
    public int getCondType() { return condType; }
    public void setCondType(int condType) { this.condType = condType; }
    public int getTimeDiff() { return timeDiff; }
    public void setTimeDiff(int timeDiff) { this.timeDiff = timeDiff; }
    public long getDateTime() { return dateTime; }
    public void setDateTime(long dateTime) { this.dateTime = dateTime; }
    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }
    public long getInterval() { return interval; }
    public void setInterval(long interval) { this.interval = interval; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getWeather() { return weather; }
    public void setWeather(String weather) { this.weather = weather; }
    public String getPlace() { return place; }
    public void setPlace(String place) { this.place = place; }
    public int getViewLevel() { return viewLevel; }
    public void setViewLevel(int viewLevel) { this.viewLevel = viewLevel; }
    public String getShoesId() { return shoesId; }
    public void setShoesId(String shoesId) { this.shoesId = shoesId; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public long getTrackId() { return trackId; }
    public void setTrackId(long trackId) { this.trackId = trackId; }
    public long getTrTimeStamp() { return trTimeStamp; }
    public void setTrTimeStamp(long trTimeStamp) { this.trTimeStamp = trTimeStamp; }
    public String getFBShareDsc() { return fbShareDsc; }
    public void setFBShareDsc(String fbShareDsc) { this.fbShareDsc = fbShareDsc; }
    public void setPhotoItems(ArrayList<PhotoItem> photoItems) { this.photoItems = photoItems; }
    public void setHasMap(boolean hasMap) { this.hasMap = hasMap; }
}
