/*
 * Static helpers that read device, network, system and input state from Android services, plus a
 * few app-wide utilities. Most methods take a Context. isNetworkAvailable, the two keyboard
 * helpers and getStatusBarHeight use SysApplication.getInstance() instead, so they work only once
 * the application object exists. getRomType builds on the private property helper and the key
 * constants declared after it. getDeviceId and isFastClick keep state: the first in SysApplication
 * preferences, the second in a static field shared by every caller.
 */
package com.gallatia.nautilus.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.gallatia.nautilus.SysApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * 设备信息获取帮助类
 */
public class DeviceInfoUtil {

    /* 获取当前系统语言 */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /* 获取当前系统上的语言列表(Locale列表) */
    public static Locale[] getAvailableLocales() {
        return Locale.getAvailableLocales();
    }

    /* 获取系统版本 */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /* 获取手机型号 */
    public static String getModel() {
        return Build.MODEL;
    }

    /* 获取手机厂商 */
    public static String getBrand() {
        return Build.BRAND;
    }

    /* 获取AndroidId */
    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /* 判断当前网络是否可用 */
    public static boolean isNetworkAvailable() {
        // Uses the application context rather than a caller's, so this can run from code that
        // holds no Context.
        ConnectivityManager cm = (ConnectivityManager) SysApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Any non-null active network counts, whether or not it reports itself as connected;
        // getNetworkType below also checks isConnected().
        return ni != null;
    }

