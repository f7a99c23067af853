/*
 * Gathers the app's screen navigation into static helpers. Each builds an explicit Intent for one
 * activity class, attaches that screen's arguments as string-keyed extras, and starts it. Helpers
 * either start it plainly through a Context, or, when the caller needs a reply, through
 * startActivityForResult on an Activity, so the reply reaches that activity's onActivityResult.
 * The extra keys written here must match the keys the target activities read, so renaming a key on
 * one side silently loses the value. Video playback is the one asynchronous path: it may start a
 * native SDK, fetches a file key from the server, hands the key to the SDK and only then opens the
 * player.
 */
package com.gallatia.nautilus.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.itensoft.core4android.sdk;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.MainActivity;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.activity.AboutActivity;
import com.gallatia.nautilus.activity.AccountActivty;
import com.gallatia.nautilus.activity.AccountDetailActivity;
import com.gallatia.nautilus.activity.BindPhoneNoActivity;
import com.gallatia.nautilus.activity.ChatActivity;
import com.gallatia.nautilus.activity.ChongZhiActivity;
import com.gallatia.nautilus.activity.DeviceListActivity;
import com.gallatia.nautilus.activity.DocDecryptDetailActivity;
import com.gallatia.nautilus.activity.DocFileListActivity;
import com.gallatia.nautilus.activity.DocLogsActivity;
import com.gallatia.nautilus.activity.DownloadActivity;
import com.gallatia.nautilus.activity.EditOutLinkActivity;
import com.gallatia.nautilus.activity.FileDicActivity;
import com.gallatia.nautilus.activity.FileViewActivity;
import com.gallatia.nautilus.activity.GetPasswordActivity;
import com.gallatia.nautilus.activity.ImagePagerActivity;
import com.gallatia.nautilus.activity.LoginActivity;
import com.gallatia.nautilus.activity.ModifyPassActivity;
import com.gallatia.nautilus.activity.OnlineRechargeActivity;
import com.gallatia.nautilus.activity.RecycleActivity;
import com.gallatia.nautilus.activity.SearchFileActivity;
import com.gallatia.nautilus.activity.SettingActivity;
import com.gallatia.nautilus.activity.ShareOutLinkActivity;
import com.gallatia.nautilus.activity.SysSettingActivity;
import com.gallatia.nautilus.activity.TextInputActivity;
import com.gallatia.nautilus.activity.VideoActivity;
import com.gallatia.nautilus.activity.WatermarkActivity;
import com.gallatia.nautilus.activity.WebViewActivity;
import com.gallatia.nautilus.model.DecryptRecord;
import com.gallatia.nautilus.view.WaitingDialogManager;

import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 跳转集合
 */
public class ActivityLauncher {


    /**
     * 启动主界面
     * @param context
     */
    public static void startMainActivity(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is added here or in the other Context-based helpers, so
        // callers should pass an Activity or another Context that may start activities without a
        // new task.
        context.startActivity(new
                Intent(context, MainActivity.class));
    }

    /**
     * 启动登录页面
     * @param context
     */
    public static void startLoginActivity(Context context) {
        context.startActivity(new
                Intent(context, LoginActivity.class));
    }

    /**
     * 启动绑定手机页面
     * @param context
     */
    public static void startBindPhoneActivity(Context context) {
        context.startActivity(new
                Intent(context, BindPhoneNoActivity.class));
    }

