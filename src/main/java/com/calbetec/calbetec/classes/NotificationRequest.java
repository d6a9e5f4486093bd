package com.calbetec.calbetec.classes;

/**
 * One notification row: its type and group (notificationType), the user it is from, and the
 * loop, photo, post or link it is about. Strings start as "", the referenced objects as null.
 */
public class NotificationRequest {
    public int id;
    public long date;
    public boolean newNotif;
    public int type;
    public String notificationType;
    public User user;
    public User taggedUser;
    public Photo photo;
    public Post post;
    public Link link;
    public long eventId;
    public String eventName;
    public String eventPicture;
    public boolean isFollowed;
    public String url;
    public String profilePicUrl;
    public String profilePicId;
    public String firstName;
    public String lastName;
    public long photoId;

    public NotificationRequest() {
        this.notificationType = "";
        this.eventName = "";
        this.eventPicture = "";
        this.url = "";
        this.profilePicUrl = "";
        this.profilePicId = "";
        this.firstName = "";
        this.lastName = "";
    }
}
