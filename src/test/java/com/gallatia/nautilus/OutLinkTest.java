/*
 * Robolectric tests that drive the app's out-link screens against the test server held by
 * ServerTest, and check both what the UI shows and what the server then stores. Each test logs in
 * through loginMain, reaches the out-link tab, the file menu or the editor, and acts on views. It
 * then polls with waitUntil until the UI, or the server's JSON read back over plain HTTP through
 * get, api and stored, reaches the expected state. The row helpers walk the views the RecyclerView
 * has actually attached, so most waits are for a row to be laid out. Server state carries through
 * a test: links added through the API at its start decide what the list shows.
 */
package com.gallatia.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daimajia.swipe.SwipeLayout;
import com.gallatia.nautilus.activity.EditOutLinkActivity;
import com.gallatia.nautilus.activity.LoginActivity;
import com.gallatia.nautilus.activity.ShareOutLinkActivity;
import com.gallatia.nautilus.adapter.OutLinksAdapter;
import com.gallatia.nautilus.dialog.CompanySelectDialog;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.dialog.MoreOptDialog;
import com.gallatia.nautilus.fragment.DocFragment;
import com.gallatia.nautilus.fragment.OutLinkFragment;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.obratec.share.library.ShareHandlerActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The out-link jobs, from the 外链 tab and the file menu, against the replacement server. */
public class OutLinkTest extends ServerTest {

    /** GET {base}path?query on the server, as another client would; returns the body. */
    private String get(String path) {
        // The path is appended straight to baseUrl, so it must not begin with a slash, and any
        // query is sent exactly as written.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            // Status 400 or above is read from the error stream, so an error body comes back as
            // the result instead of failing the call.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // Copies 4096-byte chunks until read reports the end of the stream.
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                // The body is decoded as UTF-8, which the Chinese texts compared in these tests
                // depend on.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Wrapping the checked IOException means callers, including the lambdas given to
            // waitUntil, need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private JSONObject api(String name, String query) {
        // Builds "api/{name}?{query}" and parses the whole body as one JSON object; callers read
        // its "data" member.
        return JSON.parseObject(get("api/" + name + "?" + query));
    }

    /** zhangsan's out-link as the server stores it (null once deleted). */
    private JSONObject stored(int id) {
        // getJSONObject yields null when "data" is absent, and the delete test relies on that to
        // show a link is gone; uid is fixed at 1.
        return api("editLink", "uid=1&id=" + id).getJSONObject("data");
    }

