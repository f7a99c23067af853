/*
 * A Serializable holder for ten String settings, each with a plain getter and setter and no
 * checks, so every value is null until it is set. No serialVersionUID is declared, so Java
 * serialization computes one from the class shape; adding, removing or retyping a field stops
 * older serialized copies from being read.
 */
package com.gallatia.nautilus.model;

import java.io.Serializable;

/**
 * 开放参数实体类
 */
public class AppConfig implements Serializable {

    private String contactus; // 联系我们
    private String aboutmob; // 关于我们
    private String MOBMiji;
    private String shopMall;
    private String inviteDesc;
    private String tibixuzhi;

    /**
     * Kept as a String rather than a boolean, so whatever text is supplied is stored unchanged.
     */
    private String valideSwitch;
    private String qrCodeUrl;
    private String xcdesc;

    public String getXcdesc() {
        return xcdesc;
    }

    public void setXcdesc(String xcdesc) {
        this.xcdesc = xcdesc;
    }

    public String getValideSwitch() {
        return valideSwitch;
    }

    public void setValideSwitch(String valideSwitch) {
        this.valideSwitch = valideSwitch;
    }

    private String kouhao;

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public String getTibixuzhi() {
        return tibixuzhi;
    }

    public void setTibixuzhi(String tibixuzhi) {
        this.tibixuzhi = tibixuzhi;
    }

    public String getInviteDesc() {
        return inviteDesc;
    }

    public void setInviteDesc(String inviteDesc) {
        this.inviteDesc = inviteDesc;
    }

    public String getAboutmob() {
        return aboutmob;
    }

    public void setAboutmob(String aboutmob) {
        this.aboutmob = aboutmob;
    }

    public String getContactus() {
        return contactus;
    }

    public void setContactus(String contactus) {
        this.contactus = contactus;
    }

    public String getMOBMiji() {
        return MOBMiji;
    }

    public void setMOBMiji(String MOBMiji) {
        this.MOBMiji = MOBMiji;
    }

    public String getShopMall() {
        return shopMall;
    }

    public void setShopMall(String shopMall) {
        this.shopMall = shopMall;
    }

    public String getKouhao() {
        return kouhao;
    }

    public void setKouhao(String kouhao) {
        this.kouhao = kouhao;
    }
}
