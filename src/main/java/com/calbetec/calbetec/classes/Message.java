package com.calbetec.calbetec.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A private message between two users. Carried back to the conversation list as the
 * "latest_message" extra.
 */
public class Message implements Parcelable {

    public long id;
    public long date;
    public String message;
    public User sender;
    public User receiver;

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public Message() {
        this.message = "";
    }

    protected Message(Parcel in) {
        id = in.readLong();
        date = in.readLong();
        message = in.readString();
        sender = in.readParcelable(User.class.getClassLoader());
        receiver = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(date);
        dest.writeString(message);
        dest.writeParcelable(sender, flags);
        dest.writeParcelable(receiver, flags);
    }
}