    /**
     * 启动文件列表页面
     * @param context
     * @param title
     * @param docId
     * @param isOutLink
     * @param isDelete
     * @param isUpload
     */
    public static void startDocFileListActivity(Context context, String title, String docId,boolean isOutLink,boolean isDelete, boolean isUpload,String type) {
        // The three booleans go in as boolean extras, so the list screen has to read them as
        // booleans; the title and the type string travel alongside docId.
        Intent intent = new Intent(context,
                DocFileListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("docId", docId);
        intent.putExtra("isOutLink", isOutLink);
        intent.putExtra("isDelete", isDelete);
        intent.putExtra("isUpload", isUpload);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }





    /**
     * 启动文件列表页面
     * @param activity
     * @param title
     * @param docId
     * @param isSelect
     * @param requestCode
     * @param type
     */
    public static void startDocFileListForResult(Activity activity, String title, String docId, boolean isSelect, int requestCode,String chatId,String type) {
        // This variant sends chatId and isSelect but none of isOutLink, isDelete or isUpload, so a
        // list opened this way gets whatever defaults the list screen applies to missing keys.
        Intent intent = new Intent(activity,
                DocFileListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("docId", docId);
        intent.putExtra("chatId", chatId);
        intent.putExtra("isSelect", isSelect);
        intent.putExtra("type", type);
        // The result comes back to this activity's onActivityResult under requestCode; by
        // Android's rules a negative requestCode means no result is delivered.
        activity.startActivityForResult(intent,requestCode);
    }

    /**
     * 启动webview页面
     * @param context
     * @param url
     */
    public static void startWebViewActivity(Context context, String url) {
        Intent intent = new Intent(context,
                WebViewActivity.class);
        // The url is handed over unchanged; the helper does not build or check it.
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * 启动编辑外链页面
     * @param context
     * @param fid
     * @param fileName
     * @param source
     * @param id
     */
    public static void startEditOutLinkActivity(Context context, String fid,String fileName, String source, String id) {
        // Sends the same four extras as startEditOutLinkForShare, without isShareApp or chatId, so
        // the screen opens in its non-sharing mode.
        Intent intent = new Intent(context,
                EditOutLinkActivity.class);
        intent.putExtra("fid", fid);
        intent.putExtra("fileName", fileName);
        intent.putExtra("source", source);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    /**
     * 启动分享外链页面
     * @param context
     * @param fid
     * @param fileName
     * @param source
     * @param id
     * @param isShareApp
     */
    public static void startEditOutLinkForShare(Context context, String fid, String fileName, String source, String id,boolean isShareApp,String chatId) {
        Intent intent = new Intent(context,
                EditOutLinkActivity.class);
        intent.putExtra("fid", fid);
        intent.putExtra("fileName", fileName);
        intent.putExtra("source", source);
        intent.putExtra("id", id);
        // isShareApp and chatId are what distinguish this entry from the plain edit entry into the
        // same activity.
        intent.putExtra("isShareApp", isShareApp);
        intent.putExtra("chatId", chatId);
        context.startActivity(intent);
    }


    /**
     * 打开文件解密详情
     * @param context
     * @param docDecrypt
     */
    public static void startDocDecryptDetailActivity(Context context, DecryptRecord docDecrypt) {
        Intent intent = new Intent(context,
                DocDecryptDetailActivity.class);
        // The whole record is attached, so the detail screen can show it without a lookup, whereas
        // startDocDecryptDetailById sends only the key.
        intent.putExtra("docDecrypt", docDecrypt);
        context.startActivity(intent);
    }

    /**
     * 打开文件解密详情
     * @param context
     * @param id
     */
    public static void startDocDecryptDetailById(Context context, Integer id) {
        Intent intent = new Intent(context,
                DocDecryptDetailActivity.class);
        // Integer is Serializable, so Java picks putExtra(String, Serializable) before trying
        // unboxing; a null id is therefore stored as null rather than throwing.
        intent.putExtra("id", id);
        context.startActivity(intent);
    }


    /**
     * 打开文件操作记录
     * @param context
     */
    public static void startDocLogsActivity(Context context) {
        context.startActivity(
                new Intent(context, DocLogsActivity.class));
    }

    /**
     * 播放视件
     * @param activity
     * @param fileId
     * @param filename
     */
    public static void playVideo(Activity activity, String fileId, String filename) {
       // Reads ApiClient.baseUrl at call time, so it uses whatever base loadBaseUrl last set.
       playVideoFromServer(activity,fileId,filename,ApiClient.baseUrl);
    }


    /**
     * 根据不同的接口地址播放视频
     * @param activity
     * @param fileId
     * @param filename
     * @param path
     */
    public static void playVideoFromServer(final Activity activity, final String fileId, final String filename,
                                          String path){

        // The SDK start runs only while the stored state flag is non-zero; its return code becomes
        // the new flag, so once a start returns 0 later calls skip this block, and any other
        // return makes the next call try again.
        if(SysApplication.getInstance().getStateFlag()!=0) {
            new IjkMediaPlayer();
            int a = sdk.Start("ITENSOFT_SDK_KEY");
            SysApplication.getInstance().setStateFlag(a);
        }
        // Both callbacks dismiss this dialog, so it never outlives the request.
        WaitingDialogManager.show(activity,"");
        // The file's name and the chosen server path go to the key endpoint; playback continues
        // only inside the callback, after the response arrives.
        NautilusApi.getFileKeyFromUrl(path, filename, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                try {
                    WaitingDialogManager.dismissDialog();
                    // The body is decoded with the platform default charset and parsed as JSON
                    // carrying code, data and message fields.
                    String result = new String(response);
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    // code is compared as text, so the literal "0" is the only value that leads to
                    // playback.
                    if("0".equals(jsonObject.getString("code"))){
                        // The key from data is given to the SDK before VideoActivity is started,
                        // so it is already in place when the player opens.
                        sdk.insertKey(jsonObject.getString("data"));

                        final Intent intent = new Intent(activity, VideoActivity.class); // 播放容器
                        // The extra is named url but carries the file id the caller passed in.
                        intent.putExtra("url", fileId); // 视频
                        activity.startActivity(intent);
                    }else{
                        // Any other code shows the server's message as a long toast, and no player
                        // is opened.
                        SysApplication.showLongToastText(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    // A body that is not JSON lands here and is only printed; the dialog was
                    // already dismissed as the first step of the try.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On a transport failure the dialog closes and nothing else is shown or started.
                WaitingDialogManager.dismissDialog();
            }
        });

    }



    /**
     * 启动系统设置页面
     * @param context
     */
    public static void startSysSettingActivity(Context context) {
        context.startActivity(
                new Intent(context, SysSettingActivity.class));
    }

    /**
     * 启动设置页面
     * @param context
     */
    public static void startSettingActivity(Context context) {
        context.startActivity(
                new Intent(context, SettingActivity.class));
    }


    /**
     * 启动回收站页面
     * @param context
     */
    public static void startRecycleActivity(Context context) {
        context.startActivity(
                new Intent(context, RecycleActivity.class));
    }

    /**
     * 启动关于我们页面
     * @param context
     */
    public static void startAboutActivity(Context context) {
        context.startActivity(
                new Intent(context, AboutActivity.class));
    }



    /**
     * 文本输入页面
     * @param context
     * @param title
     * @param value
     * @param maxLength
     * @param requestCode
     */
    public static void startTextInputForResult(Activity context, String title, String value, int maxLength, int requestCode) {
        Intent intent = new Intent(context,
                TextInputActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("value", value);
        // maxLength is sent as an int extra; the input screen applies any limit itself.
        intent.putExtra("maxLength", maxLength);
        context.startActivityForResult(intent,requestCode);
    }

    /**
     * 文本输入页面
     * @param context
     * @param title
     * @param value
     * @param maxLength
     * @param requestCode
     * @param type
     */
    public static void startTextInputWithType(Activity context, String title, String value, int maxLength, int requestCode,int type) {
        Intent intent = new Intent(context,
                TextInputActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("value", value);
        intent.putExtra("maxLength", maxLength);
        // Same as startTextInputForResult plus an int type.
        intent.putExtra("type", type);
        context.startActivityForResult(intent,requestCode);
    }

    /**
     * 目录选择页面
     * @param context
     */
    public static void startFileDicActivity(Activity context) {
        Intent intent = new Intent(context,
                FileDicActivity.class);
        // The request code is fixed at 1, so the caller's onActivityResult has to match on 1
        // rather than on a code of its choosing.
        context.startActivityForResult(intent, 1);
    }

    /**
     * 聊天消息页面
     * @param context
     * @param chatId
     */
    public static void startChatActivity(Activity context,String chatId,String title) {
        Intent intent = new Intent(context,
                ChatActivity.class);
        // The chat screen receives the chat id and the title it shows.
        intent.putExtra("chatId", chatId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * 图片查看页面
     * @param context
     * @param position
     * @param picture
     */
    public static void startImagePagerActivity(Activity context,int position,ArrayList<String> picture) {
        Intent intent = new Intent(context,
                ImagePagerActivity.class);
        intent.putExtra("position", position);
        // ArrayList is Serializable, so this resolves to putExtra(String, Serializable), and the
        // list is attached along with the start position.
        intent.putExtra("picture", picture);
        context.startActivity(intent);
    }

    /**
     * 分享外链页面
     * @param context
     * @param requestCode
     */
    public static void startShareOutLinkActivity(Activity context,int requestCode) {
        Intent intent = new Intent(context,
                ShareOutLinkActivity.class);
        // No extras are sent; only the caller's requestCode ties the reply back.
        context.startActivityForResult(intent, requestCode);
    }


    /**
     * 账户页面
     * @param context
     */
    public static void startAccountActivity(Context context) {
        context.startActivity(
                new Intent(context, AccountActivty.class));
    }


    /**
     * 充值界面
     * @param context
     */
    public static void startRechargeActivity(Context context) {
        context.startActivity(
                new Intent(context, ChongZhiActivity.class));
    }


    /**
     * 在线充值界面
     * @param context
     * @param payMoney
     */
    public static void startOnlineRechargeActivity(Context context,String payMoney) {
        Intent intent = new Intent(context,
                OnlineRechargeActivity.class);
        // The key is the lowercase "paymoney", not the parameter's spelling, and the receiver must
        // read that exact key.
        intent.putExtra("paymoney", payMoney);
        context.startActivity(intent);
    }

    /**
     * 账户明细界面
     * @param context
     */
    public static void startAccountDetailActivity(Context context) {
        context.startActivity(
                new Intent(context, AccountDetailActivity.class));
    }


    /**
     * 设备管理界面
     * @param context
     */
    public static void startDeviceListActivity(Context context) {
        context.startActivity(
                new Intent(context, DeviceListActivity.class));
    }

    /**
     * 修改密码界面
     * @param context
     */
    public static void startModifyPassActivity(Context context) {
        context.startActivity(
                new Intent(context, ModifyPassActivity.class));
    }

    /**
     * 水印管理界面
     * @param context
     */
    public static void startWatermarkActivity(Context context) {
        context.startActivity(
                new Intent(context, WatermarkActivity.class));
    }


    /**
     * 文件下载页面
     * @param context
     * @param fileId
     * @param fileName
     * @param serverUrl
     * @param guid
     */
    public static void startDownloadActivity(Context context,String fileId,String fileName,String serverUrl,String guid) {
        Intent intent = new Intent(context,
                DownloadActivity.class);
        // The server URL and guid travel with the file id and name, so the download screen does
        // not depend on ApiClient's current base.
        intent.putExtra("fileId", fileId);
        intent.putExtra("fileName", fileName);
        intent.putExtra("serverUrl", serverUrl);
        intent.putExtra("guid", guid);
        context.startActivity(intent);
    }


    /**
     * 找回密码界面
     * @param context
     */
    public static void startGetPasswordActivity(Context context) {
        context.startActivity(
                new Intent(context, GetPasswordActivity.class));
    }


    /**
     * 文件查看页面
     * @param context
     * @param filePath
     * @param fileName
     * @param fileId
     */
    public static void startFileViewActivity(Context context,String filePath,String fileName,String fileId) {
        Intent intent = new Intent(context,
                FileViewActivity.class);
        // The local path, display name and server id are all sent, so the viewer can open a local
        // copy and still refer to the remote file.
        intent.putExtra("filePath", filePath);
        intent.putExtra("fileName", fileName);
        intent.putExtra("fileId", fileId);
        context.startActivity(intent);
    }


    /**
     * 文件查找界面
     * @param context
     */
    public static void startSearchFileActivity(Context context) {
        context.startActivity(
                new Intent(context, SearchFileActivity.class));
    }
}
