/*
 * Plain data holder for one feed entry: the author, an optional event, counters, like and
 * subscription flags, an optional link, picture fields with tags, and star info. All fields are
 * public and callers set them directly.
 */
package com.calbetec.calbetec.classes;

import java.util.ArrayList;

public class Post {

    public long id;
    public long date;

    public long userId;
    public String userName;
    public int userRole;

    public String profile_pic_url;
    public int profile_pic_category;

    public long eventId;
    public String eventName;
    public String eventPicture;
    public int type;
    public long likesCount;
    public Link link;
    public boolean isLiked;
    public long commentsCount;
    public boolean newComments;
    public String comment;
    public boolean edited;
    public long postId;
    public String title;
    public boolean hasContent;
    public long pictureId;
    public int position;
    public String pictureDescription;
    public String picturePath;
    public ArrayList<Tag> tags;
    public boolean isSubscribed;
    public long postDate;
    public long linkDate;
    public long pictureDate;
    public int userStars;
    public String starColor;

     /**
      * Strings start empty rather than null, but link and tags start null, so readers must check
      * those two for null. userStars starts at -1 while the counters start at 0, and isSubscribed
      * defaults to true. Fields not set here, such as id, userId, eventId, type and pictureId,
      * keep the Java defaults of 0, false or null.
      */
     public Post(){
        this.userName="";
        this.profile_pic_url="";
        this.profile_pic_category=0;
        this.eventPicture="";
        this.eventName="";
        this.likesCount=0;
        this.commentsCount=0;
        this.link=null;
        this.comment="";
        this.postId=0;
        this.title="";
        this.position=0;
        this.pictureDescription="";
        this.picturePath="";
        this.tags=null;
        this.isSubscribed=true;
        this.postDate=0;
        this.linkDate=0;
        this.pictureDate=0;
        this.userStars = -1;
        this.starColor = "";
    }
}
