/*
 * Robolectric tests that drive the account screens against the test server: setting the server
 * address, password and WeChat login, company choice, SMS password reset, registration, profile
 * edits, avatar upload, logout, account deletion and company switching. Each test checks the app
 * side through SysApplication user info, preferences, toasts and started activities. It checks the
 * server side by calling the server's api directly with the same double-MD5 password the app
 * sends. Socket presence per user id, via server.socketOnline, confirms that login, logout and
 * company switches reconnect the long connection. The helpers at the end find started activities
 * and dialogs, feed activity results back, and read codes out of the server's last SMS.
 */
package com.gallatia.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gallatia.nautilus.activity.BindPhoneNoActivity;
import com.gallatia.nautilus.activity.GetPasswordActivity;
import com.gallatia.nautilus.activity.LoginActivity;
import com.gallatia.nautilus.activity.ModifyPassActivity;
import com.gallatia.nautilus.activity.RegisterActivity;
import com.gallatia.nautilus.activity.SettingActivity;
import com.gallatia.nautilus.activity.SysSettingActivity;
import com.gallatia.nautilus.activity.TextInputActivity;
import com.gallatia.nautilus.adapter.BaseRecycleSwipeViewAdapter;
import com.gallatia.nautilus.dialog.CompanySelectDialog;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.fragment.DocFragment;
import com.gallatia.nautilus.fragment.MainFragment;
import com.gallatia.nautilus.fragment.MeFragment;
import com.gallatia.nautilus.model.UserInfo;
import com.gallatia.nautilus.socket.SocketClient;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.wxapi.WXEntryActivity;
import com.ogh.library.photos.TakePhotoDialog;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The server address, logging in, and the account jobs. */
public class AccountTest extends ServerTest {

    @Before
    @After
    public void dropSocket() {
        SocketClient.getInstance().disconnect(); // a singleton: may hold a previous test's socket
    }

    @Test
    public void serverAddressFromLoginSettingAndRefusedLogin() {
        // The settings button opens TextInputActivity prefilled with the current base URL. The
        // test appends "gull" and checks that every derived ApiClient URL is rebuilt from the new
        // base.
        LoginActivity login = start(LoginActivity.class, null);
        tap(login, R.id.setting);
        Intent ask = startedFrom(login, TextInputActivity.class);
        assertEquals(server.baseUrl(), ask.getStringExtra("value"));
        String base = server.baseUrl() + "gull";
        // Delivers the typed address back to LoginActivity as its activity result, the same way
        // the real input screen would.
        answer(login, ask, base);
        assertEquals(base, SysApplication.getStringPref("baseurl"));
        assertEquals(base + "/api/%s", ApiClient.apiUrlPattern);
        assertEquals(base + "/api/userLogo/", ApiClient.userLogoUrl);
        assertEquals(base + "/download/", ApiClient.downloadUrl);
        assertEquals(base + "/doc/view/%s", ApiClient.docViewUrlPattern);
        assertEquals(base + "/my/update_target.html", ApiClient.updateTargetUrl);

        // refused at the new address, a name that is neither a phone nor an e-mail asks for it
        type(login, R.id.userName, "nobody");
        type(login, R.id.password, "123456");
        tap(login, R.id.submit);
        // At the changed address the login is refused, the app asks for the server address again,
        // and it prefills the input with the base it just stored.
        waitUntil(() -> "请设置服务器地址".equals(lastToast()));
        assertEquals(base, startedFrom(login, TextInputActivity.class).getStringExtra("value"));
    }

    @Test
    public void passwordLoginWithOneCompany() {
        // An empty name gives the username hint toast and starts no activity.
        LoginActivity login = login("", "654321");
        settle(300);
        assertEquals(login.getString(R.string.login_username_hint), lastToast());
        assertNull(shadowOf(login).getNextStartedActivity()); // a call would be refused: address asked

        type(login, R.id.userName, "13800000002");
        tap(login, R.id.submit);
        // A phone number with the wrong password is refused and no user is stored.
        waitUntil(() -> "账号或密码错误".equals(lastToast()));
        assertNull(SysApplication.getUserInfo());

        // Only the password is retyped; the name field still holds the phone number typed above.
        type(login, R.id.password, "123456");
        tap(login, R.id.submit);
        waitUntil(login::isFinishing);
        assertEquals("2", SysApplication.getUserInfo().getId());
        startedFrom(login, MainActivity.class);
        // A successful login also opens the long connection registered under user id 2.
        waitUntil(() -> server.socketOnline("2"));
    }

