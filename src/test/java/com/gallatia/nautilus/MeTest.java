/*
 * Drives the app's personal tab end to end under Robolectric against a local test server: each
 * test logs in through the real login screen with openMain, walks into a screen by tapping a view
 * with open, and checks what lists, dialogs and toasts show. The api helper calls the same server
 * directly as a separate client, both to set up state before the app looks (deleting files,
 * logging in another device) and to confirm afterwards that the app's actions reached the server.
 * The list helpers page, row and names read the SuperRecyclerView inside a tab's fragment,
 * scrolling each row into view first. Several tests then refuse requests or stop the server to
 * check that screens keep their rows and end their refreshes.
 */
package com.gallatia.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.daimajia.swipe.SwipeLayout;
import com.gallatia.nautilus.activity.AboutActivity;
import com.gallatia.nautilus.activity.AccountActivty;
import com.gallatia.nautilus.activity.AccountDetailActivity;
import com.gallatia.nautilus.activity.ChongZhiActivity;
import com.gallatia.nautilus.activity.DeviceListActivity;
import com.gallatia.nautilus.activity.DocLogsActivity;
import com.gallatia.nautilus.activity.LoginActivity;
import com.gallatia.nautilus.activity.OnlineRechargeActivity;
import com.gallatia.nautilus.activity.RecycleActivity;
import com.gallatia.nautilus.activity.SettingActivity;
import com.gallatia.nautilus.activity.WatermarkActivity;
import com.gallatia.nautilus.activity.WebViewActivity;
import com.gallatia.nautilus.dialog.CompanySelectDialog;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.dialog.ModelSelectDialog;
import com.gallatia.nautilus.dialog.RecycleMoreOptDialog;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.util.CacheDirUtil;
import com.gallatia.nautilus.view.SmoothCheckBox;
import com.gallatia.nautilus.wxapi.WXPayEntryActivity;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Logs, recycle bin, devices, settings, recharge, about and update, push (the 我的 tab). */
public class MeTest extends ServerTest {

    /** The seed password 123456 as the app sends it (MD5 twice, uppercase), for logins made as another client. */
    private static final String PW = "F59BD65F7EDAFB087A81D4DCA06C4910";

    /** A call to the server made as another client would (not through the app); returns the JSON answer. */
    private JSONObject api(String name, String query) {
        // The URL is baseUrl + "api/" + name + "?" + query, so name may carry a subpath such as
        // v2/getFiles and query must already be URL-encoded.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/" + name + "?" + query).openConnection();
            // HttpURLConnection.getInputStream throws IOException on an HTTP error status, so a
            // refused call ends in the RuntimeException below rather than returning an error body.
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is buffered before it is decoded as UTF-8, so multibyte file
                // names are decoded in one piece; transferTo needs Java 9 or later.
                in.transferTo(out);
                return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException e) {
            // Rethrown unchecked so callers, including loops and lambdas, need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Logs in through the login screen (zhangsan picks his first company) and opens the main screen it starts. */
    private MainActivity openMain(String account) {
        // The password is the same for every account this helper opens.
        LoginActivity login = login(account, "123456");
        // Only this account meets the company choice, so only it waits for the dialog; other
        // accounts go straight on.
        if ("zhangsan".equals(account)) {
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CompanySelectDialog);
            ListView companies = ShadowDialog.getLatestDialog().findViewById(R.id.mListView);
            // A null view is passed with position 0, so this picks the first company as long as
            // the dialog's item listener reads the position rather than the view.
            companies.performItemClick(null, 0, 0);
        }
        // The main screen is started only once the session holds user info, so it opens as a
        // logged-in user.
        waitUntil(() -> SysApplication.getUserInfo() != null);
        // next checks that the login screen's last started activity is MainActivity, and start
        // then launches it from that intent.
        return start(MainActivity.class, next(login, MainActivity.class));
    }

