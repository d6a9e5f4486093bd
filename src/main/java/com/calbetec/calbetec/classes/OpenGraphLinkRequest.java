package com.calbetec.calbetec.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The OpenGraph preview of a link being posted (title, description, image, url, type, site name,
 * whether the image is shown and the video type). Returned to the loop screen as the
 * "new_link_info" extra. Strings start as "" because the lookup fills only the empty ones.
 */
public class OpenGraphLinkRequest implements Parcelable {
    public String url;
    public String title;
    public String type;
    public String description;
    public String image;
    public String site_name;
    public boolean withImage;
    public int videoType;

    public static final Creator<OpenGraphLinkRequest> CREATOR = new Creator<OpenGraphLinkRequest>() {
        @Override
        public OpenGraphLinkRequest createFromParcel(Parcel in) {
            return new OpenGraphLinkRequest(in);
        }

        @Override
        public OpenGraphLinkRequest[] newArray(int size) {
            return new OpenGraphLinkRequest[size];
        }
    };

    public OpenGraphLinkRequest() {
        this.url = "";
        this.title = "";
        this.type = "";
        this.description = "";
        this.image = "";
        this.site_name = "";
    }

    protected OpenGraphLinkRequest(Parcel in) {
        url = in.readString();
        title = in.readString();
        type = in.readString();
        description = in.readString();
        image = in.readString();
        site_name = in.readString();
        withImage = in.readInt() == 1;
        videoType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(site_name);
        dest.writeInt(withImage ? 1 : 0);
        dest.writeInt(videoType);
    }
}
