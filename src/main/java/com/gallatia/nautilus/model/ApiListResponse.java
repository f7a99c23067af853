/*
 * Holds a parsed list response: code, message and a list of row maps, exposed through plain
 * getters and setters for the JSON mapper. isSuccess compares the code string with "0", so a null
 * code counts as failure.
 */
package com.gallatia.nautilus.model;

import java.util.HashMap;
import java.util.List;

/**
 * 列表接口返回对象：{"code":…, "message":"…", "data":[{…}, …]}
 * code 为 0 表示成功，2 表示需要密码；data 的每一项解析为 HashMap（嵌套对象为 JSONObject）。
 */
public class ApiListResponse {

    private String code;
    private String message;
    private List<HashMap<String, Object>> data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<HashMap<String, Object>> getData() {
        return data;
    }

    public void setData(List<HashMap<String, Object>> data) {
        this.data = data;
    }

    /**
     * 请求是否成功（code 为 0）
     */
    public boolean isSuccess() {
        // A code of 2 also returns false here, so callers must check getCode to tell that case
        // apart.
        return "0".equals(code);
    }
}