    /** The next activity the given one started, which must be of the given class. */
    private static Intent next(Activity from, Class<?> type) {
        // getNextStartedActivity pops the intent from Robolectric's queue, so each started
        // activity can be checked only once and a later call returns the one after it.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Taps a row on a screen and starts the screen it opens. */
    private static <T extends Activity> T open(Activity from, int row, Class<T> type) {
        // row is the id of the tapped view on that screen, not a list position.
        click(from, row);
        return start(type, next(from, type));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a view and returns the dialog of the given type that the tap opens. */
    private static <T extends Dialog> T tapForDialog(View v, Class<T> type) {
        Dialog before = ShadowDialog.getLatestDialog();
        v.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** A page of a tabbed screen. */
    private static View pageView(Activity a, int index) {
        // The casts require every tabbed screen here to use a ViewPager with id viewpager backed
        // by a FragmentPagerItemAdapter.
        FragmentPagerItemAdapter pages = (FragmentPagerItemAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter();
        Fragment f = pages.getPage(index);
        return f.getView();
    }

    private static SuperRecyclerView page(Activity a, int index) {
        return pageView(a, index).findViewById(R.id.recyclerView);
    }

    private static int rows(SuperRecyclerView list) {
        // Counts adapter items, which include a footer row where the adapter adds one, so a loaded
        // list of n items often reads n + 1 below.
        return list.getAdapter().getItemCount();
    }

    /** The row the list shows at a position (scrolled into view and laid out). */
    private static View row(SuperRecyclerView list, int position) {
        RecyclerView rv = list.getRecyclerView();
        // Scrolling first and idling the main looper for 50 ms lets the RecyclerView lay the row
        // out; findViewHolderForAdapterPosition finds only rows that are laid out. Scrolling to
        // the last loaded row also triggers the list's load-more.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names a list shows, in order (the footer excluded). */
    private static List<String> names(SuperRecyclerView list, int count) {
        List<String> out = new ArrayList<>();
        // Rows 0 to count - 1 are read one by one; count is passed in so the footer row is left
        // out.
        for (int i = 0; i < count; i++) out.add(text(row(list, i), R.id.name));
        return out;
    }

    @Test
    public void docLogsShowViewUploadAndDeleteTabsTenToAPage() {
        // Eleven views of one file are one more than a page of ten, so the view log needs a second
        // page.
        for (int i = 0; i < 11; i++) api("getFileKey", "uid=1&fileId=1001");  // 11 views of 项目计划.txt
        // One deleted file gives the delete log one entry.
        api("deleteFile", "uid=1&fid=1004");
        DocLogsActivity logs = open(openMain("zhangsan"), R.id.logView, DocLogsActivity.class);

        // The tabs are read in order: views, uploads, deletes.
        SuperRecyclerView views = page(logs, 0), uploads = page(logs, 1), deletes = page(logs, 2);
        // The first page of views shows exactly ten rows and no footer yet, since more logs
        // remain.
        waitUntil(() -> rows(views) == 10 && rows(uploads) > 0 && rows(deletes) > 0);
        assertEquals("项目计划.txt", text(row(views, 0), R.id.name));
        assertEquals("张三", text(row(views, 0), R.id.user));
        row(views, 9);                                                  // scrolling down asks for page 2
        waitUntil(() -> rows(views) == 12);                             // 11 logs and the "no more" footer
        // The eleventh log, at position 10, is the one loaded with page 2.
        assertEquals("项目计划.txt", text(row(views, 10), R.id.name));

        assertEquals(6, rows(uploads));                                  // the 5 seeded files and the footer
        // containsAll ignores order, so only the set of uploaded names is checked.
        assertTrue(names(uploads, 5).containsAll(List.of("项目计划.txt", "logo.png", "合同草案.pdf", "演示.mp4", "随笔.txt")));
        // One deleted file plus the footer.
        assertEquals(2, rows(deletes));
        assertEquals("演示.mp4", text(row(deletes, 0), R.id.name));
    }

    @Test
    public void recycleBinRestoresAndRemovesOneOrAll() throws Exception {
        useServer("files.example/");                                     // the private tab needs this address
        // Four deletions by two users: three go to the company bin and one to the private bin.
        for (String delete : List.of("uid=1&fid=1001", "uid=2&fid=1002", "uid=1&fid=1004", "uid=1&fid=1005")) {
            api("deleteFile", delete);                                   // lisi deletes his logo.png; 1005 is private
            Thread.sleep(2);                                             // the bin lists the newest first: no two in one ms
        }
        RecycleActivity bin = open(openMain("zhangsan"), R.id.recycleView, RecycleActivity.class);

        SuperRecyclerView personal = page(bin, 0), company = page(bin, 1);
        // One private file plus footer, and the two company files deleted by uid 1 plus footer.
        waitUntil(() -> rows(personal) == 2 && rows(company) == 3);          // files and the footer row
        assertEquals(List.of("随笔.txt"), names(personal, 1));
        // The private tab has no filter spinner; only the company tab filters by who deleted.
        assertEquals(View.GONE, pageView(bin, 0).findViewById(R.id.spinner).getVisibility());
        assertEquals(List.of("演示.mp4", "项目计划.txt"), names(company, 2)); // deleted by me
        View companyPage = pageView(bin, 1);
        ((Spinner) companyPage.findViewById(R.id.spinner)).setSelection(1); // deleted by anyone
        waitUntil(() -> rows(company) == 4);
        // Newest first: 1004 was deleted last, then 1002, then 1001.
        assertEquals(List.of("演示.mp4", "logo.png", "项目计划.txt"), names(company, 3));

        refuseRequests();                                                // refused: both say so
        // Row 2 is 项目计划.txt; restoring it while requests are refused must end in the network
        // error.
        tapForDialog(row(company, 2).findViewById(R.id.more), RecycleMoreOptDialog.class).findViewById(R.id.recovery).performClick();
        awaitNetworkError();
        tapForDialog(row(company, 2).findViewById(R.id.more), RecycleMoreOptDialog.class).findViewById(R.id.remove).performClick();
        // Removing fails the same way, and the count stays 4, so neither failed action touched the
        // list.
        waitUntil(() -> "网络请求异常".equals(lastToast()));
        assertEquals(4, rows(company));
        // With the server answering again the next restore succeeds.
        useServer("files.example/");
        // The restored file leaves the bin, and the check below finds it back in folder 101.
        tapForDialog(row(company, 2).findViewById(R.id.more), RecycleMoreOptDialog.class).findViewById(R.id.recovery).performClick();
        waitUntil(() -> rows(company) == 3);
        assertTrue(api("v2/getFiles", "uid=1&type=0&docId=101").toJSONString().contains("项目计划.txt"));
        // After the restore, row 1 is logo.png; removing it deletes it for good, which the later
        // check shows by its absence from folder 101.
        tapForDialog(row(company, 1).findViewById(R.id.more), RecycleMoreOptDialog.class).findViewById(R.id.remove).performClick();
        waitUntil(() -> rows(company) == 2);
        assertEquals(List.of("演示.mp4"), names(company, 1));

        // Remove-all on the company page empties it, footer included, so the count reaches 0.
        companyPage.findViewById(R.id.removeAllFile).performClick();
        waitUntil(() -> rows(company) == 0);
        // Restore-all on the private page puts 随笔.txt back, which the type=1, docId=201 check
        // below finds.
        pageView(bin, 0).findViewById(R.id.recoveryAllFile).performClick();
        waitUntil(() -> rows(personal) == 0);
        // The server's own bin query for uid 1 returns nothing left.
        assertEquals(0, api("getRecycleBinFile", "uid=1&docType=0&isMe=0").getJSONArray("data").size());
        assertFalse(api("v2/getFiles", "uid=1&type=0&docId=101").toJSONString().contains("logo.png"));
        // 演示.mp4 went with remove-all, so it is not back in folder 0 either.
        assertFalse(api("v2/getFiles", "uid=1&type=0&docId=0").toJSONString().contains("演示.mp4"));
        assertTrue(api("v2/getFiles", "uid=1&type=1&docId=201").toJSONString().contains("随笔.txt"));
    }

    @Test
    public void recycleBinAndLogsKeepTheirRowsAndEndTheRefreshWhenTheServerRefusesOrIsGone() {
        // One deleted file gives the bin two rows with the footer, and the upload log has six.
        api("deleteFile", "uid=1&fid=1004");
        MainActivity main = openMain("zhangsan");
        RecycleActivity bin = open(main, R.id.recycleView, RecycleActivity.class);
        DocLogsActivity logs = open(main, R.id.logView, DocLogsActivity.class);
        SuperRecyclerView company = page(bin, 0);             // the one page: no private tab here
        waitUntil(() -> rows(company) == 2 && rows(page(logs, 1)) == 6);
        api("deleteUser", "uid=1");                                      // the server refuses zhangsan from now on
        // Each pull must end its refresh even though the server now refuses, and the rows shown
        // before must stay.
        DocumentTest.pullToTheEnd(pageView(bin, 0));
        DocumentTest.pullToTheEnd(pageView(logs, 1));
        // The bin still shows its one file after the refused refresh.
        assertEquals(List.of("演示.mp4"), names(company, 1));
        // With the server stopped the same pulls meet a connection failure instead of a refusal;
        // they only need to finish.
        server.stop();
        DocumentTest.pullToTheEnd(pageView(bin, 0));
        DocumentTest.pullToTheEnd(pageView(logs, 1));
    }

    @Test
    public void devicesListedAndOneDeleted() {
        // Logging in through the API as another device gives this account a second device, named
        // iphone.
        api("login", "account=lisi&password=" + PW + "&device=ios&deviceName=iphone&hardId=ios-1");
        SettingActivity settings = open(openMain("lisi"), R.id.setting, SettingActivity.class);
        DeviceListActivity devices = open(settings, R.id.device, DeviceListActivity.class);
        SuperRecyclerView list = devices.findViewById(R.id.recyclerView);
        // Two devices: the app's own login and the one just made.
        waitUntil(() -> rows(list) == 2);
        List<String> shown = names(list, 2);
        assertTrue(shown.contains("iphone"));

        // The row is found by name because the order of the two devices is not checked.
        View iphone = row(list, shown.indexOf("iphone"));
        ((SwipeLayout) iphone.findViewById(R.id.swipeLayout)).open(false);
        // Confirming the message dialog sends the delete.
        tapForDialog(iphone.findViewById(R.id.delete), MessageDialog.class).findViewById(R.id.submit).performClick();
        waitUntil(() -> rows(list) == 1);
        assertFalse(names(list, 1).contains("iphone"));
        // The server agrees: one device is left for uid 2.
        assertEquals(1, api("getUserDevices", "uid=2").getJSONArray("data").size());
    }

    @Test
    public void displayModeIsStoredAndSetBeforeTheAppExits() {
        SettingActivity settings = open(openMain("lisi"), R.id.setting, SettingActivity.class);
        // 跟随系统 is the label shown for the default mode.
        assertEquals("跟随系统", text(settings.getWindow().getDecorView(), R.id.showModel));
        // The previous manager is kept so finally can put it back for the rest of the run.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {               // stops the app's System.exit
            // Every other permission check passes, so only exit is blocked; the thrown exception
            // unwinds out of the click.
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ModelSelectDialog choice = tapForDialog(settings.findViewById(R.id.model), ModelSelectDialog.class);
            MessageDialog confirm = tapForDialog(choice.findViewById(R.id.night), MessageDialog.class);
            try {
                confirm.findViewById(R.id.submit).performClick();
                // Reaching this line means the click returned without calling System.exit.
                fail("the app should exit after a mode change");
            } catch (SecurityException exit) {
                // The app exits with status 1.
                assertEquals("exit 1", exit.getMessage());
            }
            // The mode is stored as a string preference and set as the default night mode before
            // the exit.
            assertEquals(String.valueOf(AppCompatDelegate.MODE_NIGHT_YES), SysApplication.getStringPref("showModel"));
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // The settings screen's label already shows the dark mode.
            assertEquals("暗黑模式", text(settings.getWindow().getDecorView(), R.id.showModel));
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void clearCacheAndEditWatermark() throws Exception {
        SettingActivity settings = open(openMain("zhangsan"), R.id.setting, SettingActivity.class);
        // A file in the app's file cache, backdated by 60 000 ms; setLastModified returns false if
        // the time could not be set.
        File cached = new File(CacheDirUtil.getCacheDir("file"), "old.txt");
        Files.write(cached.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        assertTrue(cached.setLastModified(System.currentTimeMillis() - 60_000));
        click(settings, R.id.deleteCache);
        // The cache is cleared within the click, with no wait before the check.
        assertFalse(cached.exists());
        assertEquals("清除缓存完成", lastToast());

        WatermarkActivity watermark = open(settings, R.id.watemark, WatermarkActivity.class);
        SmoothCheckBox date = watermark.findViewById(R.id.showDateTime), name = watermark.findViewById(R.id.showUserName);
        waitUntil(() -> date.isChecked() && name.isChecked());            // the seed shows both
        // The date is unticked while the user name stays ticked, so the two saved flags differ.
        date.setChecked(false);
        type(watermark, R.id.watermarkContent, "内部资料 勿外传");
        // The right title button saves and closes the screen.
        click(watermark, R.id.mTvRight);
        waitUntil(watermark::isFinishing);
        assertEquals("保存成功", lastToast());
        JSONObject saved = api("getUserWatermark", "uid=1").getJSONObject("data");
        // The server stores the flags as F and T.
        assertEquals("F", saved.getString("showDateTime"));
        assertEquals("T", saved.getString("showUserName"));
        assertEquals("内部资料 勿外传", saved.getString("content"));
    }

    @Test
    public void rechargeShowsBalanceAndRecordsAndPays() {
        openMain("zhangsan");
        // A null intent launches the account screen directly rather than from the main screen.
        AccountActivty account = start(AccountActivty.class, null);
        waitUntil(() -> "100.5".equals(text(account.getWindow().getDecorView(), R.id.balanceTv)));

        AccountDetailActivity detail = open(account, R.id.balance, AccountDetailActivity.class);
        SuperRecyclerView records = detail.findViewById(R.id.recyclerView);
        waitUntil(() -> rows(records) == 3);                             // two records and the footer
        assertEquals("微信充值20元", text(row(records, 0), R.id.memo));
        assertEquals("有效期： 2025-04-15", text(row(records, 0), R.id.time));
        assertEquals("微信充值100元", text(row(records, 1), R.id.memo));

        ChongZhiActivity amount = open(account, R.id.chongzhi, ChongZhiActivity.class);
        // Next with no amount picked only shows a toast and starts nothing.
        click(amount, R.id.next);
        assertEquals("请选择充值金额！", lastToast());
        // The first preset amount is 100, passed on as the paymoney extra.
        click(amount, R.id.money1);
        click(amount, R.id.next);
        assertEquals("100", next(amount, OnlineRechargeActivity.class).getStringExtra("paymoney"));
        // Choosing another amount disables next until a typed value is accepted: 050, with its
        // leading zero, keeps it disabled, and 30 enables it.
        click(amount, R.id.other);
        View go = amount.findViewById(R.id.next);
        assertFalse(go.isEnabled());
        type(amount, R.id.editText, "050");
        assertFalse(go.isEnabled());
        type(amount, R.id.editText, "30");
        assertTrue(go.isEnabled());
        OnlineRechargeActivity pay = open(amount, R.id.next, OnlineRechargeActivity.class);
        // The pay screen shows the amount with a yuan suffix.
        assertEquals("30元", text(pay.getWindow().getDecorView(), R.id.recharge));

        List<String> orders = new CopyOnWriteArrayList<>();              // the userRecharge forms the app sends
        ((DefaultHttpClient) ApiClient.getClient().getHttpClient()).addRequestInterceptor((request, context) -> {
            if (request.getRequestLine().getUri().endsWith("/userRecharge"))
                orders.add(EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()));
        });
        click(pay, R.id.sure);                                           // userRecharge, then a PayReq to WeChat
        waitUntil(() -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(l -> "sendReq, req type = 5".equals(l.msg)));  // the SDK took a complete PayReq
        assertFalse(pay.isFinishing());                                  // no WeChat here: unpaid
        // Exactly one order was sent, with amount=30 as a whole form field anywhere in the body;
        // on failure the message prints the bodies.
        assertTrue(orders.toString(), orders.size() == 1 && orders.get(0).matches("(.*&)?amount=30(&.*)?"));

        // WeChat answers paid: its SDK channel delivers a PayResp with errCode 0 to WXPayEntryActivity
        Bundle paid = new Bundle();
        // The response fields go into the bundle as the SDK would deliver them: errCode 0 means
        // paid and extData marks a recharge.
        PayResp resp = new PayResp();
        resp.errCode = 0;
        resp.extData = "recharge";
        resp.toBundle(paid);
        // The SDK's token entry is set next to the response fields.
        paid.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = pay.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = paid;
        // Robolectric records the activity the SDK channel starts rather than launching it, so the
        // intent is taken from the application and started by hand.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WXPayEntryActivity entry = start(WXPayEntryActivity.class, answer);
        // A paid answer closes the entry screen and both recharge screens.
        waitUntil(() -> entry.isFinishing() && pay.isFinishing() && amount.isFinishing());

        // with the server gone, a pull to refresh of the records says so and ends
        server.stop();
        // A pull on the records' refresh layout with the server stopped.
        DocumentTest.pull(detail.findViewById(R.id.mRefreshLayout));
        // The refresh ends with its completed label, and the toast reports the network error.
        waitUntil(() -> DocumentTest.find(detail.getWindow().getDecorView(), "刷新完成") != null);
        assertEquals("网络请求异常", lastToast());
    }

    @Test
    public void aboutShowsVersionPagesAndChecksForUpdates() throws Exception {
        AboutActivity about = open(openMain("lisi"), R.id.about, AboutActivity.class);
        assertEquals("v1.0", text(about.getWindow().getDecorView(), R.id.version));
        // yinsi and xieyi are click handlers called directly with a null view; each starts the web
        // view with its own page URL.
        about.yinsi(null);
        assertEquals("http://www.vendor.example/privacy.htm", next(about, WebViewActivity.class).getStringExtra("url"));
        about.xieyi(null);
        assertEquals("http://www.vendor.example/services.htm", next(about, WebViewActivity.class).getStringExtra("url"));

        // a newer version asks, downloads the package and checks it
        server.setUpdateVersionCode(2);
        // The served package is a few bytes of text, so the check after download must fail.
        Files.write(new File(tmp.getRoot(), "server/nautilus.apk").toPath(), "PK not the app".getBytes(StandardCharsets.UTF_8));
        // Storage permissions are granted up front so the download is not held by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MessageDialog ask = tapForDialog(about.findViewById(R.id.checkUpdate), MessageDialog.class);
        assertEquals("发现新版本", text(ask.getWindow().getDecorView(), R.id.title));
        assertEquals("1. 外链支持设置打开次数\n2. 修复若干问题", text(ask.getWindow().getDecorView(), R.id.message));
        // Accepting starts the download.
        ask.findViewById(R.id.submit).performClick();
        waitUntil(() -> "安装包校验失败".equals(lastToast()));
        // The failed package is deleted from the download folder.
        assertFalse(new File(CacheDirUtil.getDownloadDir(), "nautilus.apk").exists());
        assertNull(shadowOf(about).getNextStartedActivity());           // not handed to the installer

        // a download the server refuses says so
        Files.delete(new File(tmp.getRoot(), "server/nautilus.apk").toPath());
        // With the file gone the server refuses the download, which shows the network error.
        tapForDialog(about.findViewById(R.id.checkUpdate), MessageDialog.class).findViewById(R.id.submit).performClick();
        waitUntil(() -> "网络请求异常".equals(lastToast()));

        server.setUpdateVersionCode(1);                                  // the installed version
        // An equal version only shows a toast, with no dialog.
        click(about, R.id.checkUpdate);
        waitUntil(() -> "当前已是最新版本！".equals(lastToast()));
    }

    @Test
    public void pushDeviceIdIsReportedAndViewIntentOpensMessages() {
        openMain("lisi");
        // The id the push service gives this install must reach the server under uid 2.
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        waitUntil(() -> deviceId.equals(server.pushDeviceId("2")));

        // A plain VIEW intent opens the main screen on tab index 1 rather than 0.
        MainActivity viewed = start(MainActivity.class, new Intent(Intent.ACTION_VIEW)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(1, ((ViewPager) viewed.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
