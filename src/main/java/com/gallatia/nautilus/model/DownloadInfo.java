/*
 * Bean for a download record stored locally by id, holding what is fetched, where it is saved and
 * how far the download has got, as count out of total bytes. It holds data only, and the status
 * codes are not defined here.
 */
package com.gallatia.nautilus.model;

/**
 * 下载记录，保存在本地数据库中（id 为主键）
 */
public class DownloadInfo {

    private int id;
    private String fileId;
    // "file" 或 "outlinkVideo"
    private String type;
    private int status;
    // 保存目录
    private String filePath;
    private String fileName;
    // 已下载字节数
    private int count;
    // 文件总字节数，0 表示未知
    private int total;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
