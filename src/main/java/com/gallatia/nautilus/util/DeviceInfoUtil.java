package com.gallatia.nautilus.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.gallatia.nautilus.SysApplication;

import java.text.DecimalFormat;
import java.util.UUID;

/**
 * 设备与输入相关的工具方法
 */
public class DeviceInfoUtil {

    private static final String DEVICE_ID_KEY = "KEY_DEVICE_ID";

    /**
     * 两次点击的最小间隔（毫秒）
     */
    private static final long FAST_CLICK_INTERVAL = 500;

    private static long lastClickTime = 0;

    /**
     * 设备唯一标识（登录、删除文件、长连接时上报的 hardId）。
     * 第一次取 ANDROID_ID，取不到时生成一个 UUID，保存在配置中，以后都返回同一个值。
     */
    public static String getDeviceId2(Context context) {
        String deviceId = SysApplication.getStringPref(DEVICE_ID_KEY);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
            }
            SysApplication.putStringPref(DEVICE_ID_KEY, deviceId);
        }
        return deviceId;
    }

    /**
     * 是否为快速重复点击：距上一次有效点击不到 500 毫秒时返回 true
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * 是否为大陆手机号：1 开头的 11 位数字
     */
    public static boolean isMobileNumber(String number) {
        return number != null && number.matches("1\\d{10}");
    }

    /**
     * 文件大小（字节数）转为可读的文本，如 "1.5MB"
     */
    public static String formatFileSize(String size) {
        double bytes = Double.parseDouble(size);
        DecimalFormat format = new DecimalFormat("#.##");
        if (bytes < 1024) {
            return format.format(bytes) + "B";
        } else if (bytes < 1024 * 1024) {
            return format.format(bytes / 1024) + "KB";
        } else if (bytes < 1024 * 1024 * 1024) {
            return format.format(bytes / (1024 * 1024)) + "MB";
        } else {
            return format.format(bytes / (1024 * 1024 * 1024)) + "GB";
        }
    }
}
