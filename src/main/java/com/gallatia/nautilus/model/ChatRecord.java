/*
 * Bean for one conversation list entry: both participants' ids, names and portraits, an unread
 * count and the last message as JSON text, with getters and setters only. userId is a primitive
 * int, so a missing value reads as 0, which is the same value that marks an outbound-link share
 * record.
 */
package com.gallatia.nautilus.model;

/**
 * 会话记录。userId 为 0 表示外链分享记录。
 */
public class ChatRecord {

    private String id;
    private int userId;
    private String userName;
    private String userPortrait;
    /**
     * anotherId is a String while userId is an int, so comparing the two sides needs a conversion.
     */
    private String anotherId;
    private String anotherName;
    private String anotherPortrait;
    /**
     * Boxed, so an absent count stays null; callers must null-check before unboxing to int.
     */
    private Integer unread;
    // JSON 文本，没有时为 ""
    private String lastContent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPortrait() {
        return userPortrait;
    }

    public void setUserPortrait(String userPortrait) {
        this.userPortrait = userPortrait;
    }

    public String getAnotherId() {
        return anotherId;
    }

    public void setAnotherId(String anotherId) {
        this.anotherId = anotherId;
    }

    public String getAnotherName() {
        return anotherName;
    }

    public void setAnotherName(String anotherName) {
        this.anotherName = anotherName;
    }

    public String getAnotherPortrait() {
        return anotherPortrait;
    }

    public void setAnotherPortrait(String anotherPortrait) {
        this.anotherPortrait = anotherPortrait;
    }

    public Integer getUnread() {
        return unread;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    public String getLastContent() {
        return lastContent;
    }

    public void setLastContent(String lastContent) {
        this.lastContent = lastContent;
    }
}
