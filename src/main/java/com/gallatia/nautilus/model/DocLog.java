/*
 * Bean for one document log line: file name, time and user name, all strings, with getters and
 * setters only. Times are kept as text and are not parsed here.
 */
package com.gallatia.nautilus.model;

/**
 * 文档操作日志
 */
public class DocLog {

    private String fileName;
    private String createTime;
    private String userName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
