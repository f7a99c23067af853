/*
 * Plain bean for one chat message: sender id and portrait, time, a type tag and its JSON content,
 * with getters and setters only. No parsing happens here, so readers must decode content according
 * to type themselves.
 */
package com.gallatia.nautilus.model;

/**
 * 聊天消息。content 为 JSON 文本，内容随 type（text/image/outLink/docDecrypt）不同。
 */
public class ChatMessage {

    private String userId;
    private String userPortrait;
    /**
     * Kept as received text; this bean does no date parsing.
     */
    private String time;
    private String type;
    private String content;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserPortrait() {
        return userPortrait;
    }

    public void setUserPortrait(String userPortrait) {
        this.userPortrait = userPortrait;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
