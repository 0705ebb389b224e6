package com.miviria.divestory.datas;

/** A photo of a record: its web address, or the local file to upload (urlThumbnail). */
public class PhotoItem {
    public String url;
    public String urlThumbnail;
    public String description;
    public int width;
    public int height;
}
