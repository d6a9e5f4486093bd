/*
 * Holds a user's visit, upvote and comment counts, star total, a reminder value and a role. It
 * passes them between Android components through Parcel, using writeToParcel and the
 * CREATOR-backed constructor.
 */
package com.calbetec.calbetec.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class StarsMetrics implements Parcelable {

    /**
     * Role codes stored in userRole; the no-argument constructor picks USER.
     */
    public static final int USER = 1;
    public static final int USER_ADMIN = 2;
    public static final int USER_AUTO_POST = 3;

    public int visits;
    public int upvotes;
    public int comments;
    public int stars;
    public long reminder;
    public int userRole;

    /**
     * Parcelable requires this field; the system calls it to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<StarsMetrics> CREATOR = new Creator<StarsMetrics>() {
        @Override
        public StarsMetrics createFromParcel(Parcel in) {
            return new StarsMetrics(in);
        }

        @Override
        public StarsMetrics[] newArray(int size) {
            return new StarsMetrics[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in exactly the order the Parcel constructor reads them: four ints, the
     * long, then userRole. Changing the order on either side shifts every later field.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(visits);
        parcel.writeInt(upvotes);
        parcel.writeInt(comments);
        parcel.writeInt(stars);
        parcel.writeLong(reminder);
        parcel.writeInt(userRole);
    }

    public StarsMetrics() {
        this.visits = 0;
        this.upvotes = 0;
        this.comments = 0;
        this.stars = 0;
        this.reminder = 0;
        this.userRole = USER;
    }

    protected StarsMetrics(Parcel in) {
        visits = in.readInt();
        upvotes = in.readInt();
        comments = in.readInt();
        stars = in.readInt();
        reminder = in.readLong();
        userRole = in.readInt();
    }

}