    @Test
    public void passwordLoginWithSeveralCompaniesShowsTheList() {
        // This account has three companies, so login stops at the company list instead of
        // finishing.
        LoginActivity login = login("zhangsan", "123456");
        waitUntil(() -> shown(CompanySelectDialog.class) != null);
        ListView list = shown(CompanySelectDialog.class).findViewById(R.id.mListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("旧港贸易", list.getAdapter().getItem(2));
        // Position 2 is the expired company: the pick is refused with a toast, the dialog stays
        // open and no user is stored.
        list.performItemClick(null, 2, 2);
        assertEquals("企业“旧港贸易”授权已于2020-01-01到期", lastToast());
        assertTrue(shown(CompanySelectDialog.class).isShowing());
        assertNull(SysApplication.getUserInfo());

        // Picking position 1 logs in as that company's user, id 4, and closes the login screen.
        list.performItemClick(null, 1, 1);
        assertEquals("4", SysApplication.getUserInfo().getId());
        assertEquals("北极星设计", SysApplication.getUserInfo().getCompanyName());
        assertTrue(login.isFinishing());
        startedFrom(login, MainActivity.class);
        waitUntil(() -> server.socketOnline("4"));
    }

    @Test
    public void weChatLoginAndBind() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        clickText(login.getWindow().getDecorView(), "微信登录"); // asks WeChat, which isn't here
        // Each WXEntryActivity start carries the response that weChatAnswer builds; the state
        // "wechat_sdk_login" selects login and "wechat_sdk_bind" selects binding.
        WXEntryActivity wx = start(WXEntryActivity.class, weChatAnswer("wx-nobody", "wechat_sdk_login"));
        waitUntil(wx::isFinishing);
        assertEquals("该微信尚未绑定账号，请先用账号密码登录后绑定微信", lastToast());

        // A bound code logs in as user 2; the login screen finishes through a broadcast rather
        // than a direct call.
        wx = start(WXEntryActivity.class, weChatAnswer("wx-lisi", "wechat_sdk_login"));
        waitUntil(login::isFinishing); // closed by the "loginSucess" broadcast
        assertEquals("2", SysApplication.getUserInfo().getId());
        startedFrom(wx, MainActivity.class);

        loggedIn("wangwu", "3");
        ActivityController<SysSettingActivity> c = Robolectric.buildActivity(SysSettingActivity.class).setup();
        assertEquals("去绑定 ", text(c.get(), R.id.wechat));
        tap(c.get(), R.id.wechatView);
        // Binding stores the code as the current user's unionId; the server's own wxLogin then
        // resolves that code to user 3.
        wx = start(WXEntryActivity.class, weChatAnswer("wx-wangwu", "wechat_sdk_bind"));
        waitUntil(wx::isFinishing);
        assertEquals("wx-wangwu", SysApplication.getUserInfo().getUnionId());
        assertEquals("3", api("wxLogin", "code=wx-wangwu").getJSONArray("data").getJSONObject(0).getString("id"));
        // Pausing and resuming the settings screen lets it redraw the row with the new binding
        // state.
        c.pause().resume();
        assertEquals("已绑定", text(c.get(), R.id.wechat));
    }

    @Test
    public void forgotPasswordAndBindPhone() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        tap(login, R.id.getPassword);
        Activity reset = start(GetPasswordActivity.class, startedFrom(login, GetPasswordActivity.class));
        // sendCode walks through the refusal toasts, sends the code and returns it from the
        // server's SMS.
        type(reset, R.id.code, sendCode(reset, "13800000002"));
        tap(reset, R.id.submit);
        waitUntil(reset::isFinishing);
        // The reset password arrives only by SMS; its six captured digits must log in on the
        // server.
        assertEquals(0, serverLogin("lisi", sms("13800000002", "新密码为 (\\d{6})")).getIntValue("code"));

