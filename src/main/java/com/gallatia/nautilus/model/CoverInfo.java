/*
 * Bean that pairs a video url with its cover and is stored as a row in a local database; it holds
 * data only. The primitive id is 0 until a value is assigned.
 */
package com.gallatia.nautilus.model;

/**
 * 视频封面缓存，保存在本地数据库中（id 为主键）
 */
public class CoverInfo {

    private int id;
    private String url;
    private String cover;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
