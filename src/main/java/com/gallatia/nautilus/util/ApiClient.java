/*
 * Holds one shared AsyncHttpClient and the set of server URLs derived from a single base URL.
 * setClient must run before any request helper, because every helper except getWithNewClient uses
 * the static client. loadBaseUrl either stores the default base in preferences on first use or
 * replaces the base with the stored one and rebuilds every derived URL. Relative helpers turn an
 * api name into a full URL through buildUrl and activeApiPattern, which setApiPattern can point at
 * another server.
 */
package com.gallatia.nautilus.util;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.gallatia.nautilus.SysApplication;

import java.util.Locale;

/**
 * <p>Description: 一些常用的操作码，主要包括get/post/put</p>
 */
public class ApiClient {
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_GET = "GET";

    /**
     * Stays null until setClient is called.
     */
    public static AsyncHttpClient client;

    private static String cookie;

    public static String baseUrl = "http://server.example/";
    public static String apiUrlPattern = baseUrl + "api/%s";
    public static String userLogoUrl = baseUrl + "api/userLogo/";
    public static String downloadUrl = baseUrl + "download/";
    public static String docViewUrlPattern = baseUrl + "doc/view/%s";
    public static String updateTargetUrl = baseUrl + "my/update_target.html";
    public static String wopiFilesUrlPattern = baseUrl + "wopi/files/%s/contents";

    /**
     * Kept apart from apiUrlPattern so setApiPattern can send requests elsewhere; loadBaseUrl
     * resets it to the rebuilt pattern.
     */
    private static String activeApiPattern = apiUrlPattern;


    /**
     * 加载通讯链接
     */
    public static void loadBaseUrl() {
        // On first run no base is stored, so the built-in default is saved and the default URLs
        // stay as they are.
        if (SysApplication.getStringPref("baseurl") == null) {
            SysApplication.putStringPref("baseurl",baseUrl);
        } else {
            baseUrl = SysApplication.getStringPref("baseurl");
            // Adds a missing trailing slash, so a stored base without one still yields base +
            // "api/%s" rather than joining "api" onto the last path segment.
            if(!baseUrl.endsWith("/"))
                baseUrl = baseUrl+"/";
            apiUrlPattern = baseUrl + "api/%s";
            userLogoUrl =baseUrl+"api/userLogo/";
            downloadUrl =baseUrl+"download/";
            docViewUrlPattern =baseUrl+"doc/view/%s";
            updateTargetUrl = baseUrl+"my/update_target.html";
            wopiFilesUrlPattern = baseUrl+"wopi/files/%s/contents";
            activeApiPattern = apiUrlPattern;
        }
    }

    public static AsyncHttpClient getClient() {
        return client;
    }
    public static void cancelAll(Context context){
        // Cancels every request the client tied to this context; true lets requests already
        // running be interrupted.
        client.cancelRequests(context,true);
    }
    public static void getApi(String apiName, AsyncHttpResponseHandler handler) {
        client.get(buildUrl(apiName), handler);
        logRequest("GET " + apiName);
    }

    public static void getApiWithParams(String apiName, RequestParams params, AsyncHttpResponseHandler handler) {
        String encoding = "UTF-8";
        // The query parameters are encoded as UTF-8 before the request is sent.
        params.setContentEncoding(encoding);
        logRequest(buildUrl(apiName));
        client.get(buildUrl(apiName), params, handler);
        logRequest("GET " + apiName + "&" + params);
    }

    public static void getAbsolute(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        String encoding = "UTF-8";
        params.setContentEncoding(encoding);
        client.get(url, params, handler);
        logRequest("GET " + url + "&" + params);
    }

    public static void getAbsoluteAlt(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        String encoding = "UTF-8";
        params.setContentEncoding(encoding);
        client.get(url, params, handler);
        logRequest("GET " + url + "&" + params);
    }

    /**
     * 构建请求链接
     * @param apiName
     * @return
     */
    public static String buildUrl(String apiName) {
        // apiName fills the single %s, e.g. "user/info" becomes base + "api/user/info"; a % inside
        // apiName is not read as a format code because it is an argument.
        String url = String.format(activeApiPattern, apiName);
        Log.d("BASE_CLIENT", "request:" + url);
        return url;
    }

    /**
     * 获取模板
     * @return
     */
    public static String getApiPattern() {
        return activeApiPattern;
    }

    public static void getWithNewClient(String url, AsyncHttpResponseHandler handler) {
        // A new client does not carry the headers, cookie or timeouts that setClient put on the
        // shared one.
        AsyncHttpClient c = new AsyncHttpClient();
        c.get(url, handler);
        logRequest("GET " + url);
    }

    public static void logRequest(String url) {
        Log.d("BaseApi", url);
    }

    public static void postApi(String apiName, AsyncHttpResponseHandler handler) {
        client.post(buildUrl(apiName), handler);
        logRequest("POST " + apiName);
    }

    public static void postApiWithParams(String apiName, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(buildUrl(apiName), params, handler);
        logRequest("POST " + apiName + "&" + params);
    }

    public static void postApiPath(String path,String apiName, RequestParams params, AsyncHttpResponseHandler handler) {
        // The caller's path must end with "/", since "api/" is appended directly; this bypasses
        // activeApiPattern and writes no log.
        client.post(path + "api/" + apiName, params, handler);
    }

    public static void postJson(String apiName, JSONObject json, AsyncHttpResponseHandler handler) {
        cz.msebera.android.httpclient.entity.ByteArrayEntity entity = null;
        try {
            // The body is the JSON text as UTF-8 bytes, labelled application/json.
            entity = new cz.msebera.android.httpclient.entity.ByteArrayEntity(json.toString().getBytes("UTF-8"));
            entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("postRequest",apiName+"===>"+json.toJSONString());
        // Tying the request to the application context means cancelAll with that context can
        // cancel it.
        client.post(SysApplication.getInstance(), buildUrl(apiName), entity, "application/json", handler);
    }

    public static void putApi(String apiName, AsyncHttpResponseHandler handler) {
        client.put(buildUrl(apiName), handler);
        logRequest("PUT " + apiName);
    }

    public static void putApiWithParams(String apiName, RequestParams params, AsyncHttpResponseHandler handler) {
        client.put(buildUrl(apiName), params, handler);
        logRequest("PUT " + apiName + "&" + params);
    }

    public static void release(Context context) {
    }

    public static void setApiPattern(String apiPattern) {
        activeApiPattern = apiPattern;
    }

    public static void setClient(AsyncHttpClient newClient) {
        client = newClient;
        // The headers are set once on the shared client and go with every later request; the
        // locale is sent in Java's form, e.g. en_US.
        client.addHeader("Accept-Language", Locale.getDefault().toString());
        client.addHeader("Connection", "Keep-Alive");
        // Connect timeout is 600 * 1000 = 600000 ms, which is ten minutes; the response timeout is
        // 50000 ms, which is fifty seconds.
        client.setConnectTimeout(600 * 1000);
        client.setResponseTimeout(50000);
    }

    public static void setUserAgent(String userAgent) {
        client.setUserAgent(userAgent);
    }

    /**
     * 设置cookie
     * @param cookieStr
     */
    public static void setCookie(String cookieStr) {
        client.addHeader("Cookie", cookieStr);
    }

    /**
     * 清除cookie
     */
    public static void clearCookie() {
        cookie = "";
        // Later requests from the shared client no longer send a Cookie header.
        client.removeHeader("Cookie");
    }
}
