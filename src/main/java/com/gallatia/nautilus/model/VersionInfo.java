/*
 * Bean for an update check: the server's version code, a message to show and a download url.
 * versionCode is an int, so it compares numerically with an installed version code; e.g. 12
 * against 11 is newer.
 */
package com.gallatia.nautilus.model;

/**
 * 版本更新信息
 */
public class VersionInfo {

    private int versionCode;
    private String updateMessage;
    private String url;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
