/*
 * Public-field data holder for a photo post: its author, picture path, counts, event, viewer
 * flags, tags and description.
 */
package com.calbetec.calbetec.classes;

import java.util.ArrayList;

public class PostPhoto {
    public User user;
    public int userRole;
    public int userStars;
    public String path;
    public long date;
    public int numOfFavorites;
    public int numberOfComments;
    public long eventId;
    public String eventName;
    public boolean takenByMe;
    public boolean itsFavorite;
    public boolean eventPicture;
    public boolean isSubscribed;
    public ArrayList<Tag> tags;
    public String description;
    public boolean alreadyUnsubscribed;

    /**
     * Unlike Post, isSubscribed defaults to false here. user and tags start null, so readers must
     * check them. userRole and userStars are not set and stay 0.
     */
    public PostPhoto(){
        user = null;
        path = "";
        date = 0;
        numOfFavorites=0;
        numberOfComments=0;
        eventId=0;
        eventName="";
        takenByMe=false;
        itsFavorite=false;
        eventPicture=false;
        isSubscribed=false;
        tags=null;
        description="";
        alreadyUnsubscribed=false;
    }
}