    /* 当前网络类型：0 无网络，1 WiFi，7 有线（都不计流量），2 移动网络或其他 */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is present but not connected is treated as no network and gives 0.
        if (ni == null || !ni.isConnected()) {
            return 0;
        }
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return 7;
        }
        // Every other connected type (mobile, Bluetooth, VPN and so on) falls into 2.
        return 2;
    }

    /**
     * 获取当前设备的电话号码
     *
     * @param context 上下文
     * @return 当前设备的电话号码
     */
    @SuppressLint("MissingPermission")
    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // May still return null or an empty string when the SIM exposes no number;
            // getDeviceName treats both as missing.
            return tm.getLine1Number();
        }
        return null;
    }

    /* 获取当前设备的蓝牙名称 */
    public static String getBluetoothName(Context context) {
        // A device without Bluetooth has no default adapter.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? adapter.getName() : null;
    }

    /* 获取设备名称(手机号码->蓝牙名称->Build.MODEL) */
    public static String getDeviceName(Context context) {
        //1.获取手机号码
        String deviceName = getPhoneNumber(context);
        //2.获取蓝牙名称
        if (deviceName == null || "".equals(deviceName)) {
            // Fallback chain example: the phone number comes back "", so the Bluetooth name is
            // tried; if there is no adapter that is null, and the next step uses Build.MODEL.
            deviceName = getBluetoothName(context);
        }
        //3.Build.MODEL
        if (deviceName == null || "".equals(deviceName)) {
            // Build.MODEL is the last step, so the result is only null or empty if the model
            // string itself is.
            deviceName = getModel();
        }
        return deviceName;
    }

    /* 判断GPS是否打开 */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 用于判断当前应用程序处于前台还是后台
     * 如果当前App处于前台返回true;否则,返回false.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        StringBuilder sb = new StringBuilder();
        boolean isAppRunning = false;
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcesses) {
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isAppRunning = true;
            }
        }
        return isAppRunning;
    }

    /**
     * 获取当前设备内的某个应用程序是否安装
     * 此方法会获取当前设备中所有已经安装的应用程序，
     * 如果安装则返回true,未安装则返回false
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        // Flag 0 asks for basic package info only; the list is scanned linearly and a null
        // packageName never matches, because equals(null) is false.
        List<PackageInfo> installedPackages = manager.getInstalledPackages(0);
        if (installedPackages != null) {
            for (int i = 0; i < installedPackages.size(); i++) {
                if (installedPackages.get(i).packageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取当前设备的系统
     */
    public static String getRomType() {
        // Stays "" when neither property family is found or the property file cannot be read, so
        // callers should compare against MIUI_ROM or EMUI_ROM rather than expect a value.
        String rom = "";
        // On API 26 and above (greater than N_MR1) the properties are read live through
        // reflection; older releases read the build.prop file under the system root directory
        // instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // The MIUI keys are checked before the EMUI keys, so a device that reports both is
            // classed as MIUI_ROM.
            if (!TextUtils.isEmpty(getSystemProperty(MIUI_VERSION_CODE_PROP, ""))
                    || !TextUtils.isEmpty(getSystemProperty(MIUI_VERSION_NAME_PROP, ""))
                    || !TextUtils.isEmpty(getSystemProperty(MIUI_STORAGE_PROP, ""))) {
                rom = MIUI_ROM;
            } else if (!TextUtils.isEmpty(getSystemProperty(EMUI_API_LEVEL_PROP, ""))
                    || !TextUtils.isEmpty(getSystemProperty(EMUI_VERSION_PROP, ""))
                    || !TextUtils.isEmpty(getSystemProperty(HW_SYSTEM_VERSION_PROP, ""))) {
                rom = EMUI_ROM;
            }
        } else {
            try {
                Properties properties = new Properties();
                // try-with-resources closes the stream even when load() throws; the IOException is
                // then caught below.
                try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
                    properties.load(in);
                }
                if (properties.getProperty(MIUI_VERSION_CODE_PROP, null) != null
                        || properties.getProperty(MIUI_VERSION_NAME_PROP, null) != null
                        || properties.getProperty(MIUI_STORAGE_PROP, null) != null) {
                    rom = MIUI_ROM;
                } else if (properties.getProperty(EMUI_API_LEVEL_PROP, null) != null
                        || properties.getProperty(EMUI_VERSION_PROP, null) != null
                        || properties.getProperty(HW_SYSTEM_VERSION_PROP, null) != null) {
                    rom = EMUI_ROM;
                }
            } catch (IOException e) {
                // An IOException is printed and any other Throwable is swallowed; in both cases
                // rom keeps its empty value.
                e.printStackTrace();
            } catch (Throwable e) {

            }
        }
        return rom;
    }

    /**
     * The values getRomType can return.
     */
    public static final String MIUI_ROM = "sys_miui";
    public static final String EMUI_ROM = "sys_emui";
    public static final String FLYME_ROM = "sys_flyme";

    /**
     * System property keys whose presence identifies each ROM family; a non-empty value for any
     * one key is enough.
     */
    private static final String MIUI_VERSION_CODE_PROP = "ro.miui.ui.version.code";
    private static final String MIUI_VERSION_NAME_PROP = "ro.miui.ui.version.name";
    private static final String MIUI_STORAGE_PROP = "ro.miui.internal.storage";
    private static final String EMUI_API_LEVEL_PROP = "ro.build.hw_emui_api_level";
    private static final String EMUI_VERSION_PROP = "ro.build.version.emui";
    private static final String HW_SYSTEM_VERSION_PROP = "ro.confg.hw_systemversion";

    /**
     * Calls the hidden static SystemProperties.get(key, default) by reflection. Because the method
     * is static, the receiver passed to invoke is ignored. Any reflection or invocation failure
     * returns defaultValue, so callers cannot tell a missing property from a failed lookup.
     */
    private static String getSystemProperty(String property, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class, String.class);
            return (String) getMethod.invoke(clazz, property, defaultValue);
        } catch (Exception e) {

        }
        return defaultValue;
    }


    /**
     * 隐藏软键盘
     */
    public static void hideSoftKeyboard(View view) {
        // A null view is ignored because its window token is needed to hide the keyboard.
        if (null == view) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) SysApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 显示软键盘
     *
     * @param view 键盘是飞到指定的View上的
     */
    public static void showSoftKeyboard(View view) {
        final InputMethodManager imm = (InputMethodManager) SysApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even when the system would not show it implicitly.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 获取系统状态栏高度
     */
    public static int getStatusBarHeight() {
        Class<?> c;
        int statusBarHeight = 0;
        try {
            // Reads the framework's internal status_bar_height dimension id by reflection on
            // com.android.internal.R$dimen, then resolves it to pixels. Any failure leaves the
            // result at 0.
            c = Class.forName("com.android.internal.R$dimen");
            Object o;
            o = c.newInstance();
            Field field;
            field = c.getField("status_bar_height");
            // The field holds a boxed int resource id; toString and parseInt turn it into a
            // primitive for getDimensionPixelSize.
            int resId = Integer.parseInt(field.get(o).toString());
            statusBarHeight = SysApplication.getInstance().getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * Preference key under which getDeviceId stores the identifier after the first call.
     */
    private static final String DEVICE_ID_KEY = "KEY_DEVICE_ID";

    /**
     * 两次点击的最小间隔（毫秒）
     */
    private static final long FAST_CLICK_INTERVAL = 500;

    /**
     * Time of the last click that isFastClick accepted; static, so every caller in the process
     * shares it.
     */
    private static long lastClickTime = 0;

    /**
     * 设备唯一标识（登录、删除文件、长连接时上报的 hardId）。
     * 第一次取 ANDROID_ID，取不到时生成一个 UUID，保存在配置中，以后都返回同一个值。
     */
    public static String getDeviceId(Context context) {
        // A stored value wins, so the identifier stays the same for the life of the preferences
        // even if ANDROID_ID changes.
        String deviceId = SysApplication.getStringPref(DEVICE_ID_KEY);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                // Fallback when ANDROID_ID is empty: a random UUID with its dashes removed, giving
                // 32 hex characters.
                deviceId = UUID.randomUUID().toString().replace("-", "");
            }
            // Saved whichever source supplied it, so later calls return this value without reading
            // ANDROID_ID again.
            SysApplication.putStringPref(DEVICE_ID_KEY, deviceId);
        }
        return deviceId;
    }

    /**
     * 是否为快速重复点击：距上一次有效点击不到 500 毫秒时返回 true
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Example: accepted clicks at 1000 and then 1300 give 300 < 500, so true, and
        // lastClickTime stays 1000. A click at 1600 gives 600, so false, and lastClickTime becomes
        // 1600. A rejected click never resets the window.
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
        // matches() must cover the whole string: "13800000002" passes, while "1380000" (7 digits)
        // or a number with a leading "+86" fails.
        return number != null && number.matches("1\\d{10}");
    }

    /**
     * 文件大小（字节数）转为可读的文本，如 "1.5MB"
     */
    public static String formatFileSize(String size) {
        // Throws NumberFormatException for text that is not a number, and NullPointerException for
        // null.
        double bytes = Double.parseDouble(size);
        // Up to two decimals, with trailing zeros dropped: 1536 bytes gives "1.5KB", 1572864 gives
        // "1.5MB" and 1023 gives "1023B".
        DecimalFormat format = new DecimalFormat("#.##");
        if (bytes < 1024) {
            return format.format(bytes) + "B";
        } else if (bytes < 1024 * 1024) {
            return format.format(bytes / 1024) + "KB";
        } else if (bytes < 1024 * 1024 * 1024) {
            // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so these thresholds do
            // not overflow.
            return format.format(bytes / (1024 * 1024)) + "MB";
        } else {
            return format.format(bytes / (1024 * 1024 * 1024)) + "GB";
        }
    }
}
