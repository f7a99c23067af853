/*
 * Bean for a file listing entry: id, name, size, a thumbnail data URL, star and outbound-link
 * flags, and the creator and timestamps as strings, with getters and setters only.
 */
package com.gallatia.nautilus.model;

/**
 * 文件
 */
public class FileEntity {

    private Integer id;
    private String fileName;
    /**
     * Boxed Long, so a missing size is null; unbox only after a null check.
     */
    private Long fileSize;
    // 缩略图 data URL（"data:image/png;base64,…"）
    private String icon;
    // 1 表示已加星标
    private int starFlag;
    // 大于 0 表示有外链权限
    private int outLink;
    private String createBy;
    private String createTime;
    private String updateTime;
    private String optTime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getStarFlag() {
        return starFlag;
    }

    public void setStarFlag(int starFlag) {
        this.starFlag = starFlag;
    }

    public int getOutLink() {
        return outLink;
    }

    public void setOutLink(int outLink) {
        this.outLink = outLink;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getOptTime() {
        return optTime;
    }

    public void setOptTime(String optTime) {
        this.optTime = optTime;
    }
}
