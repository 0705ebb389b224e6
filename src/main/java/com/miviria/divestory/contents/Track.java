/*
 * Holds one row of the tracks table as plain fields; getLastTrack fills every field from its query
 * and nothing here checks the values.
 */
package com.miviria.divestory.contents;

/** A track recorded on the phone, as stored in the local tracks database. */
public class Track {

    /**
     * Matches the _id column and is the key getTrackPoints uses to select this track's points.
     */
    private long id;
    private long startTime;
    private long totalTime;
    private double totalDistance;
    private long ckTimeStamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** ms since the epoch */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** ms */
    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    /** metres */
    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public long getCkTimeStamp() {
        return ckTimeStamp;
    }

    /**
     * Read from and written to the ck_timestamp column.
     */
    public void setCkTimeStamp(long ckTimeStamp) {
        this.ckTimeStamp = ckTimeStamp;
    }
}
