package com.calbetec.calbetec.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A loop (community). Carried to the loop screen as the "loop_details" extra. Strings start as ""
 * (eventPicture must not be null for the list adapters); creator and categories start as null.
 */
public class Loop implements Parcelable {

    public long id;
    public String name;
    public String description;
    public String eventPicture;
    public long eventPictureId;
    public String privacy;
    public String invitePrivacy;
    public User creator;
    public ArrayList<String> categories;
    public int categoryId;
    public long creationtime;
    public long starttime;
    public long mostRecentActivity;
    public long totalNumberOfFollowers;
    public int newPosts;
    public boolean canInvite;
    public boolean favorite;
    public boolean featured;
    public boolean followed;
    public boolean itsPlace;
    public int userStatus;
    public int userRole;
    public int userStars;

    public static final Creator<Loop> CREATOR = new Creator<Loop>() {
        @Override
        public Loop createFromParcel(Parcel in) {
            return new Loop(in);
        }

        @Override
        public Loop[] newArray(int size) {
            return new Loop[size];
        }
    };

    public Loop() {
        this.name = "";
        this.description = "";
        this.eventPicture = "";
        this.privacy = "";
        this.invitePrivacy = "";
    }

    protected Loop(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        eventPicture = in.readString();
        eventPictureId = in.readLong();
        privacy = in.readString();
        invitePrivacy = in.readString();
        creator = in.readParcelable(User.class.getClassLoader());
        categories = in.createStringArrayList();
        categoryId = in.readInt();
        creationtime = in.readLong();
        starttime = in.readLong();
        mostRecentActivity = in.readLong();
        totalNumberOfFollowers = in.readLong();
        newPosts = in.readInt();
        canInvite = in.readInt() == 1;
        favorite = in.readInt() == 1;
        featured = in.readInt() == 1;
        followed = in.readInt() == 1;
        itsPlace = in.readInt() == 1;
        userStatus = in.readInt();
        userRole = in.readInt();
        userStars = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(eventPicture);
        dest.writeLong(eventPictureId);
        dest.writeString(privacy);
        dest.writeString(invitePrivacy);
        dest.writeParcelable(creator, flags);
        dest.writeStringList(categories);
        dest.writeInt(categoryId);
        dest.writeLong(creationtime);
        dest.writeLong(starttime);
        dest.writeLong(mostRecentActivity);
        dest.writeLong(totalNumberOfFollowers);
        dest.writeInt(newPosts);
        dest.writeInt(canInvite ? 1 : 0);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(featured ? 1 : 0);
        dest.writeInt(followed ? 1 : 0);
        dest.writeInt(itsPlace ? 1 : 0);
        dest.writeInt(userStatus);
        dest.writeInt(userRole);
        dest.writeInt(userStars);
    }
}
