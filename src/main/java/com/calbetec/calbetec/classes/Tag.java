/*
 * Parcelable record of a user tagged at an x, y position, with the tagging user, an id and a date.
 * writeToParcel and readFromParcel share a fixed field order.
 */
package com.calbetec.calbetec.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class Tag implements Parcelable {

    public User user;
    public double x;
    public double y;
    public long id;
    public long date;
    public User taggedUser;

    /**
     * Raw Creator used by the system to rebuild Tag objects and arrays from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves the users null and the numbers at 0; callers fill the public fields directly.
     */
    public Tag(){
        // Default Constructor
    }

    public Tag(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.date);
        dest.writeParcelable(this.taggedUser, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
    }

    private void readFromParcel(Parcel in) {
        this.id = in.readLong();
        this.date = in.readLong();
        // Uses User's class loader so the nested parcelables can be rebuilt.
        this.taggedUser = in.readParcelable(User.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
        this.x = in.readDouble();
        this.y = in.readDouble();
    }
}
