package com.calbetec.calbetec.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Camera geometry handed to the photo edit screen in its arguments: whether the shot is portrait
 * and the preview height.
 */
public class ImageParameters implements Parcelable {
    public boolean mIsPortrait;
    public int mPreviewHeight;

    public static final Creator<ImageParameters> CREATOR = new Creator<ImageParameters>() {
        @Override
        public ImageParameters createFromParcel(Parcel in) {
            return new ImageParameters(in);
        }

        @Override
        public ImageParameters[] newArray(int size) {
            return new ImageParameters[size];
        }
    };

    public ImageParameters() {
    }

    protected ImageParameters(Parcel in) {
        mIsPortrait = in.readInt() == 1;
        mPreviewHeight = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIsPortrait ? 1 : 0);
        dest.writeInt(mPreviewHeight);
    }
}
