/*
 * Finds the ShareEntity for the requested channel, can load its image as a thumbnail, and sends a
 * webpage message through the WeChat SDK. Every path ends in finishWithStatus, which returns the
 * channel and status. ShareDialogActivity also uses getShareEntity and finishWithStatus.
 */
package com.obratec.share.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.obratec.share.library.bean.ShareEntity;
import com.obratec.share.library.task.BitmapLoadTask;
import com.obratec.share.library.util.ShareConfig;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 在指定渠道（extra_show_channel）上分享 extra_share_data（ShareEntity，或按渠道存放的 Bundle），
 * 返回 extra_show_channel 和 extra_share_status。
 * 微信好友 / 朋友圈通过微信 SDK 分享网页（标题、摘要、链接、缩略图）。
 */
public class ShareHandlerActivity extends Activity {

    // 微信缩略图的边长（像素），数据不能超过 32KB
    private static final int THUMB_SIZE = 150;

    /**
     * Read once in onCreate. A missing extra gives -1, which matches neither WeChat channel.
     */
    private int channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channel = getIntent().getIntExtra(ShareConfig.EXTRA_SHOW_CHANNEL, -1);
        final ShareEntity entity = getShareEntity(getIntent(), channel);
        if (entity == null) {
            // Missing content for this channel is reported as a failure, not a cancel.
            finishWithStatus(ShareConfig.STATUS_FAILED);
            return;
        }

        if (channel == ShareConfig.CHANNEL_WEIXIN_FRIEND || channel == ShareConfig.CHANNEL_WEIXIN_CIRCLE) {
            if (TextUtils.isEmpty(entity.getImageUrl())) {
                shareToWeChat(entity, null);
            } else {
                // 先加载缩略图，加载失败时不带缩略图分享
                new BitmapLoadTask(entity.getImageUrl(), new BitmapLoadTask.BitmapCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        shareToWeChat(entity, bitmap);
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed image load still shares, just without thumbData, so only the
                        // send itself can fail the share.
                        shareToWeChat(entity, null);
                    }
                }).execute();
            }
        } else {
            finishWithStatus(ShareConfig.STATUS_FAILED);
        }
    }

    /**
     * 取该渠道的分享内容（ShareDialogActivity 也用它）
     */
    static ShareEntity getShareEntity(Intent intent, int channel) {
        // The extra is either one ShareEntity used for every channel, or a Bundle whose
        // SparseArray under the same key maps each channel to its entity. A missing extra yields
        // null.
        Parcelable data = intent.getParcelableExtra(ShareConfig.EXTRA_SHARE_DATA);
        if (data instanceof Bundle) {
            SparseArray<ShareEntity> entities = ((Bundle) data).getSparseParcelableArray(ShareConfig.EXTRA_SHARE_DATA);
            // A Bundle with no array, or with no entry for this channel, gives null.
            return entities == null ? null : entities.get(channel);
        }
        return (ShareEntity) data;
    }

    /**
     * 微信网页分享：好友会话或朋友圈
     */
    private void shareToWeChat(ShareEntity entity, Bitmap bitmap) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = entity.getTargetUrl();

        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = entity.getTitle();
        message.description = entity.getSummary();
        if (bitmap != null) {
            message.thumbData = toThumbData(bitmap);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp makes each transaction string distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // Any channel other than the circle, which here means the friend channel, goes to a chat
        // session.
        req.scene = channel == ShareConfig.CHANNEL_WEIXIN_CIRCLE
                ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        IWXAPI api = WXAPIFactory.createWXAPI(this, ShareConfig.WECHAT_APP_ID, false);
        api.registerApp(ShareConfig.WECHAT_APP_ID);
        boolean sent = api.sendReq(req);
        // sendReq only reports whether the request was dispatched, so STATUS_COMPLETE means the
        // request was handed to WeChat, not that the user finished sharing. The activity finishes
        // without waiting for a reply.
        finishWithStatus(sent ? ShareConfig.STATUS_COMPLETE : ShareConfig.STATUS_FAILED);
    }

    /**
     * 缩略图：缩放到 150x150 的 JPEG
     */
    private byte[] toThumbData(Bitmap bitmap) {
        // Scales to exactly 150x150 whatever the aspect ratio, so non-square images are stretched;
        // filtering is on.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 85, and the resulting bytes become thumbData unchanged.
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, output);
        return output.toByteArray();
    }

    private void finishWithStatus(int status) {
        finishWithStatus(this, channel, status);
    }

    /**
     * 返回分享渠道和结果并关闭页面（ShareDialogActivity 也用它）
     */
    static void finishWithStatus(Activity activity, int channel, int status) {
        Intent result = new Intent();
        result.putExtra(ShareConfig.EXTRA_SHOW_CHANNEL, channel);
        result.putExtra(ShareConfig.EXTRA_SHARE_STATUS, status);
        // The result code is RESULT_OK for every status, including cancel and failure, so callers
        // must read EXTRA_SHARE_STATUS rather than the result code.
        activity.setResult(RESULT_OK, result);
        activity.finish();
    }
}
