/*
 * Bean for an outbound share link. It holds the shared file, the link text, access limits
 * (password, open count, time window, optional WeChat binding) and switches for copying, printing,
 * watermarking and downloading. Every field is a String or boxed Integer, so any unset field is
 * null rather than a default such as 0 or false.
 */
package com.gallatia.nautilus.model;

/**
 * 外链。保存时 NautilusApi.saveOutLink 按字段名逐个提交所有声明的字段，
 * 所以这里只放接口字段。
 */
public class OutLink {

    private Integer id;
    private Integer fileId;
    private String fileName;
    // 外链地址，以 /{guid} 结尾
    private String link;
    private String memo;
    private String wxName;
    private String password;
    // 可打开次数，null 表示不限
    private Integer openTimes;
    private Integer viewTimes;
    // yyyy-MM-dd HH:mm
    private String startTime;
    private String endTime;
    private String createTime;
    // "T"/"F"
    private String ifCopy;
    private String ifPrint;
    private String ifWatermark;
    // "0"/"1"/"2"
    private String ifDownload;
    // "T"/"F"
    private String bindWx;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getFileId() {
        return fileId;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getWxName() {
        return wxName;
    }

    public void setWxName(String wxName) {
        this.wxName = wxName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getOpenTimes() {
        return openTimes;
    }

    public void setOpenTimes(Integer openTimes) {
        this.openTimes = openTimes;
    }

    public Integer getViewTimes() {
        return viewTimes;
    }

    public void setViewTimes(Integer viewTimes) {
        this.viewTimes = viewTimes;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getIfCopy() {
        return ifCopy;
    }

    public void setIfCopy(String ifCopy) {
        this.ifCopy = ifCopy;
    }

    public String getIfPrint() {
        return ifPrint;
    }

    public void setIfPrint(String ifPrint) {
        this.ifPrint = ifPrint;
    }

    public String getIfWatermark() {
        return ifWatermark;
    }

    public void setIfWatermark(String ifWatermark) {
        this.ifWatermark = ifWatermark;
    }

    public String getIfDownload() {
        return ifDownload;
    }

    public void setIfDownload(String ifDownload) {
        this.ifDownload = ifDownload;
    }

    public String getBindWx() {
        return bindWx;
    }

    public void setBindWx(String bindWx) {
        this.bindWx = bindWx;
    }
}
