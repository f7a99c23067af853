/*
 * Parcelable share payload: title, summary, image URL, target URL, an icon drawable resource and a
 * selected flag. The shorter constructors chain to the four-argument one with null for the missing
 * URLs, leaving iconRes at 0 and selected false until their setters are called. The payload is
 * written to and read from a Parcel in one fixed field order. CREATOR rebuilds it through the
 * protected Parcel constructor, which lets ShareLauncher send it as an Intent extra or inside a
 * SparseArray bundle.
 */
package com.obratec.share.library.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;

/**
 * 分享对象
 */

public class ShareEntity implements Parcelable {

    // 标题
    private String title;
    // 摘要
    private String summary;
    // 图片地址
    private String imageUrl;
    // 链接地址
    private String targetUrl;
    // 图标资源
    private int iconRes;
    /**
     * No constructor sets this flag, and it travels through the Parcel as one byte, 1 for true and
     * 0 for false.
     */
    private boolean selected;

    public ShareEntity(String title, String summary) {
        this(title, summary, null);
    }

    public ShareEntity(String title, String summary, String imageUrl) {
        this(title, summary, imageUrl, null);
    }

    public ShareEntity(String title, String summary, String imageUrl, String targetUrl) {
        this.title = title;
        this.summary = summary;
        this.imageUrl = imageUrl;
        this.targetUrl = targetUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go into both
     * methods at the same position, or every later field is read from the wrong slot.
     */
    protected ShareEntity(Parcel in) {
        title = in.readString();
        summary = in.readString();
        imageUrl = in.readString();
        targetUrl = in.readString();
        iconRes = in.readInt();
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(imageUrl);
        dest.writeString(targetUrl);
        dest.writeInt(iconRes);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ShareEntity> CREATOR = new Creator<ShareEntity>() {
        @Override
        public ShareEntity createFromParcel(Parcel in) {
            return new ShareEntity(in);
        }

        @Override
        public ShareEntity[] newArray(int size) {
            return new ShareEntity[size];
        }
    };
}
