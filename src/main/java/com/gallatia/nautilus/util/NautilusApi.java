/*
 * Wraps each server endpoint the app calls as a static method that fills a RequestParams map and
 * passes it, with the caller's AsyncHttpResponseHandler, to ApiClient. The reply arrives later
 * through that handler, so none of these methods return data. Most calls use
 * ApiClient.getApiWithParams or postApiWithParams with a relative endpoint name. The FromUrl
 * variants use postApiPath with a domain supplied by the caller, and checkAppUpdate uses an
 * absolute URL. The state they share is the current user in SysApplication: most methods read
 * getUserInfo().getId() as uid and throw a NullPointerException when no user is set, while
 * register and getSmsCode send a null uid instead.
 */
package com.gallatia.nautilus.util;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.OutLink;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Date;

/**
 * API接口管理类
 */
public class NautilusApi {

    /**
     * 登录
     * @param account
     * @param password
     * @param companyId
     * @param handler
     */
    public static void login(String account, String password, String companyId, AsyncHttpResponseHandler handler){
        // Builds the login request without a uid, because it reads nothing from
        // SysApplication.getUserInfo() and so works before any user object exists.
        RequestParams params = new RequestParams();

        params.put("account", account);
        password = HashUtil.hashString(password, "MD5");
        // The raw password is not sent; it is hashed with MD5 and that digest hashed again.
        // modifyPasswd applies the same two rounds, so changing the round count here without
        // changing it there would make the two requests disagree.
        password = HashUtil.hashString(password, "MD5"); // 两次MD5

        params.put("password", password);
        params.put("device", "android");
        // The char ' ' is appended to a String, so it concatenates as a single space between
        // manufacturer and product rather than being added as a number.
        params.put("deviceName", android.os.Build.MANUFACTURER + ' ' + android.os.Build.PRODUCT);

        // The hardware id comes from DeviceInfoUtil using the application instance; deleteFile and
        // getFileAuth send the same value under deviceId, and wxLogin sends it as hardId.
        params.put("hardId", DeviceInfoUtil.getDeviceId(SysApplication.getInstance()));
        params.put("companyId", companyId);

        // Sent as a GET, and the handler receives the server's answer asynchronously.
        ApiClient.getApiWithParams("login", params, handler);
    }

    /**
     * 获取文件列表
     * @param docId 目录Id
     * @param type 类型
     * @param handler
     */
    public static void getFiles(String docId, String type,  AsyncHttpResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("docId", docId);
        params.put("type", type);
        // This endpoint name carries a v2 path prefix, unlike most others here.
        ApiClient.getApiWithParams("v2/getFiles", params, handler);
    }

    /**
     * 删除文件
     * @param fileId
     * @param handler
     */
    public static void deleteFile(String fileId, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("fid", fileId);
        params.put("deviceType", "android"); // 登陆设备类型 如 android ios pc
        params.put("deviceName", android.os.Build.MANUFACTURER + ' ' + android.os.Build.PRODUCT);
        // Here deviceId holds the hardware id, whereas updateDeviceId puts the caller's token
        // under the same key.
        params.put("deviceId", DeviceInfoUtil.getDeviceId(SysApplication.getInstance()));

        ApiClient.getApiWithParams("deleteFile", params, handler);

    }

    /**
     * 获取外链列表
     * @param pageNumber
     * @param pageSize
     * @param handler
     */
    public static void getOutLinks(Integer pageNumber, Integer pageSize, AsyncHttpResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("pageNumber", pageNumber);
        params.put("pageSize", pageSize);
        // Paging values are forwarded as given; a null Integer is passed through to RequestParams
        // unchanged.
        ApiClient.getApiWithParams("getOutLinks", params, handler);
    }

    /**
     * 获取最近审批
     * @param handler
     */
    public static void getMyNearApprovalList(AsyncHttpResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        // Besides uid, the request carries the update time held in SysApplication.
        params.put("updateTime", SysApplication.getUpdateTime());
        ApiClient.getApiWithParams("getMyNearApprovalList", params, handler);
    }

