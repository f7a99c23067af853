/*
 * Static helpers that start the share screens and save a bitmap for sharing. The dialog and
 * handler launchers put the share data under extra_share_data and the channel under
 * extra_show_channel, then start the target activity for a result with the caller's request code.
 * A null or finishing activity makes them return without doing anything, and the overloads without
 * a channel pass -1. The startActivitySafely pair turns any launch exception into a false return,
 * and saveBitmap writes a PNG into the app's external files directory and returns its path or
 * null.
 */
package com.obratec.share.library.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import com.obratec.share.library.R;
import com.obratec.share.library.ShareDialogActivity;
import com.obratec.share.library.ShareHandlerActivity;
import com.obratec.share.library.bean.ShareEntity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 分享
 */

public class ShareLauncher {

    /**
     * 启动分享处理页面
     *
     * @param launcherActivity 启动分享的页面
     * @param channel 分享渠道
     * @param data 分享数据对象
     * @param requestCode 请求code
     */
    public static void startShareHandler(Activity launcherActivity, int channel, ShareEntity data, int requestCode) {
        if (launcherActivity == null || launcherActivity.isFinishing()) return;

        // Unlike the dialog launchers, no overload passes -1 here, so the caller always picks the
        // channel.
        Intent intent = new Intent(launcherActivity, ShareHandlerActivity.class);
        intent.putExtra("extra_show_channel", channel);
        intent.putExtra("extra_share_data", data);
        launcherActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * 展示分享对话框，不指定渠道
     *
     * @param launcherActivity 启动分享的页面
     * @param data 分享数据对象
     * @param requestCode 请求code
     */
    public static void showShareDialog(Activity launcherActivity, ShareEntity data, int requestCode) {
        showShareDialog(launcherActivity, -1, data, requestCode);
    }

    /**
     * 展示分享渠道对话框
     *
     * @param launcherActivity 启动分享的页面
     * @param channel 分享渠道
     * @param data 分享数据对象
     * @param requestCode 请求code
     */
    public static void showShareDialog(Activity launcherActivity, int channel, ShareEntity data, int requestCode) {
        if (launcherActivity == null || launcherActivity.isFinishing()) return;

        Intent intent = new Intent(launcherActivity, ShareDialogActivity.class);
        // The single-entity dialog puts the ShareEntity directly under this key. showShareDialogs
        // puts a Bundle under the same key, so the extra's type differs between the two paths.
        intent.putExtra("extra_share_data", data);
        intent.putExtra("extra_show_channel", channel);
        launcherActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * 支持自定义的分享对话框
     *
     * @param launcherActivity 启动分享的页面
     * @param data 分享数据
     * @param requestCode 请求code
     */
    public static void showShareDialogs(Activity launcherActivity, SparseArray<ShareEntity> data, int requestCode) {
        showShareDialogs(launcherActivity, -1, data, requestCode);
    }

    /**
     * 自定义渠道分享
     *
     * @param launcherActivity 启动分享的页面
     * @param channel 分享渠道
     * @param data 分享数据
     * @param requestCode 请求code
     */
    public static void showShareDialogs(Activity launcherActivity, int channel, SparseArray<ShareEntity> data, int requestCode) {
        if (launcherActivity == null || launcherActivity.isFinishing()) return;

        Intent intent = new Intent(launcherActivity, ShareDialogActivity.class);
        // Intent has no SparseArray extra, so the array is wrapped in a Bundle first, keeping each
        // entity at its int key.
        Bundle dataBundle = new Bundle();
        dataBundle.putSparseParcelableArray("extra_share_data", data);
        intent.putExtra("extra_share_data", dataBundle);
        intent.putExtra("extra_show_channel", channel);
        launcherActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true only if startActivity returns without throwing. A missing activity or any other
     * exception is printed and gives false. The intent is built with no flags, so a context that
     * cannot start activities without FLAG_ACTIVITY_NEW_TASK ends in the generic catch.
     */
    public static boolean startActivitySafely(Context context, Class<?> cls) {
        boolean isSafe = false;
        try {
            context.startActivity(new Intent(context, cls));
            isSafe = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();    // 系统找不到该Activity
        } catch (Exception e) {
            e.printStackTrace();    // 其他原因启动Activity出现异常
        }
        return isSafe;
    }

    /**
     * Same as above with a prepared intent, so the caller can set flags and extras first.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        boolean isSafe = false;
        try {
            context.startActivity(intent);
            isSafe = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();    // 系统找不到该Activity
        } catch (Exception e) {
            e.printStackTrace();    // 其他原因启动Activity出现异常
        }
        return isSafe;
    }

    /**
     * 保存图片
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        // The checks run in order. A null context returns null with no toast, while a null bitmap
        // or unmounted external storage each show a toast and return null.
        if (context == null) return null;
        // 图片为空
        if (bitmap == null) {
            ToastUtil.showToast(context, R.string.share_save_bitmap_failed, true);
            return null;
        }
        // 没有sd卡
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ToastUtil.showToast(context, R.string.share_save_bitmap_no_sdcard, true);
            return null;
        }

        File dataDir = context.getExternalFilesDir(null);
        // getExternalFilesDir may return null. Then fileDir is null, nothing is written, and the
        // method returns null without a toast.
        String fileDir = dataDir != null ? dataDir.getAbsolutePath() : null;
        String fileName = context.getPackageName();
        String filePath = null;
        if (!TextUtils.isEmpty(fileDir)) {
            // Joins with exactly one separator. For example, directory /x/files and package a.b
            // give /x/files/a.b_share_pic.png.
            if (!fileDir.endsWith(File.separator)) {
                filePath = fileDir + File.separator + fileName + "_share_pic.png";
            } else {
                filePath = fileDir + fileName + "_share_pic.png";
            }
            File file = null;
            try {
                file = new File(filePath);
                // Each package always uses the same file name, so every save replaces the previous
                // picture.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();

                FileOutputStream outputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality value has no effect. A false result from
                // compress shows the failure toast and returns null, and the file stays where it
                // was written.
                boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                if (!saved) {
                    ToastUtil.showToast(context, R.string.share_save_bitmap_failed, true);
                    return null;
                }
            } catch (Exception e) {
                // The toast shows the exception's own message.
                ToastUtil.showToast(context, e.getMessage(), true);
                return null;
            }
        }
        return filePath;
    }
}
