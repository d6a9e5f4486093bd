package com.calbetec.calbetec.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The profile shown on the profile screen: names, bio, location, website, counters, the
 * friendship state with the logged-in user and (for the user's own profile) the settings flags.
 * Kept across restarts as "my_profile". Strings start as "".
 * relationshipStatus: 0 not friends, 1 friends, 3 request sent, 5 request received.
 */
public class MyUserProfile implements Parcelable {

    public long id;
    public String firstname;
    public String lastname;
    public String zipcode;
    public int userRole;
    public long profile_pic_id;
    public String profile_pic_url;
    public long registrationDate;
    public String userInfoLocation;
    public String userInfoWebsite;
    public String userInfoBio;
    public int numOfFollowedLoops;
    public int numOfPictures;
    public int numOfFriends;
    public int relationshipStatus;
    public String email;
    public boolean messageNotifications;
    public boolean commentNotifications;
    public boolean friendNotifications;
    public boolean loopNotifications;
    public boolean upvoteNotifications;
    public boolean newsletterMails;
    public boolean accountRelatedMails;

    public static final Creator<MyUserProfile> CREATOR = new Creator<MyUserProfile>() {
        @Override
        public MyUserProfile createFromParcel(Parcel in) {
            return new MyUserProfile(in);
        }

        @Override
        public MyUserProfile[] newArray(int size) {
            return new MyUserProfile[size];
        }
    };

    public MyUserProfile() {
        this.firstname = "";
        this.lastname = "";
        this.zipcode = "";
        this.profile_pic_url = "";
        this.userInfoLocation = "";
        this.userInfoWebsite = "";
        this.userInfoBio = "";
        this.email = "";
    }

    protected MyUserProfile(Parcel in) {
        id = in.readLong();
        firstname = in.readString();
        lastname = in.readString();
        zipcode = in.readString();
        userRole = in.readInt();
        profile_pic_id = in.readLong();
        profile_pic_url = in.readString();
        registrationDate = in.readLong();
        userInfoLocation = in.readString();
        userInfoWebsite = in.readString();
        userInfoBio = in.readString();
        numOfFollowedLoops = in.readInt();
        numOfPictures = in.readInt();
        numOfFriends = in.readInt();
        relationshipStatus = in.readInt();
        email = in.readString();
        messageNotifications = in.readInt() == 1;
        commentNotifications = in.readInt() == 1;
        friendNotifications = in.readInt() == 1;
        loopNotifications = in.readInt() == 1;
        upvoteNotifications = in.readInt() == 1;
        newsletterMails = in.readInt() == 1;
        accountRelatedMails = in.readInt() == 1;
    }

    /**
     * The first and last name joined by one space.
     */
    public String getName() {
        return firstname.concat(" ").concat(lastname);
    }

    public boolean isFriend() {
        return relationshipStatus == 1;
    }

    /**
     * A request can be sent when the two are not friends, or confirmed when the other user sent
     * one. Not while this user's own request is pending, nor to a friend.
     */
    public boolean canRequestFriendship() {
        return relationshipStatus == 0 || relationshipStatus == 5;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(zipcode);
        dest.writeInt(userRole);
        dest.writeLong(profile_pic_id);
        dest.writeString(profile_pic_url);
        dest.writeLong(registrationDate);
        dest.writeString(userInfoLocation);
        dest.writeString(userInfoWebsite);
        dest.writeString(userInfoBio);
        dest.writeInt(numOfFollowedLoops);
        dest.writeInt(numOfPictures);
        dest.writeInt(numOfFriends);
        dest.writeInt(relationshipStatus);
        dest.writeString(email);
        dest.writeInt(messageNotifications ? 1 : 0);
        dest.writeInt(commentNotifications ? 1 : 0);
        dest.writeInt(friendNotifications ? 1 : 0);
        dest.writeInt(loopNotifications ? 1 : 0);
        dest.writeInt(upvoteNotifications ? 1 : 0);
        dest.writeInt(newsletterMails ? 1 : 0);
        dest.writeInt(accountRelatedMails ? 1 : 0);
    }
}
