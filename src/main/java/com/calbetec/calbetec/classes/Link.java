package com.calbetec.calbetec.classes;

/**
 * A shared link post and its preview (title, description, image, video, site). Strings start as
 * "" so the feed can compare them without null checks.
 */
public class Link {
    public long linkId;
    public long date;
    public long linkDate;
    public boolean withPhoto;
    public int videoType;
    public String title;
    public String url;
    public String url_description;
    public String url_image;
    public String url_title;
    public String url_video;
    public String siteName;
    public String type;
    public boolean isSubscribed;
    public boolean isEdited;
    public boolean isLiked;
    public int likesCount;
    public int commentsCount;
    public boolean alreadyUnsubscribed;
    public String eventName;
    public int userStars;
    public int userRole;

    public Link() {
        this.title = "";
        this.url = "";
        this.url_description = "";
        this.url_image = "";
        this.url_title = "";
        this.url_video = "";
        this.siteName = "";
        this.type = "";
        this.eventName = "";
    }
}
