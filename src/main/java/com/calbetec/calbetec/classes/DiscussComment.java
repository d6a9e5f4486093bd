package com.calbetec.calbetec.classes;

/**
 * A comment in a discussion thread, with its author's name, role, stars and picture.
 */
public class DiscussComment {
    public long userId;
    public String userName;
    public int userRole;
    public int userStars;
    public String profile_pic_url;
    public String text;
    public long date;

    public DiscussComment() {
        this.userName = "";
        this.profile_pic_url = "";
        this.text = "";
    }
}
