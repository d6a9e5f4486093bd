/*
 * Public-field data holder for a text post, with its title, content, counters, and like and
 * subscription flags.
 */
package com.calbetec.calbetec.classes;

public class PostText {
    public int userRole;
    public int userStars;
    public String content;
    public String title;
    public boolean hasContent;
    public boolean isSubscribed;
    public boolean isLiked;
    public long postId;
    public int commentsCount;
    public int likesCount;
    public boolean alreadyUnsubscribed;
    public String eventName;
    public long date;
    public long postDate;

    /**
     * isSubscribed defaults to true, while userRole and userStars are not set here and stay 0.
     */
    public PostText(){
        content="";
        title="";
        hasContent=false;
        isSubscribed=true;
        isLiked=false;
        postId=0;
        commentsCount=0;
        likesCount=0;
        alreadyUnsubscribed=false;
        eventName="";
        date=0;
        postDate=0;
    }


}
