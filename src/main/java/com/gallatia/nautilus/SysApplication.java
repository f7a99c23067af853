/*
 * An Application subclass that acts as the process-wide hub. At startup it sets the night mode
 * from a stored preference, initializes the X5 web kernel, the HTTP client, the image request
 * options, the downloader, the notification channel and push, and then registers lifecycle
 * callbacks. Static helpers wrap one SharedPreferences file for user info, caches and settings,
 * keep the current UserInfo in a static field, show de-duplicated toasts and create the database
 * lazily. Most static helpers reach the context through the instance set in onCreate, so they must
 * not run before it. The lifecycle callbacks count started activities: a start with a logged-in
 * user asks the socket to connect, and the socket is disconnected when the count returns to zero.
 */
package com.gallatia.nautilus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lidroid.xutils.DbUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.ogh.library.OghLibrary;
import com.tencent.smtt.sdk.QbSdk;
import com.gallatia.nautilus.model.AppConfig;
import com.gallatia.nautilus.model.UserInfo;
import com.gallatia.nautilus.socket.AppInitializer;
import com.gallatia.nautilus.socket.SocketClient;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.util.DateCalcUtil;
import com.gallatia.nautilus.util.DownloadManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SysApplication extends MultiDexApplication {

    static {
        // 夜间模式设置
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Starts at -1 and is read and written only through the accessors below. No code here
     * interprets its value.
     */
    private int stateFlag = -1;

    public int getStateFlag() {
        return stateFlag;
    }

    public void setStateFlag(int stateFlag) {
        this.stateFlag = stateFlag;
    }

    public static final int DEFAULT_REQUEST_CODE = 91;

    public static final String FOCUS_ACTION_NAME = "FOCUS_ACTION";
    public static final String OPTIONCOIN_ACTION_NAME = "OPTIONCOIN_ACTION";

    /**
     * Assigned in onCreate and null before that. getPrefs, the toast helpers and getDbUtils all
     * dereference it.
     */
    private static SysApplication instance;
    /**
     * In-memory copy of the logged-in user. getUserInfo fills it lazily from prefs, saveUserInfo
     * replaces it and clearUserInfo nulls it.
     */
    public static UserInfo userInfo;
    private static Resources resources;
    /**
     * Together with lastToastTime, this remembers the most recently shown toast so that the same
     * text is not shown again within two seconds.
     */
    private static String lastToastText = "";
    private static long lastToastTime = 0;
    public static RequestOptions imageOptions;
    public static RequestOptions appIconOptions;
    public static RequestOptions defaultOptions;
    public static DbUtils dbUtils;
    /**
     * Created in onCreate. addActivity adds entries without duplicates, and onActivityDestroyed
     * removes them.
     */
    public static List<Activity> activities;
    private static String prefsName = "creativelockerV2.pref";
    private static final String USER_INFO_KEY = "KEY_USERINFO";
    private static final String USERS_KEY = "KEY_USERS";
    private static final String STAR_ADV_KEY = "KEY_STARADV";
    private static final String PUSH_KEY = "KEY_PUSH";
    private static final String SYSTEM_PARAMS_KEY = "KEY_SYSTEM_PARAMS";
    private static final String SYSTEM_ADDRESS_KEY = "KEY_SYSTEM_ADDRESS";
    /**
     * A single player shared by all calls to playDiamondSound. It is created on the first call and
     * reused afterwards.
     */
    public static MediaPlayer diamondPlayer;
    /**
     * Nothing in this class assigns it, so it keeps its default of false and commitEditor writes
     * synchronously with commit.
     */
    private static boolean useApply;
    public static final String NEED_PASSWORD_KEY = "KEY_ISNEEDPW";
    /**
     * The number of activities between onStart and onStop. When it drops to zero, no activity of
     * the app is visible.
     */
    private int startedCount = 0;

    public static SysApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before getStringPref below, because getPrefs goes through getInstance.
        instance = this;
        // Cached for getResString and getFormattedString.
        resources = getResources();
        String showModel = getStringPref("showModel");
        if(showModel!=null){
            // The stored value must be a decimal night-mode constant, because parseInt throws on
            // any other text.
            AppCompatDelegate.setDefaultNightMode(Integer.parseInt(showModel));
        }else{
            // With nothing stored, the app follows the system setting, which overrides the
            // MODE_NIGHT_NO set in the static block.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }


        //x5内核初始化接口
        QbSdk.setDownloadWithoutWifi(true); //非wifi条件下允许下载X5内核
        // Both callbacks only log. Nothing waits on kernel initialization.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean success) {
                // x5內核初始化完成的回调
                Log.v("initTBSReader", "========= QbSdk initX5Environment: onCoreInitFinished =========b:" + success);
            }

            @Override
            public void onCoreInitFinished() {
                Log.v("initTBSReader", "========= QbSdk initX5Environment: 加载内核是否成功 =========");
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(),  cb);
        //X5内核加载设置
        HashMap<String,Object> map = new HashMap<>();
        // These settings are collected in the map and handed to initTbsSettings in one call.
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);

        ApiClient.setClient(new AsyncHttpClient());
        ApiClient.loadBaseUrl();
        // Created here, so addActivity and finishAllActivities depend on onCreate having run.
        activities = new ArrayList<>();
        new RequestOptions();
        // App icons are cropped to a circle, show the app_iocn drawable while loading, load at
        // high priority and cache both source and transformed images on disk.
        appIconOptions = RequestOptions.circleCropTransform().placeholder(R.drawable.app_iocn).priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.ALL);
        // Default loads use high priority, no crossfade animation and Glide's automatic disk cache
        // choice.
        defaultOptions = new RequestOptions().priority(Priority.HIGH).dontAnimate().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        com.downloader.PRDownloader.initialize(this, com.downloader.PRDownloaderConfig.newBuilder().setDatabaseEnabled(true).build());

        // The channel is created before push registration. On Android 8 and later, notifications
        // need an existing channel to be shown.
        this.createNotificationChannel();
        //阿里 推送
        this.registerPush(this);
        //华为推送初始化
         HuaWeiRegister.register(this);
        AppInitializer.init();
        OghLibrary.init(getApplicationContext());
        // Registered at the end of onCreate, so the socket handling in the callbacks runs only
        // after push and the other services are set up.
        this.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        HuaWeiRegister.register(this);

    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext, which runs before onCreate. Classes in
        // secondary dex files can therefore be loaded by the time onCreate runs.
        MultiDex.install(this);
    }

    public void addActivity(Activity activity) {
        // The contains check keeps each activity in the list at most once. It is a linear scan.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * finish only schedules destruction, so the removals done by onActivityDestroyed happen after
     * this loop ends. The list is not cleared here.
     */
    public void finishAllActivities() {
        for (Activity a : activities) {
            a.finish();
        }
    }

    /**
     * Short duration, y offset 120 and gravity 55, passed through showToastAt.
     */
    public static void showToast(int resId) {
        showToastAt(resId, Toast.LENGTH_SHORT, 120);
    }

    /**
     * Uses the Resources cached in onCreate, so it fails if called before then.
     */
    public static String getResString(int resId) {
        return resources.getString(resId);
    }

    public static String getFormattedString(int resId, Object... args) {
        return resources.getString(resId, args);
    }

    public static void showLongToastRes(int resId) {
        showToastAt(resId, Toast.LENGTH_LONG, 0);
    }

    public static void showLongToastText(String text) {
        showToastMessage(text, Toast.LENGTH_LONG, 0, 55);
    }

    public static void showToastWithDuration(int resId, int duration) {
        showToastAt(resId, Toast.LENGTH_LONG, duration);
    }

    public static void showLongToastAt(String text, int yPos) {
        showToastMessage(text, Toast.LENGTH_LONG, yPos, 55);
    }

    public static void showShortToastText(String text) {
        showToastMessage(text, Toast.LENGTH_SHORT, 0, 55);
    }

    public static void showShortToastFormatted(int resId,
                                               Object... args) {
        showToastFormatted(resId, Toast.LENGTH_SHORT, 0, 55, args);
    }

    /**
     * Fixes the gravity at 55 and converts the resource id to text through showToastWithGravity.
     */
    public static void showToastAt(int resId, int duration, int yPos) {
        showToastWithGravity(resId, duration, yPos, 55);
    }

    public static void showToastWithGravity(int resId, int duration,
                                            int yPos, int theGravity) {
        // Resolves the string through the instance context and passes it to the common display
        // path.
        showToastMessage(getInstance().getString(resId), duration, yPos, theGravity);
    }

    public static void showToastFormatted(int resId, int duration,
                                          int yPos,
                                          int theGravity, Object... args) {
        // Formats the resource string with args before display. For example, a pattern "%1$d
        // files" with args 3 produces "3 files".
        showToastMessage(getInstance().getString(resId, args),
                duration, yPos, theGravity);
    }

    // 相同文本两秒内不重复显示
    public static void showToastMessage(String text, int duration,
                                        int yPos,
                                        int theGravity) {
        // Null or empty text shows nothing and leaves the last-toast state untouched.
        if (text == null || text.equalsIgnoreCase("")) {
            return;
        }
        long showTime = System.currentTimeMillis();
        // The comparison ignores case, so "Saved" followed by "saved" counts as a repeat. Math.abs
        // keeps the gap positive if the clock moved backwards.
        if (text.equalsIgnoreCase(lastToastText)) {
            long dltTM = Math.abs(showTime - lastToastTime);
            // The timestamp is updated only when a toast is actually shown. For the same text
            // requested at 0, 1000, 2000 and 3000 ms, it appears at 0 and 3000, because 2000 is
            // not greater than 2000.
            if (dltTM > 2000) {
                Toast toast = Toast.makeText(getInstance(), text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 120);
                toast.show();
                lastToastText = text;
                lastToastTime = System.currentTimeMillis();
            }
        } else {
            // Any different text is shown at once and restarts the two-second window.
            Toast toast = Toast.makeText(getInstance(), text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 120);
            toast.show();
            lastToastText = text;
            lastToastTime = System.currentTimeMillis();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static SharedPreferences getPrefs() {
        // Every preference helper in this class reads and writes this single named file.
        return getInstance().getSharedPreferences(
                prefsName, MODE_MULTI_PROCESS);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void commitEditor(SharedPreferences.Editor editor) {
        // apply writes to disk asynchronously, while commit blocks until the write finishes.
        if (useApply) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static int getNetWorkHintFlag() {
        // Returns 0 when the flag has never been stored.
        return getPrefs().getInt("NetWorkHintFlag", 0);
    }

    public static void setNetWorkHintFlag(int theFlag) {
        Editor editor = getPrefs().edit();
        editor.putInt("NetWorkHintFlag", theFlag);
        commitEditor(editor);
    }

    public static void putStringPref(String key, String value) {
        Editor editor = getPrefs().edit();
        editor.putString(key, value);
        commitEditor(editor);
    }

    public static String getStringPref(String key) {
        // Returns null when the key is absent. onCreate relies on this null to tell that no night
        // mode is stored.
        return getPrefs().getString(key, null);
    }

    public static void putIntPref(String key, int value) {
        Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        commitEditor(editor);
    }

    public static int getIntPref(String key) {
        // Returns 0 for a missing key, which cannot be told apart from a stored 0.
        return getPrefs().getInt(key, 0);
    }

    public static int getDocTabIndex() {
        return getPrefs().getInt("DocTabIndex", 0);
    }

    public static void setDocTabIndex(int theIndex) {
        Editor editor = getPrefs().edit();
        editor.putInt("DocTabIndex", theIndex);
        commitEditor(editor);
    }

    public static String getDocTypeCache() {
        return getPrefs().getString("DocTypeCache", null);
    }

    public static String getDocIdCache() {
        return getPrefs().getString("DocIdCache", null);
    }

    public static String getDocNameCache() {
        return getPrefs().getString("DocNameCache", null);
    }

    public static void saveDocCache(String name,
                                    String id, String type) {
        // All three values go through one editor, so they are written in a single commit.
        Editor editor = getPrefs().edit();
        editor.putString("DocNameCache", name);
        editor.putString("DocIdCache", id);
        editor.putString("DocTypeCache", type);
        commitEditor(editor);
    }

    public static void saveUsers(List<HashMap<String, Object>> users) {
        Editor editor = getPrefs().edit();
        // The list is stored as a JSON string. getUsers returns that raw string without parsing
        // it.
        editor.putString(USERS_KEY, JSONObject.toJSONString(users));
        commitEditor(editor);
    }

    public static String getUsers() {
        return getPrefs().getString(USERS_KEY, null);
    }

    public static void saveUserInfo(UserInfo info) {
        // The static cache is updated first, so a later getUserInfo returns this object without
        // parsing prefs.
        SysApplication.userInfo = info;
        Editor editor = getPrefs().edit();
        editor.putString(USER_INFO_KEY,
                JSONObject.toJSONString(userInfo));
        commitEditor(editor);
    }

    public static void setStarAdv(String starAdv) {
        Editor editor = getPrefs().edit();
        editor.putString(STAR_ADV_KEY, starAdv);
        commitEditor(editor);
    }

    public static String getStarAdv() {
        return getPrefs().getString(STAR_ADV_KEY, null);
    }

    public static void saveSystemParams(AppConfig appConfig) {
        Editor editor = getPrefs().edit();
        editor.putString(SYSTEM_PARAMS_KEY,
                JSONObject.toJSONString(appConfig));
        commitEditor(editor);
    }

    /**
     * Never returns null. A missing entry or a parse failure yields a fresh AppConfig.
     */
    public static AppConfig getSystemParams() {
        String systemParamStr = getPrefs().getString(
                SYSTEM_PARAMS_KEY, null);
        try {
            if (systemParamStr != null) {
                return JSONObject.parseObject(systemParamStr,  AppConfig.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new AppConfig();
    }

    public static UserInfo getUserInfo() {
        // Prefs are read only while the cache is empty. Once set, the cache is returned even if
        // the stored JSON changes.
        if (userInfo == null) {
            String userInfoJson = getPrefs().getString(
                    USER_INFO_KEY, null);
            try {
                // The empty string written by clearUserInfo, or JSON that fails to parse, leaves
                // userInfo null, which means no logged-in user.
                if (userInfoJson != null && !"".equals(userInfoJson)) {
                    userInfo = JSONObject.parseObject(
                            userInfoJson, UserInfo.class);
                }
            } catch (Exception e) {
                // 解析失败时视为未登录
            }
        }
        return userInfo;
    }

    /**
     * Priority is login name, then phone, then email, skipping null or empty values. A user with
     * an empty login name and phone "123" yields "123". No user, or all three empty, yields "".
     */
    public static String getLoginName() {
        UserInfo user = getUserInfo();
        String loginName = "";
        if (user != null) {
            if (user.getLoginName() != null
                    && !"".equals(user.getLoginName())) {
                loginName = user.getLoginName();
            } else if (user.getPhone() != null
                    && !"".equals(user.getPhone())) {
                loginName = user.getPhone();
            } else if (user.getEmail() != null
                    && !"".equals(user.getEmail())) {
                loginName = user.getEmail();
            }
        }
        return loginName;
    }

    /**
     * Writes an empty string rather than removing the key. getUserInfo treats that value as no
     * user.
     */
    public static void clearUserInfo() {
        userInfo = null;
        Editor editor = getPrefs().edit();
        editor.putString(USER_INFO_KEY, "");
        commitEditor(editor);
    }

    /**
     * Creates the database through getDbUtils and swallows any exception, which is only printed.
     */
    public static void initDbQuietly() {
        try {
            getDbUtils();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getOutLink() {
        return getPrefs().getString("outLinkCache", null);
    }

    public static void setOutLink(String outLink) {
        Editor editor = getPrefs().edit();
        editor.putString("outLinkCache", outLink);
        commitEditor(editor);
    }

    public static void setVersion(String version) {
        Editor editor = getPrefs().edit();
        editor.putString("version", version);
        commitEditor(editor);
    }

    public static String getVersion() {
        return getPrefs().getString("version", null);
    }

    public static void saveUpdateTime() {
        Editor editor = getPrefs().edit();
        // Stores the local time as text in the form yyyy-MM-dd HH:mm:ss.
        editor.putString("updateTime", DateCalcUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
        commitEditor(editor);
    }

    public static String getUpdateTime() {
        return getPrefs().getString("updateTime", null);
    }

    /**
     * Created once and then reused. The database file is named ".db" at schema version 3.
     */
    public static DbUtils getDbUtils() {
        if (dbUtils == null) {
            dbUtils = DbUtils.create(getInstance(), ".db", 3,
                    new DbUtils.DbUpgradeListener() {

                        // The upgrade listener is empty, so a version change leaves existing
                        // tables as they are.
                        @Override
                        public void onUpgrade(DbUtils db, int oldVersion,
                                              int newVersion) {
                        }
                    });
            // Transactions are allowed and debug output is turned off for the shared instance.
            dbUtils.configAllowTransaction(true);
            dbUtils.configDebug(false);
        }
        return dbUtils;
    }

    /**
     * Copies by a JSON round trip: source is serialized with fastjson and parsed into a new
     * instance of clazz. Only what fastjson serializes survives the copy, and the result shares no
     * references with source.
     */
    public static <T> T copyObject(T source, T target,
                                   Class<?> clazz, boolean ignoreError) {
        return (T) JSONObject.parseObject(JSONObject.toJSONString(source), clazz);
    }

    public static <T> T copyObjectOf(T source, T target,
                                     boolean ignoreError) {
        // Returns null if either argument is null. The copy takes target's runtime class.
        return source == null || target == null ? null : copyObject(
                source, target, target.getClass(), ignoreError);
    }

    /**
     * Returns null for null source.
     */
    public static <T> T cloneObject(T source) {
        if (source == null) {
            return null;
        }
        T target = null;
        try {
            // Needs an accessible no-argument constructor. If that fails, target stays null and
            // the method returns null.
            target = (T) source.getClass().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copyObjectOf(source, target, false);
    }

    // 播放钻石音效
    public static void playDiamondSound(Context context) {
        try {
            // Created on the first call and kept for later plays.
            if (diamondPlayer == null) {
                diamondPlayer = new MediaPlayer();
            }
            // reset returns the player to its idle state, so setDataSource can be called again on
            // a reused player.
            diamondPlayer.reset();

            AssetFileDescriptor afd = context.getResources()
                    .openRawResourceFd(R.raw.diamond);
            if (afd == null)
                return;
            diamondPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            // Closed once setDataSource has the descriptor, offset and length.
            afd.close();
            diamondPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare runs synchronously. If it or any step above throws IllegalStateException or
            // IOException, the method returns without starting playback.
            diamondPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        diamondPlayer.start();
    }

    /**
     * Always returns false.
     */
    public static boolean isDebugMode() {
        return false;
    }


    private void registerPush(Context applicationContext) {
        // The push service is initialized before it is fetched and registered.
        PushServiceFactory.init(applicationContext);
        final CloudPushService cloudPushService = PushServiceFactory.getCloudPushService();
        // Both callbacks only log. On success the log includes the device id that the push service
        // returns.
        cloudPushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("alipush", "init cloudchannel success" + cloudPushService.getDeviceId());
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d("alipush", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    private void createNotificationChannel() {
        // Runs only on API 26 and later, where notification channels exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道的id
            String id = "1";
            // 用户可以看到的通知渠道的名字.
            CharSequence name = "Nautilus";
            // 用户可以看到的通知渠道的描述
            String description = "API";
            // High importance lets notifications on this channel make sound and appear as
            // heads-up.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            // 配置通知渠道的属性
            notificationChannel.setDescription(description);
            // 设置通知出现时的闪灯（如果 android 设备支持的话）
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // 设置通知出现时的震动（如果 android 设备支持的话）
            notificationChannel.enableVibration(true);
            // The first value is the wait before vibrating, and the values after it alternate
            // between on and off durations in milliseconds.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            //最后在notificationmanager中创建该通知渠道
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public void dismissWaitingDialog() {
        com.gallatia.nautilus.view.WaitingDialogManager.dismissDialog();
    }

    public void showWaitingDialog(Context context, String message) {
        com.gallatia.nautilus.view.WaitingDialogManager.show(context, message);
    }
    /**
     * Tracks foreground state for the socket connection and the downloads, and keeps the
     * activities list current.
     */
    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {         }
        @Override
        public void onActivityStarted(Activity activity) {
            // Incremented before the check. Every activity start with a logged-in user asks the
            // socket to connect, not only the first start.
            startedCount++;
            if (getUserInfo()!=null){
                SocketClient.getInstance().fetchServerAndConnect();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
                System.out.println("===============进入前台");
                // Sent on every resume, including moves between activities inside the app.
                Intent intent = new Intent("joinApp");
                getInstance().sendBroadcast(intent);
        }

        @Override
        public void onActivityPaused(Activity activity) {           }

        @Override
        public void onActivityStopped(Activity activity) {
            // When switching from activity A to activity B, B starts before A stops, so the count
            // goes 1, then 2, then 1 and never reaches 0.
            startedCount--;
                if (startedCount == 0) {
                    System.out.println("===============进入后台");
                    // Downloads are cancelled and the socket is closed only when the last visible
                    // activity stops.
                    DownloadManager.cancelAllTasks();
                    //断开长连接
                    SocketClient.getInstance().disconnect();
                }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {            }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // A destroyed activity leaves the list that addActivity keeps.
            activities.remove(activity);
        }
    };
    /**
     * Returns the text after the last dot, or "" for null or empty names. For example, "a.tar.gz"
     * gives "gz", "file." gives "", ".env" gives "env" and "readme" gives "".
     */
    public static String getFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName))
            return "";
        int dotPosition = fileName.lastIndexOf('.');
        if (0 <= dotPosition) {
            return fileName.substring(dotPosition + 1);
        }
        return "";
    }


}
