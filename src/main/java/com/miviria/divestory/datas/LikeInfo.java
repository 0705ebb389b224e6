package com.miviria.divestory.datas;

/** What the like list shows: the likes of one record (type 1). */
public class LikeInfo {
    private String likeRecordId;
    private int likeType;

    public void setLikeRecordId(String likeRecordId) {
        this.likeRecordId = likeRecordId;
    }

    public void setLikeType(int likeType) {
        this.likeType = likeType;
    }
}
