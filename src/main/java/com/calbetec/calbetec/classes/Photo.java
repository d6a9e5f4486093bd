package com.calbetec.calbetec.classes;

/**
 * A user's photo: id, path (url, or picturePath in notifications), category, privacy, favourite
 * flag, date, description and flag count. Strings start as "".
 */
public class Photo {
    public long id;
    public String url;
    public String picturePath;
    public int category;
    public int privacy;
    public boolean isFavorite;
    public long dateAdded;
    public String description;
    public String numberOfFlags;

    public Photo() {
        this.url = "";
        this.picturePath = "";
        this.description = "";
        this.numberOfFlags = "";
    }
}