    /**
     * 编辑外链
     * @param id 外链GUID
     */
    public static void editLink(String id, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("id", id);
        ApiClient.getApiWithParams("editLink", params, handler);
    }
    /**
     * @Description 添加外链
     */
    public static void addOutLink(String fid,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("fid", fid);
        ApiClient.getApiWithParams("addOutLink", params, handler);
    }

    /**
     * 修改、新增外链
     * @param outLink
     * @param handler
     */
    public static void saveOutLink(OutLink outLink, AsyncHttpResponseHandler handler)
    {

        // Serialises an OutLink by reflection: each field declared directly on its class, not
        // inherited ones, becomes a parameter named after the field. Renaming a field in OutLink
        // therefore renames the request parameter, and static fields declared there are sent too.
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());

        Field[] fields = outLink.getClass().getDeclaredFields();
        for (int i=0; i<fields.length; i++) {
            try {
                Field f = fields[i];
                // setAccessible lets private fields be read; without it f.get would throw
                // IllegalAccessException for them.
                f.setAccessible(true);
                String fldName = f.getName();
                Object obj = f.get(outLink);
                Type type = f.getGenericType();
                // 处理参数为日期类型
                if (type.toString().equals("class java.util.Date")) {
                    Date dt = (Date)obj;
                    String dtStr = DateCalcUtil.formatDateTimeDefault(dt);
                    params.put(fldName, dtStr);
                }
                else
                {
                    // Non-date values are stored under the field name as they are.
                    params.put(fldName, obj);
                }
                //目前不处理空值，为空就为null
            }
            catch (IllegalAccessException e) {
                // A field that still can't be read is logged and skipped, and the loop goes on
                // with the remaining fields.
                e.printStackTrace();
            }
        }

