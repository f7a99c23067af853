/*
 * Bean for one recharge entry: a memo, an unused amount and a validity time, all kept as strings.
 * Any numeric or date parsing is left to the caller.
 */
package com.gallatia.nautilus.model;

/**
 * 充值记录
 */
public class RechargeLog {

    private String memo;
    private String unused;
    private String validTime;

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getUnused() {
        return unused;
    }

    public void setUnused(String unused) {
        this.unused = unused;
    }

    public String getValidTime() {
        return validTime;
    }

    public void setValidTime(String validTime) {
        this.validTime = validTime;
    }
}
