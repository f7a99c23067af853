/*
 * Bean for a user account returned at login, one per company, plus a local checked flag for
 * contact picking. The flags companyId and loginFlag are strings compared as text, so callers must
 * match the exact values "0" and "true". checked defaults to false and is screen state, not
 * account data.
 */
package com.gallatia.nautilus.model;

/**
 * 用户信息（登录返回的账号，每个企业一条）
 */
public class UserInfo {

    private String id;
    private String name;
    private String loginName;
    private String phone;
    private String email;
    private String photo;
    // 绑定的微信 unionId，为空表示未绑定
    private String unionId;
    // "0" 表示未加入企业
    private String companyId;
    private String companyName;
    // "true" 表示该账号可登录
    private String loginFlag;
    // 不可登录时的提示
    private String message;
    // 联系人列表中是否选中
    private boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getLoginFlag() {
        return loginFlag;
    }

    public void setLoginFlag(String loginFlag) {
        this.loginFlag = loginFlag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