        // Sent as POST, unlike addOutLink and editLink, which use GET.
        ApiClient.postApiWithParams("saveOutLink", params, handler);
    }

    public static void deleteOutLink(String guid, AsyncHttpResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        // The guid argument is sent under the key id.
        params.put("id", guid);
        ApiClient.getApiWithParams("deleteOutLink", params, handler);

    }

    /**
     * @Description 解密审批
     * @param id
     * @param result
     * @param status
     * @param reencryptionTime 为空字符串时传"0"
     */
    public static void decryptAppr(Integer id, String result, Integer status, String reencryptionTime, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("result", result);
        params.put("id", id);
        params.put("status", status);
        // An empty string becomes "0"; null is passed on unchanged because "".equals(null) is
        // false. For example, "" is sent as "0" and "24" as "24". The key is the lowercase
        // reencryptiontime.
        params.put("reencryptiontime", "".equals(reencryptionTime)?"0":reencryptionTime);

        ApiClient.getApiWithParams("decryptAppr", params, handler);
    }
    /**
     *  @Description 修改用户信息
     */
    public static void updateUserInfo(String field, String value, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The caller supplies the parameter name itself, so one call sets one field of the user's
        // profile, with uid added beside it.
        params.put(field, value);
        params.put("uid", SysApplication.getUserInfo().getId());
        ApiClient.postApiWithParams("updateUserInfo", params, handler);
    }
    /**
     *  @Description 活动记录
     */
    public static void docLog(int type, Integer pageNumber, Integer pageSize,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The int type is sent alongside the paging values, all as POST.
        params.put("type", type);
        params.put("pageNumber", pageNumber);
        params.put("pageSize", pageSize);
        params.put("uid", SysApplication.getUserInfo().getId());
        ApiClient.postApiWithParams("docLog", params, handler);
    }
    /**
     *  @Description 获取文档授权码
     */
    public static void getDocAuth(int id, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("uid", SysApplication.getUserInfo().getId());
        ApiClient.postApiWithParams("getDocAuth", params, handler);
    }
    /**
     *  @Description 更新DeviceToken
     */
    public static void updateDeviceId(String deviceToken, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The token passed in is sent under deviceId, not the hardware id from DeviceInfoUtil.
        params.put("deviceId", deviceToken);
        params.put("uid", SysApplication.getUserInfo().getId());
        ApiClient.postApiWithParams("updateDeviceId", params, handler);
    }
    /**
     *  @Description 获取解码文件信息
     */
    public static void getDecryptFilesInfo(Integer docId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The docId argument is sent under the key id.
        params.put("id", docId);
        params.put("uid", SysApplication.getUserInfo().getId());
        ApiClient.postApiWithParams("getDecryptFilesInfo", params, handler);
    }
    /**
     *  @Description 上传文件
     */
    public static void uploadFile(String docId, File file, String type, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("docId", docId);
        params.put("type", type);
        try {
            // Attaching a File throws FileNotFoundException when it can't be opened.
            params.put("file", file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            // On that failure the handler is told directly, with status 0, no headers and no body
            // but the exception. The return keeps the request from being sent.
            handler.sendFailureMessage(0, null, null, e);
            return;
        }
        ApiClient.postApiWithParams("uploadFile", params, handler);
    }
    /**
     *  @Description 验证手机
     */
    public static void checkPhone(String phoneNo,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("phoneNo", phoneNo);
        params.put("companyId", SysApplication.getUserInfo().getCompanyId());
        ApiClient.postApiWithParams("checkPhone", params, handler);
    }
    /**
     *  @Description 注册
     */
    public static void register(String phoneNo, String username,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Null-safe uid: when no user is set, the request still goes out with a null uid instead
        // of throwing.
        params.put("uid", SysApplication.getUserInfo() == null ? null : SysApplication.getUserInfo().getId());
        params.put("phoneNo", phoneNo);
        params.put("name", username);
        ApiClient.postApiWithParams("register", params, handler);
    }
    /**
     *  @Description 发送外链
     */
    public static void sendOutLink(Integer userId, String fileName, String outlink, Integer fileId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The uid is the sender; the userId argument names the recipient of the link.
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("userId", userId);
        params.put("outLink", outlink);
        params.put("fileName", fileName);
        params.put("fileId", fileId);
        ApiClient.postApiWithParams("sendOutLink", params, handler);
    }

    public static void getSysChats(AsyncHttpResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        // Uses the v2 prefix, as getFiles does.
        ApiClient.postApiWithParams("v2/getSysChats", params, handler);
    }
    /**
     *  @Description 获取消息列表
     */
    public static void getChatMessage(String chatId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("chatId", chatId);
        ApiClient.postApiWithParams("getChatMessage", params, handler);
    }
    /**
     *  @Description 发送消息
     */
    public static void sendTextMessage(String chatId, String text,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("chatId", chatId);
        params.put("text", text);
        ApiClient.postApiWithParams("sendTextMessage", params, handler);
    }
    /**
     *  @Description 发送消息
     */
    public static void sendImgMessage(String chatId, File file,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("chatId", chatId);
        try {
            // Same file handling as uploadFile: a missing file reports failure to the handler and
            // stops before posting.
            params.put("file", file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            handler.sendFailureMessage(0, null, null, e);
            return;
        }
        ApiClient.postApiWithParams("sendImgMessage", params, handler);
    }
    /**
     *  @Description 发送消息
     */
    public static void sendOutLinkMessage(String chatId, String fileName, String outLink, String userId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("chatId", chatId);
        params.put("outLink", outLink);
        params.put("fileName", fileName);
        params.put("fileId", userId);
        ApiClient.postApiWithParams("sendOutLinkMessage", params, handler);
    }
    public static void getDocDecryptDetail(Integer id,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("id", id);
        ApiClient.postApiWithParams("getDocDecryptDetail", params, handler);
    }
    /**
     * No uid is read, so this can run before a user object exists; the code is paired with the
     * device's hardware id.
     */
    public static void wxLogin(String code,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        params.put("hardId", DeviceInfoUtil.getDeviceId(SysApplication.getInstance()));
        ApiClient.getApiWithParams("wxLogin", params, handler);
    }
    public static void wxBind(String code,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        // Unlike wxLogin, this needs the current user, since the code is bound to that uid.
        params.put("uid",SysApplication.getUserInfo().getId());
        ApiClient.getApiWithParams("wxBind", params, handler);
    }
    public static void modifyAvatar(File file,AsyncHttpResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        try {
            params.put("file", file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        ApiClient.postApiWithParams("modifyAvatar", params, handler);
    }

    public static void getFavoriteContacts(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        ApiClient.postApiWithParams("favoriteContacts", params, handler);
    }
    public static void getFileCover(String url,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // No uid is sent; only the URL reaches the endpoint.
        params.put("url", url);
        ApiClient.postApiWithParams("getFileCover", params, handler);
    }

    public static void getSmsCode(String phone,String type,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Same null-safe uid as register, so a code can be requested before a user is set.
        params.put("uid", SysApplication.getUserInfo() == null ? null : SysApplication.getUserInfo().getId());
        params.put("phoneNo", phone);
        params.put("type", type);
        ApiClient.postApiWithParams("getSmsCode", params, handler);
    }
    public static void bindPhoneNo(String phone,String code,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("phoneNo", phone);
        params.put("code", code);
        ApiClient.postApiWithParams("bindPhoneNo", params, handler);
    }
    /**
     *  @Description 获取文件的授权码
     */
    public static void getFileAuth(String password,String fid,AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("password", password);
        params.put("fid", fid);
        // The device fields match deleteFile: the type is fixed to android, the name is
        // manufacturer plus product, and the id is the hardware id.
        params.put("deviceType", "android");
        params.put("deviceName", android.os.Build.MANUFACTURER + ' ' + android.os.Build.PRODUCT);
        params.put("deviceId", DeviceInfoUtil.getDeviceId(SysApplication.getInstance()));
        ApiClient.postApiWithParams("getFileAuth", params, handler);
    }

    /**
     * 验证外链被访问时输入的密码是否正确
     * @param password
     * @param guid
     * @param handler
     */
    public static void getOutLinkAuth(String password,String guid,AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        // The password is sent as entered, with no hashing, unlike login and modifyPasswd.
        params.put("password", password);
        params.put("guid", guid);
        ApiClient.postApiWithParams("getOutLinkAuth", params, handler);
    }


    /**
     * 验证外链被访问时输入的密码是否正确
     * @param domain
     * @param password
     * @param guid
     * @param handler
     */
    public static void getOutLinkAuthFromUrl(String domain, String password,String guid,AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("password", password);
        params.put("guid", guid);
        // Same parameters and endpoint name as getOutLinkAuth, but posted through postApiPath to
        // the domain supplied by the caller.
        ApiClient.postApiPath(domain, "getOutLinkAuth", params, handler);
    }

    /**
     *  @Description 获取用户钱包余额
     */
    public static void getAccountBalance(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        ApiClient.postApiWithParams("getAccountBalance", params, handler);
    }
    /**
     *  @Description 用户充值
     */
    public static void userRecharge(int type, int amount, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        // Both values are plain ints and are sent as the caller gives them.
        params.put("amount", amount);
        params.put("type", type);
        ApiClient.postApiWithParams("userRecharge", params, handler);
    }
    /**
     *  @Description 充值记录
     */
    public static void rechargeRecord(Integer pageNumber, Integer pageSize, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("pageNumber", pageNumber);
        params.put("pageSize", pageSize);
        ApiClient.postApiWithParams("rechargeRecord", params, handler);
    }
    /**
     *  @Description 获取用户所有设备
     */
    public static void getUserDevices(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        // Only uid is needed to list the current user's devices.
        ApiClient.postApiWithParams("getUserDevices", params, handler);
    }
    /**
     *  @Description 删除用户设备
     */
    public static void deleteUserDevice(String id, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("id", id);
        ApiClient.postApiWithParams("deleteUserDevice", params, handler);
    }
    /**
     *  @Description 获取文件夹目录
     */
    public static void docTree(int type, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        // The int type decides which tree is requested and is sent as given.
        params.put("type", type);
        ApiClient.postApiWithParams("docTree", params, handler);
    }
    /**
     *  @Description 移动或复制文档
     */
    public static void moveOrCopyFile(Integer id, Integer docId, int busiType,Integer fileId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("fileId", id);
        params.put("id", docId);
        params.put("busiType", busiType);
        params.put("docId", fileId);
        ApiClient.postApiWithParams("moveOrCopyFile", params, handler);
    }
    /**
     *  @Description 重命名文档
     */
    public static void renameFile(Integer fileId, String fileName, Integer busiType,Integer docType, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("fileId", fileId);
        params.put("docId", busiType);
        params.put("fileName", fileName);
        params.put("docType", docType);
        ApiClient.postApiWithParams("renameFile", params, handler);
    }
    /**
     *  @Description 获取文件解码
     */
    public static void getFileKey(String fileId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("fileId", fileId);
        ApiClient.postApiWithParams("getFileKey", params, handler);
    }

    /**
     *  @Description 获取文件解码
     */
    public static void getFileKeyFromUrl(String domain,String fileId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("fileId", fileId);
        // Like getOutLinkAuthFromUrl, this sends getFileKey to the domain supplied by the caller
        // instead of the default base.
        ApiClient.postApiPath(domain, "getFileKey", params, handler);
    }

    public static void modifyPasswd(String originalPassword, String newPassword, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        newPassword = HashUtil.hashString(newPassword, "MD5");
        // The new password gets the same two MD5 rounds as login, so the stored form matches what
        // login will later send.
        newPassword = HashUtil.hashString(newPassword, "MD5"); // 两次MD5
        params.put("NewPassword", newPassword);

        originalPassword = HashUtil.hashString(originalPassword, "MD5");
        // The old password is hashed the same way so it can be compared with the stored value;
        // note the capitalised keys NewPassword and OriginalPassword.
        originalPassword = HashUtil.hashString(originalPassword, "MD5"); // 两次MD5
        params.put("OriginalPassword", originalPassword);
        ApiClient.postApiWithParams("modifyPasswd", params, handler);
    }

    /**
     *  @Description 获取socket链接信息
     */
    public static void getSocketInfo(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        ApiClient.postApiWithParams("getSocketInfo", params, handler);
    }

    /**
     * 通过外链授权ID查询对应外链信息
     * @param authId
     * @param handler
     */
    public static void queryOutLinkByAuthId(String authId, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("id", authId);
        ApiClient.postApiWithParams("queryOutLinkByAuthId", params, handler);
    }

    /**
     * 获取用户水印配置信息
     * @param handler
     */
    public static void getUserWatermark(AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        ApiClient.postApiWithParams("getUserWatermark", params, handler);
    }

    /**
     * 保存用户水印配置信息
     * @param showDateTime
     * @param showUserName
     * @param content
     * @param handler
     */
    public static void saveUserWatermark(String showDateTime, String showUserName, String content, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("showDateTime", showDateTime);
        params.put("showUserName", showUserName);
        params.put("content", content);
        ApiClient.postApiWithParams("saveUserWatermark", params, handler);
    }

    /**
     * 添加文件夹
     * @param name
     * @param pid
     * @param type
     * @param handler
     */
    public static void addDoc(String name, String pid, String type, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("name", name);
        params.put("pid", pid);
        params.put("type", type);
        ApiClient.postApiWithParams("addDoc", params, handler);
    }

    /**
     * 检查最新版本
     * @param handler
     */
    public static void checkAppUpdate(AsyncHttpResponseHandler handler)
    {
        // The update check skips the endpoint-name routing and sends a GET with empty params to
        // the absolute URL held in ApiClient.updateTargetUrl; no uid is read, so it works without
        // a user.
        String updateUrl = ApiClient.updateTargetUrl;
        RequestParams params = new RequestParams();
        ApiClient.getAbsolute(updateUrl, params, handler);
    }

    /**
     * 找回密码
     * @param phoneNo
     * @param code
     * @param handler
     */
    public static void getPassword(String phoneNo, String code,  AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        // Password recovery sends only the phone number and SMS code, with no uid, since the user
        // is not signed in.
        params.put("phoneNo", phoneNo);
        params.put("code", code);

        ApiClient.postApiWithParams("getPassword", params, handler);
    }

    public static void deleteUser(AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        // Only uid is sent; the user to delete is the one in SysApplication.
        params.put("uid", SysApplication.getUserInfo().getId());

        ApiClient.postApiWithParams("deleteUser", params, handler);
    }

    /**
     * 获取文件水印配置
     * @param fileId
     * @param handler
     */
    public static void getFileWaterMark(String fileId, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("fileId", fileId);

        // The file id is sent as a String under fileId, posted like the other file queries.
        ApiClient.postApiWithParams("getFileWaterMark", params, handler);
    }

    /**
     * 删除目录
     * @param docId
     * @param handler
     */
    public static void dicDelete(String docId, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("docId", docId);

        // Deleting a folder is sent as a GET with docId and uid.
        ApiClient.getApiWithParams("dicDelete", params, handler);
    }
    /**
     * 重命名文件夹
     * @param docId
     * @param name
     * @param handler
     */
    public static void dicRename(String docId, String name, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("docId", docId);
        params.put("name", name);

        ApiClient.getApiWithParams("dicRemame", params, handler);
    }
    /**
     * 添加星标
     * @param fid
     * @param handler
     */
    public static void addStar(Integer fid, AsyncHttpResponseHandler handler)
    {
        // The Integer fid is sent as given, as a GET; removeStar uses the same parameters.
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("fid", fid);


        ApiClient.getApiWithParams("addStar", params, handler);
    }
    /**
     * 移除星标
     * @param fid
     * @param handler
     */
    public static void removeStar(Integer fid, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("fid", fid);


        ApiClient.getApiWithParams("removeStar", params, handler);
    }
    /**
     * 搜索文件
     * @param type
     * @param file
     * @param handler
     */
    public static void searchFiles(Integer type, String file, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("docType", type);
        // The type goes under docType and the search text under keyword.
        params.put("keyword", file);


        ApiClient.getApiWithParams("searchFiles", params, handler);
    }

    /**
     * 获取最近搜索记录
     * @param handler
     */
    public static void getSearchRecord(AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());

        // Only uid is needed; the server returns that user's past searches.
        ApiClient.getApiWithParams("getSearchRecord", params, handler);
    }

    /**
     * 获取回收站文件
     * @param type
     * @param file
     * @param handler
     */
    public static void getRecycleBinFile(String type, String file, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("docType", type);
        // The file argument is sent under the key isMe, next to docType.
        params.put("isMe", file);


        ApiClient.getApiWithParams("getRecycleBinFile", params, handler);
    }

    /**
     * 永久删除单条记录
     * @param type 记录类型
     * @param id 记录id
     * @param handler
     */
    public static void removeFile(String type, String id, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("type", type);

        // The id is not a parameter but is appended to the path as is, with no encoding here; for
        // example, id "42" gives "removeFile/42".
        ApiClient.getApiWithParams("removeFile/" + id, params, handler);
    }

    /**
     * 恢复单条记录
     * @param type 记录类型
     * @param id 记录id
     * @param handler
     */
    public static void recoveryFile(String type, String id, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("type", type);

        // Same path scheme as removeFile: "recoveryFile/" followed by the id.
        ApiClient.getApiWithParams("recoveryFile/" + id, params, handler);
    }

    /**
     * 永久删除所有文件
     * @param type
     * @param all
     * @param handler
     */
    public static void removeAllFile(String type, String all, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("docType", type);
        // The all argument goes under isMe, the same key getRecycleBinFile fills from its file
        // argument.
        params.put("isMe", all);


        ApiClient.getApiWithParams("removeAllFile", params, handler);
    }

    /**
     * 恢复所有文件
     * @param type
     * @param all
     * @param handler
     */
    public static void recoveryAllFile(String type, String all, AsyncHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("uid", SysApplication.getUserInfo().getId());
        params.put("docType", type);
        // Uses the same docType and isMe pair as removeAllFile, but calls the restore endpoint.
        params.put("isMe", all);


        ApiClient.getApiWithParams("recoveryAllFile", params, handler);
    }

}
