/*
 * Bean for one file decryption request, holding applicant, reason, result, status, approver and
 * re-encryption time, also stored locally by id. It implements Serializable, and every field is a
 * String or Integer, so instances serialize without extra work.
 */
package com.gallatia.nautilus.model;

import java.io.Serializable;

/**
 * 文件解密申请，也保存在本地数据库中（id 为主键）
 */
public class DecryptRecord implements Serializable {

    /**
     * Boxed Integer, so a record that has no id yet holds null rather than 0.
     */
    private Integer id;
    private String createTime;
    private String applicantName;
    private String reason;
    private String result;
    // 0 或 null 待审批
    private Integer status;
    // 审批人 id
    private Integer approver;
    /**
     * The name is all lower case, so its accessors are getReencryptiontime and
     * setReencryptiontime.
     */
    private String reencryptiontime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getApplicantName() {
        return applicantName;
    }

    public void setApplicantName(String applicantName) {
        this.applicantName = applicantName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getApprover() {
        return approver;
    }

    public void setApprover(Integer approver) {
        this.approver = approver;
    }

    public String getReencryptiontime() {
        return reencryptiontime;
    }

    public void setReencryptiontime(String reencryptiontime) {
        this.reencryptiontime = reencryptiontime;
    }
}