        loggedIn("wangwu", "3");
        SysSettingActivity set = start(SysSettingActivity.class, null);
        tap(set, R.id.phoneView);
        Activity bind = start(BindPhoneNoActivity.class, startedFrom(set, BindPhoneNoActivity.class));
        type(bind, R.id.code, sendCode(bind, "13900000003"));
        tap(bind, R.id.submit);
        waitUntil(bind::isFinishing);
        // Binding updates the stored user's phone, and the server then accepts the new number as a
        // login name.
        assertEquals("13900000003", SysApplication.getUserInfo().getPhone());
        assertEquals("3", serverLogin("13900000003", "123456").getJSONArray("data").getJSONObject(0).getString("id"));
    }

    @Test
    public void register() throws Exception {
        Activity reg = start(RegisterActivity.class, null);
        type(reg, R.id.code, sendCode(reg, "13900000009"));
        tap(reg, R.id.submit);
        waitUntil(reg::isFinishing);
        // Registration sends the initial password by SMS; the test logs in with it directly on the
        // server.
        String password = sms("13900000009", "初始密码 (\\d{6})");
        assertEquals(0, serverLogin("13900000009", password).getIntValue("code"));
    }

    @Test
    public void editNicknameAndEmail() throws Exception {
        loggedIn("wangwu", "3");
        SysSettingActivity set = start(SysSettingActivity.class, null);
        edit(set, R.id.nickNameView, "王五", "老王");
        // storedUser reads the user JSON from preferences, so this wait checks what was persisted
        // and not just what is on screen.
        waitUntil(() -> "老王".equals(storedUser().getName()));
        assertEquals("老王", text(set, R.id.nickName));
        assertEquals("老王", serverUser("wangwu").getString("name"));

        edit(set, R.id.emailView, "wangwu@mail.example", "wangwu-at-mail");
        // A malformed e-mail is refused, and both the screen and the in-memory user keep the old
        // address.
        waitUntil(() -> "邮箱格式不正确".equals(lastToast()));
        assertEquals("wangwu@mail.example", text(set, R.id.email));
        assertEquals("wangwu@mail.example", SysApplication.getUserInfo().getEmail());

        edit(set, R.id.emailView, "wangwu@mail.example", "wang@mail.example");
        waitUntil(() -> "wang@mail.example".equals(storedUser().getEmail()));
        assertEquals("wang@mail.example", serverUser("wangwu").getString("email"));
    }

    @Test
    public void changePassword() throws Exception {
        loggedIn("wangwu", "3");
        SysSettingActivity set = start(SysSettingActivity.class, null);
        tap(set, R.id.modifyPassword);
        Activity mod = start(ModifyPassActivity.class, startedFrom(set, ModifyPassActivity.class));
        type(mod, R.id.password, "123456");
        type(mod, R.id.password2, "654321");
        tap(mod, R.id.submit);
        // These refusals are asserted right after the tap, without waiting, so they are raised
        // before any request is made.
        assertEquals("请再次输入新密码", lastToast());
        type(mod, R.id.password3, "654320");
        tap(mod, R.id.submit);
        assertEquals("2次密码不一致", lastToast());
        type(mod, R.id.password3, "654321");
        tap(mod, R.id.submit);
        waitUntil(mod::isFinishing);
        assertEquals("修改成功", lastToast());
        // The new password is checked against the server itself, not against the app's state.
        assertEquals(0, serverLogin("wangwu", "654321").getIntValue("code"));
    }

    /**
     * NATIVE graphics mode gives real bitmap encoding and pixels, which the colour check on the
     * avatar needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changeAvatar() throws Exception {
        loggedIn("wangwu", "3");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, null).setup();
        MainActivity main = screen.get();
        MeFragment me = fragment(main.getSupportFragmentManager().getFragments(), MeFragment.class);
        ImageView avatar = me.getView().findViewById(R.id.logo);
        avatar.performClick();
        clickText(shown(TakePhotoDialog.class).getWindow().getDecorView(), "从相册选择");
        Intent pick = shadowOf(main).getNextStartedActivity();
        // A 64x64 solid red PNG is picked from the "gallery" and returned as the result of the
        // pick intent.
        File red = tmp.newFile("red.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(red)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(red)));
        // The photo field moves away from "" once the upload succeeds; the server's record must
        // then hold the same value.
        waitUntil(() -> !"".equals(SysApplication.getUserInfo().getPhoto()));
        assertEquals(SysApplication.getUserInfo().getPhoto(), serverUser("wangwu").getString("photo"));
        // Pure red is 255,0,0; the thresholds allow for scaling or re-encoding while still proving
        // that the red image is what is displayed.
        waitUntil(() -> centre(avatar) != null && Color.red(centre(avatar)) > 200 && Color.green(centre(avatar)) < 60);

        // the screen is rebuilt (as on a rotation) while the gallery is open: the pick still counts
        String first = SysApplication.getUserInfo().getPhoto();
        avatar.performClick();
        clickText(shown(TakePhotoDialog.class).getWindow().getDecorView(), "从相册选择");
        // The request code is taken before the activity is recreated and is then delivered to the
        // new instance, as the system does after a rotation.
        int request = shadowOf(main).getNextStartedActivityForResult().requestCode;
        shadowOf(screen.recreate().get()).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(red)));
        waitUntil(() -> !first.equals(SysApplication.getUserInfo().getPhoto()));
    }

    @Test
    public void logOutAndDeleteAccount() throws Exception {
        loggedIn("wangwu", "3");
        SysSettingActivity set = start(SysSettingActivity.class, null);
        // Waits for the connection first, so the later offline check proves that logout closed it.
        waitUntil(() -> server.socketOnline("3"));
        tap(set, R.id.logout);
        shown(MessageDialog.class).findViewById(R.id.submit).performClick();
        assertNull(SysApplication.getUserInfo());
        assertTrue(set.isFinishing());
        startedFrom(set, LoginActivity.class);
        // Logging out must also drop user 3's long connection.
        waitUntil(() -> !server.socketOnline("3"));

        loggedIn("wangwu", "3");
        set = start(SysSettingActivity.class, null);
        // The second option deletes the account; afterwards the server refuses the old
        // credentials.
        tap(set, R.id.logout2);
        shown(MessageDialog.class).findViewById(R.id.submit).performClick();
        waitUntil(() -> SysApplication.getUserInfo() == null);
        assertTrue(set.isFinishing());
        startedFrom(set, LoginActivity.class);
        assertEquals("账号或密码错误", serverLogin("wangwu", "123456").getString("message"));
    }

    @Test
    public void switchCompany() throws Exception {
        LoginActivity login = login("zhangsan", "123456");
        waitUntil(() -> shown(CompanySelectDialog.class) != null);
        ((ListView) shown(CompanySelectDialog.class).findViewById(R.id.mListView)).performItemClick(null, 0, 0);
        MainActivity main = start(MainActivity.class, startedFrom(login, MainActivity.class));
        Fragment docs = fragment(main.getSupportFragmentManager().getFragments(), DocFragment.class);
        MainFragment list = fragment(docs.getChildFragmentManager().getFragments(), MainFragment.class);
        waitUntil(() -> items(list).contains("项目资料"));
        waitUntil(() -> server.socketOnline("1"));

        me(main).getView().findViewById(R.id.setting).performClick();
        SettingActivity set = start(SettingActivity.class, startedFrom(main, SettingActivity.class));
        assertEquals("海鸥科技", text(set, R.id.companyName));
        click(set, R.id.companyAccount);
        ListView companies = shown(CompanySelectDialog.class).findViewById(R.id.mListView);
        assertEquals(3, companies.getAdapter().getCount());
        companies.performItemClick(null, 1, 1);
        assertEquals("4", storedUser().getId());
        assertEquals("北极星设计", text(set, R.id.companyName));
        // A switch moves the connection from user 1 to user 4 and reloads the document list for
        // the new company.
        waitUntil(() -> server.socketOnline("4") && !server.socketOnline("1"));
        waitUntil(() -> items(list).contains("设计稿") && !items(list).contains("项目资料"));

        click(set, R.id.companyAccount);                                 // the expired company: every call refused
        shown(CompanySelectDialog.class).<ListView>findViewById(R.id.mListView).performItemClick(null, 2, 2);
        // The expired company's user id is still stored, but its connection must never come up.
        assertEquals("5", storedUser().getId());
        waitUntil(() -> !server.socketOnline("4"));
        // Gives a reconnect attempt half a second, so the following assertFalse is not just early.
        settle(500);
        assertFalse(server.socketOnline("5"));
        assertEquals("企业“旧港贸易”授权已于2020-01-01到期", api("v2/getFiles", "uid=5&type=0&docId=0").getString("message"));
    }

    // ------------------------------------------------------------------ helpers

    private void loggedIn(String account, String uid) {
        // Logs in with the shared test password and waits until the userInfo field itself carries
        // the expected id.
        login(account, "123456");
        waitUntil(() -> SysApplication.userInfo != null && uid.equals(SysApplication.userInfo.getId()));
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The activity that a started, which must be of the given class. */
    private static Intent startedFrom(Activity a, Class<?> type) {
        // Robolectric removes the intent it returns here, so consecutive calls see later starts; a
        // null result fails with a NullPointerException on the next line.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Types the value into the TextInputActivity that ask opened and hands its result back. */
    private static void answer(Activity from, Intent ask, String value) {
        // Runs the input screen from the asking intent, confirms it, then passes its result code
        // and intent back to the caller with the original intent as the request.
        TextInputActivity input = start(TextInputActivity.class, ask);
        type(input, R.id.editText, value);
        click(input, R.id.mTvRight);
        ShadowActivity done = shadowOf(input);
        shadowOf(from).receiveResult(ask, done.getResultCode(), done.getResultIntent());
    }

    private static void edit(Activity set, int row, String old, String value) {
        tap(set, row);
        Intent ask = startedFrom(set, TextInputActivity.class);
        // Also checks that the screen passed the current value as the "value" extra.
        assertEquals(old, ask.getStringExtra("value"));
        answer(set, ask, value);
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        // Returns the last matching dialog among those shown, or null when none matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d)) found = type.cast(d);
        return found;
    }

    private static boolean clickText(View v, String text) {
        // Depth-first search that clicks the first TextView whose text is exactly the given string
        // and stops once a click returns true.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static <T> T fragment(java.util.List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) if (type.isInstance(f)) return type.cast(f);
        // Fails the test when no fragment of that type is attached.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static MeFragment me(MainActivity main) {
        return fragment(main.getSupportFragmentManager().getFragments(), MeFragment.class);
    }

    private static String items(MainFragment f) {
        RecyclerView.Adapter<?> a = ((com.malinskiy.superrecyclerview.SuperRecyclerView) f.getView()
                .findViewById(R.id.recyclerView)).getAdapter();
        // Returns "" while no adapter is set, so contains() checks simply keep waiting.
        return a == null ? "" : String.valueOf(((BaseRecycleSwipeViewAdapter<?, ?>) a).getItems());
    }

    private static Integer centre(ImageView v) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        // Example: a 64x64 bitmap samples the pixel at (32, 32).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static UserInfo storedUser() {
        return JSON.parseObject(SysApplication.getPrefs().getString("KEY_USERINFO", null), UserInfo.class);
    }

    /** Checks the number and code refusals, sends the code and follows the countdown; returns the code. */
    private String sendCode(Activity a, String phone) {
        TextView send = a.findViewById(R.id.sendMsg);
        tap(a, R.id.sendMsg);
        // Order matters: the empty number, the 7-digit "1380000", then submitting without a code,
        // each give its own refusal before the real send.
        assertEquals("请输入手机号码", lastToast());
        type(a, R.id.userName, "1380000");
        tap(a, R.id.sendMsg);
        assertEquals("请输入正确的手机号码", lastToast());
        type(a, R.id.userName, phone);
        tap(a, R.id.submit);
        assertEquals("请输入验证码", lastToast());
        tap(a, R.id.sendMsg);
        waitUntil(() -> send.getText().toString().matches("\\d+秒后可重发"));
        assertFalse(send.isEnabled());
        // Advances the main looper's clock by 61 seconds; by then the button must show its initial
        // text again and be enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("发送验证码", send.getText().toString());
        assertTrue(send.isEnabled());
        return sms(phone, "验证码是 (\\d{6})");
    }

    private String sms(String phone, String pattern) {
        // String.valueOf turns a missing SMS into "null", so the find fails with a readable
        // message instead of a NullPointerException.
        Matcher m = Pattern.compile(pattern).matcher(String.valueOf(server.lastSms(phone)));
        assertTrue(server.lastSms(phone), m.find());
        return m.group(1);
    }

    /** The server's own answer to api/name?query. */
    private JSONObject api(String name, String query) throws Exception {
        // The base URL is used with "api/" appended directly, which matches the "gull" test
        // expecting base + "/api/%s".
        try (InputStream in = new URL(server.baseUrl() + "api/" + name + "?" + query).openStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private JSONObject serverLogin(String account, String password) throws Exception {
        String hash = md5(md5(password)); // as the app sends it: MD5(MD5(pw)), upper-case hex
        return api("login", "account=" + URLEncoder.encode(account, "UTF-8") + "&password=" + hash);
    }

    private static String md5(String s) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest positive, and %032X zero-pads, so a digest with leading zero
        // bytes still gives 32 upper-case hex digits.
        return String.format("%032X", new java.math.BigInteger(1, d));
    }

    private JSONObject serverUser(String account) throws Exception {
        // The first element of a successful login's data array is the user's server record.
        return serverLogin(account, "123456").getJSONArray("data").getJSONObject(0);
    }

    /** The intent WeChat sends back after an auth request, made by the SDK's own channel. */
    private static Intent weChatAnswer(String code, String state) {
        // Serialises an auth response carrying the given code and state into extras, as the SDK
        // would receive it.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = state;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = extras;
        // The SDK starts the target activity itself; the test fails if the send is refused and
        // returns the intent that Robolectric recorded.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