    /** Logs in as zhangsan, picks his first company (uid 1) and opens the main screen. */
    private MainActivity loginMain() {
        // After the credentials are accepted, the company chooser appears, and its row 0 is
        // clicked with a null view.
        LoginActivity login = login("zhangsan", "123456");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CompanySelectDialog);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mListView)).performItemClick(null, 0, 0);
        // User info is set only once the company choice finishes, so MainActivity is started only
        // after that, with the intent the login screen launched.
        waitUntil(() -> SysApplication.getUserInfo() != null);
        return start(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Returns the first attached fragment of the type; an AssertionError fails the test when
        // none is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type + " missing");
    }

    private static View row(RecyclerView rv, int position) {
        // Yields null while the position has no bound view, either because it is off screen or
        // because it is not yet laid out; callers poll for non-null.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The out-link tab: its list, after a tap on the tab. */
    private SuperRecyclerView outLinkList(MainActivity main) {
        // The tab strip is taken as the last child of the ViewPager's parent rather than looked up
        // by id; tab index 2 is then clicked.
        ViewGroup root = (ViewGroup) main.findViewById(R.id.viewpager).getParent();
        ((SmartTabLayout) root.getChildAt(root.getChildCount() - 1)).getTabAt(2).performClick();
        return (SuperRecyclerView) fragment(main, OutLinkFragment.class).getView().findViewById(R.id.recyclerView);
    }

    /** The file menu's 外链 entry for the root file with this name → the editor it opens. */
    private EditOutLinkActivity linkFromFileMenu(MainActivity main, String fileName) {
        // Searches the document tab's list, so the file must be a visible root entry.
        RecyclerView rv = ((SuperRecyclerView) fragment(main, DocFragment.class).getView().findViewById(R.id.recyclerView)).getRecyclerView();
        waitUntil(() -> findRow(rv, fileName) != null);
        findRow(rv, fileName).findViewById(R.id.more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The row's more button must open MoreOptDialog; its out-link entry then starts the
        // editor.
        assertTrue(menu instanceof MoreOptDialog);
        menu.findViewById(R.id.outLink).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The editor must be started with source "file", which sets it apart from the "outLink"
        // source used when opening an existing link.
        assertEquals("file", next.getStringExtra("source"));
        return start(EditOutLinkActivity.class, next);
    }

    private static View findRow(RecyclerView rv, String name) {
        // Only attached child views are scanned, not adapter items, so a name that is scrolled off
        // screen is not found; the first match wins.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            TextView t = v.findViewById(R.id.name);
            if (t != null && name.equals(t.getText().toString())) return v;
        }
        return null;
    }

    @Test
    public void listsTenAPageMoreOnScrollAndDeletes() {
        // Ten links plus the seed's make eleven, one more than the ten a page shows, so a second
        // page is needed.
        for (int i = 0; i < 10; i++) api("addOutLink", "uid=1&fid=1004");       // ids 2..11; the seed's is 1
        // Gives the newest link, id 11, a password; the first row is expected to show the password
        // marker, and the second row is not.
        api("saveOutLink", "uid=1&id=11&fileId=1004&password=pw");
        MainActivity main = loginMain();
        SuperRecyclerView list = outLinkList(main);
        OutLinksAdapter adapter = (OutLinksAdapter) list.getAdapter();
        // Waits for the first page of ten and for row 0 to be bound, since the items can arrive
        // before any view exists.
        waitUntil(() -> adapter.getItems().size() == 10 && row(list.getRecyclerView(), 0) != null);
        View first = row(list.getRecyclerView(), 0);                           // id 11: password, no limits
        assertEquals(View.VISIBLE, first.findViewById(R.id.password).getVisibility());
        assertEquals("0/不限次数", text(first, R.id.leftOpenTimes));
        assertEquals("时间不限", text(first, R.id.leftTime));
        assertEquals(View.GONE, row(list.getRecyclerView(), 1).findViewById(R.id.password).getVisibility());

        // A 5000-pixel scroll reaches the end of the list and loads page two, which holds only the
        // seed's link: 10 + 1 = 11 items.
        list.getRecyclerView().scrollBy(0, 5000);
        waitUntil(() -> adapter.getItems().size() == 11);
        list.getRecyclerView().scrollToPosition(10);
        waitUntil(() -> row(list.getRecyclerView(), 10) != null);
        View seed = row(list.getRecyclerView(), 10);                           // id 1: viewed 2 of 10, ends 2099
        assertEquals("2/10次", text(seed, R.id.leftOpenTimes));
        assertTrue(text(seed, R.id.leftTime).startsWith("剩余"));

        list.getRecyclerView().scrollToPosition(0);
        waitUntil(() -> row(list.getRecyclerView(), 0) != null);
        View top = row(list.getRecyclerView(), 0);
        ((SwipeLayout) top.findViewById(R.id.swipeLayout)).open(false);
        top.findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof MessageDialog);
        // Deletion happens only after the MessageDialog is confirmed.
        confirm.findViewById(R.id.submit).performClick();
        waitUntil(() -> adapter.getItems().size() == 10);
        // The server must no longer return id 11, and a 20-item page must hold exactly the
        // remaining 10 links, so only one link was removed.
        assertNull(stored(11));
        assertEquals(10, api("getOutLinks", "uid=1&pageNumber=1&pageSize=20").getJSONArray("data").size());
    }

    @Test
    public void createsForAFileReusingTheLastSettings() {
        MainActivity main = loginMain();
        EditOutLinkActivity edit = linkFromFileMenu(main, "演示.mp4");
        CheckBox bindWx = edit.findViewById(R.id.bindwx);
        // Opening the editor from a file creates a link on the server: with the seed's link that
        // makes 2, so the new link has id 2.
        waitUntil(() -> api("getOutLinks", "uid=1").getJSONArray("data").size() == 2);
        waitUntil(bindWx::isChecked);                                           // a video binds WeChat
        // For a video, the bind checkbox is ticked and cannot be unticked.
        assertFalse(bindWx.isEnabled());
        type(edit, R.id.password, "abc");
        type(edit, R.id.openTimes, "5");
        // Tapping the Moments share saves the typed settings first; the stored memo records the
        // share channel's label.
        click(edit, R.id.shareFriends);
        waitUntil(() -> "abc".equals(stored(2).getString("password")));
        JSONObject saved = stored(2);
        assertEquals(5, saved.getIntValue("openTimes"));
        assertEquals("T", saved.getString("bindWx"));
        assertEquals("分享到朋友圈", saved.getString("memo"));

        // A second editor for the same file starts prefilled with the previous password, open
        // count and bind setting.
        EditOutLinkActivity again = linkFromFileMenu(main, "演示.mp4");           // a new link: last settings
        waitUntil(() -> "abc".equals(text(again.getWindow().getDecorView(), R.id.password)));
        assertEquals("5", text(again.getWindow().getDecorView(), R.id.openTimes));
        assertTrue(((CheckBox) again.findViewById(R.id.bindwx)).isChecked());
    }

    @Test
    public void aLinkThatCannotLoadClosesItsEditor() {
        MainActivity main = loginMain();
        // No link 99 exists, so loading fails with the server's not-found message, and the editor
        // closes itself.
        Intent open = new Intent(main, EditOutLinkActivity.class).putExtra("source", "outLink").putExtra("id", "99");
        EditOutLinkActivity missing = start(EditOutLinkActivity.class, open);    // deleted elsewhere
        waitUntil(missing::isFinishing);
        assertEquals("外链不存在", lastToast());
        // Stopping the server turns the same request into a network failure, which gives a
        // different toast and also closes the editor.
        server.stop();
        EditOutLinkActivity offline = start(EditOutLinkActivity.class, open);
        waitUntil(offline::isFinishing);
        assertEquals("网络请求异常", lastToast());
    }

    /** Taps the first row of the out-link tab (the seed's link) → its editor, once loaded. */
    private EditOutLinkActivity openFromList(MainActivity main) {
        SuperRecyclerView list = outLinkList(main);
        // Opens the first row, then waits until the open count reads "10", the sign that the seed
        // link's data has reached the editor.
        waitUntil(() -> row(list.getRecyclerView(), 0) != null);
        row(list.getRecyclerView(), 0).findViewById(R.id.content).performClick();
        EditOutLinkActivity edit = start(EditOutLinkActivity.class, shadowOf(main).getNextStartedActivity());
        waitUntil(() -> "10".equals(text(edit.getWindow().getDecorView(), R.id.openTimes)));
        return edit;
    }

    /**
     * ymdhm needs at least five values, written in order to the dialog's first five NumberPickers;
     * the fragment tag chooses between the start dialog and the end dialog.
     */
    private void pickTime(EditOutLinkActivity edit, int viewId, String tag, int... ymdhm) {
        click(edit, viewId);
        settle(100);
        Dialog d = ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // The layout is walked by position: child 1 of the dialog's root holds the wheels, and
        // child 2 of child 0 is the confirm button.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup pickers = (ViewGroup) ((ViewGroup) wheels).getChildAt(1);
        for (int i = 0; i < 5; i++) ((NumberPicker) pickers.getChildAt(i)).setValue(ymdhm[i]);
        ((ViewGroup) ((ViewGroup) wheels).getChildAt(0)).getChildAt(2).performClick();   // 确定
        settle(100);
    }

    @Test
    public void editsEachSettingAndListsAccesses() {
        get("doc/outLink/3f2a9c1e7b5d4a60");                                    // a visitor opens it
        EditOutLinkActivity edit = openFromList(loginMain());

        // Each setting is saved as soon as it changes; waiting for the server before the next
        // change keeps the saves from overlapping.
        pickTime(edit, R.id.startTimeView, "startTime", 2030, 1, 2, 3, 4);
        waitUntil(() -> "2030-01-02 03:04".equals(stored(1).getString("startTime")));
        pickTime(edit, R.id.endTimeView, "endTime", 2031, 5, 6, 7, 8);
        waitUntil(() -> "2031-05-06 07:08".equals(stored(1).getString("endTime")));
        type(edit, R.id.openTimes, "7");
        waitUntil(() -> stored(1).getIntValue("openTimes") == 7);
        type(edit, R.id.password, "pw1");
        waitUntil(() -> "pw1".equals(stored(1).getString("password")));
        // Copy and print start off and watermark starts on, so each click flips the stored flag to
        // the asserted value.
        click(edit, R.id.ifcopyView);
        waitUntil(() -> "T".equals(stored(1).getString("ifCopy")));
        click(edit, R.id.ifprintView);
        waitUntil(() -> "T".equals(stored(1).getString("ifPrint")));
        click(edit, R.id.ifwatermarkView);
        waitUntil(() -> "F".equals(stored(1).getString("ifWatermark")));
        click(edit, R.id.download2View);
        waitUntil(() -> "2".equals(stored(1).getString("ifDownload")));
        click(edit, R.id.bindwx);
        waitUntil(() -> "T".equals(stored(1).getString("bindWx")));

        ((SmartTabLayout) edit.findViewById(R.id.tab)).getTabAt(1).performClick();
        // The second editor tab shows the access list inside a refresh layout.
        RecyclerView logs = ((SuperRecyclerView) edit.findViewById(R.id.recyclerView)).getRecyclerView();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.mRefreshLayout).getVisibility());
        waitUntil(() -> row(logs, 0) != null);
        View view = findRow(logs, "访客");
        // The visitor's entry is typed as a view.
        assertEquals("查看", text(view, R.id.type));
    }

    @Test
    public void sharesToWeChatAndMomentsThroughTheShareLibrary() {
        MainActivity main = loginMain();
        EditOutLinkActivity edit = openFromList(main);
        String link = stored(1).getString("link");
        // Channel 1 is the WeChat chat share and channel 2 is Moments; both go through request
        // code 20112.
        for (int channel = 1; channel <= 2; channel++) {
            click(edit, channel == 1 ? R.id.shareWechat : R.id.shareFriends);
            ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
            assertEquals(20112, started.requestCode);
            assertEquals(channel, started.intent.getIntExtra("extra_show_channel", -1));
            // The share library's handler is run in place with the same intent, to capture the
            // request it sends on to WeChat.
            ShareHandlerActivity handler = Robolectric.buildActivity(ShareHandlerActivity.class, started.intent).setup().get();
            waitUntil(handler::isFinishing);
            Intent toWeChat = shadowOf(handler).getNextStartedActivity();             // the SDK's request
            assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
            assertEquals(link, toWeChat.getStringExtra("_wxwebpageobject_webpageUrl"));
            // The scene extra is channel - 1: 0 for a chat, 1 for Moments.
            assertEquals(channel - 1, toWeChat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            // No WeChat here, but Robolectric lets the SDK's startActivity through: sendReq is true.
            Intent result = shadowOf(handler).getResultIntent();
            // Status 1 in the result means the request was handed off.
            assertEquals(1, result.getIntExtra("extra_share_status", -1));
            // Broadcasts are cleared so that only the ones caused by this result are counted.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            shadowOf(edit).receiveResult(started.intent, shadowOf(handler).getResultCode(), result);
            settle(50);
            // A completed WeChat share refreshes the lists; Moments has no case in onShareResult.
            assertEquals(channel == 1 ? 1 : 0, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        }
    }

    @Test
    public void sendsToAPhoneContactRegisteringThem() {
        // Grants the contacts permission and installs a fake cursor with two phone contacts; one
        // number has spaces and dashes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER));
        contacts.setResults(new Object[][]{{"赵六", "+86 139-0000-0009"}, {"李四", "13800000002"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts);

        EditOutLinkActivity edit = openFromList(loginMain());
        click(edit, R.id.shareApp);
        ShadowActivity.IntentForResult started;
        do {  // skips the editor's own start, which may still be listed
            waitUntil(() -> shadowOf(edit).peekNextStartedActivityForResult() != null);
            started = shadowOf(edit).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(ShareOutLinkActivity.class.getName()));
        ShareOutLinkActivity pick = start(ShareOutLinkActivity.class, started.intent);
        RecyclerView rv = ((SuperRecyclerView) pick.findViewById(R.id.recyclerView)).getRecyclerView();
        // Before any filter, the screen lists recent contacts.
        waitUntil(() -> findRow(rv, "李四") != null);                           // recent contacts

        type(pick, R.id.filterKey, "赵");
        type(pick, R.id.filterKey, "");                                          // cleared: recent again
        settle(100);
        assertTrue(findRow(rv, "李四") != null);
        click(pick, R.id.mTvRight);
        // Confirming with nothing selected shows a toast and does not close the screen.
        assertEquals("请选择联系人", lastToast());
        type(pick, R.id.filterKey, "赵");
        // With the filter typed, the list switches to phone contacts and holds one match.
        settle(100);
        assertEquals("手机联系人", text(pick.getWindow().getDecorView(), R.id.title));
        assertEquals(1, rv.getAdapter().getItemCount());
        findRow(rv, "赵六").findViewById(R.id.name).performClick();
        click(pick, R.id.mTvRight);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message).startsWith("赵六没有注册"));
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();   // → register
        // After registering, the screen finishes with the new userId as its result.
        waitUntil(pick::isFinishing);
        Intent chosen = shadowOf(pick).getResultIntent();
        int userId = chosen.getIntExtra("userId", -1);
        // The result is passed back to the editor, which sends the link and then shows the
        // send-success toast.
        shadowOf(edit).receiveResult(started.intent, shadowOf(pick).getResultCode(), chosen);
        waitUntil(() -> "发送成功".equals(lastToast()));

        // The registered user's system chats should hold one message whose last content contains
        // the out-link.
        JSONArray chats = api("v2/getSysChats", "uid=" + userId).getJSONArray("data");
        assertEquals(1, chats.size());
        assertTrue(chats.getJSONObject(0).getString("lastContent").contains("outLink"));
    }
}
