package com.calbetec.calbetec.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user: the logged-in account (session, email, password) or any other person shown by the app.
 * Strings start as "" so names and picture paths can be joined or compared without null checks.
 * profilePicURL and profile_pic_url both hold the picture path: the login and notification code
 * fills the first, the post, message and loop code the second.
 */
public class User implements Parcelable {

    public long id;
    public String sessionId;
    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public String profilePicURL;
    public String profile_pic_url;
    public long profile_pic_id;
    public int profile_pic_category;
    public boolean verified;
    public boolean active;
    public long lastphotochange;
    public String phone;
    public String countryCode;
    public String city;
    public String state;
    public String zipcode;
    public int userRole;
    public int userStars;

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public User() {
        this.sessionId = "";
        this.email = "";
        this.password = "";
        this.firstName = "";
        this.lastName = "";
        this.profilePicURL = "";
        this.profile_pic_url = "";
        this.phone = "";
        this.countryCode = "";
        this.city = "";
        this.state = "";
        this.zipcode = "";
    }

    protected User(Parcel in) {
        id = in.readLong();
        sessionId = in.readString();
        email = in.readString();
        password = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        profilePicURL = in.readString();
        profile_pic_url = in.readString();
        profile_pic_id = in.readLong();
        profile_pic_category = in.readInt();
        verified = in.readInt() == 1;
        active = in.readInt() == 1;
        lastphotochange = in.readLong();
        phone = in.readString();
        countryCode = in.readString();
        city = in.readString();
        state = in.readString();
        zipcode = in.readString();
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
        dest.writeString(sessionId);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(profilePicURL);
        dest.writeString(profile_pic_url);
        dest.writeLong(profile_pic_id);
        dest.writeInt(profile_pic_category);
        dest.writeInt(verified ? 1 : 0);
        dest.writeInt(active ? 1 : 0);
        dest.writeLong(lastphotochange);
        dest.writeString(phone);
        dest.writeString(countryCode);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zipcode);
        dest.writeInt(userRole);
        dest.writeInt(userStars);
    }
}
