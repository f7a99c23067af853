// Stand-in for dmcbig MediaPicker (com.dmcbig.mediapicker, not served): one image or video; the
// app reads its public path.
package com.dmcbig.mediapicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Media implements Parcelable {

    public String path;
    public String name;
    /** MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO. */
    public int mediaType;

    public Media(String path, String name, int mediaType) {
        this.path = path;
        this.name = name;
        this.mediaType = mediaType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(mediaType);
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel source) {
            return new Media(source.readString(), source.readString(), source.readInt());
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
