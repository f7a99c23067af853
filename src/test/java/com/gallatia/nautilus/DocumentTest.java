/*
 * Drives the app's document screens end to end under Robolectric against a test server, each test
 * logging in through the real login screen and then acting on views much as a user would. Helpers
 * find rows by their visible text, climb to the row container, open row menus and dialogs, and
 * read the list's names from the RecyclerView's layout manager. api, serverList and serverUpload
 * post straight to the server, either to set up state behind the app's back or to check what the
 * app sent. Waits go through waitUntil, which throws AssertionError when its condition never
 * holds, or through settle for a fixed pause. The @Before step empties the download state held in
 * statics, so each test starts with no downloads.
 */
package com.gallatia.nautilus;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.ams.common.util.Md5Util;
import com.dmcbig.mediapicker.PickerActivity;
import com.ess.filepicker.activity.SelectFileActivity;
import com.gallatia.nautilus.activity.BindPhoneNoActivity;
import com.gallatia.nautilus.activity.DocFileListActivity;
import com.gallatia.nautilus.activity.FileDicActivity;
import com.gallatia.nautilus.activity.FileViewActivity;
import com.gallatia.nautilus.activity.ImagePagerActivity;
import com.gallatia.nautilus.activity.LoginActivity;
import com.gallatia.nautilus.activity.SearchFileActivity;
import com.gallatia.nautilus.activity.VideoActivity;
import com.gallatia.nautilus.dialog.CompanySelectDialog;
import com.gallatia.nautilus.dialog.InputPasswordDialog;
import com.gallatia.nautilus.dialog.MobileNetworkHintDialog;
import com.gallatia.nautilus.fragment.DocFragment;
import com.gallatia.nautilus.fragment.MOBFragment;
import com.gallatia.nautilus.fragment.MainFragment;
import com.gallatia.nautilus.fragment.OutLinkFragment;
import com.gallatia.nautilus.util.CacheDirUtil;
import com.gallatia.nautilus.util.DatabaseHelper;
import com.gallatia.nautilus.util.DownloadManager;
import com.gallatia.nautilus.view.ProgressCircle;
import com.gallatia.nautilus.view.RotateTextView;
import com.gallatia.nautilus.view.WaitingDialogManager;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.tencent.smtt.sdk.TbsReaderView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Document and file jobs: browse the home tab's folders, filter and sort, folder and
 * file edits, search, upload, download, and opening documents, images and videos.
 */
public class DocumentTest extends ServerTest {

    /**
     * Runs before every test. setAccessible lifts Java's access check so the field can be read
     * whatever its modifier, and get(null) works only because taskMap is static. The download test
     * checks DownloadManager.getTaskStatus, and the video test does too, so an entry left over
     * from an earlier test would change what they read.
     */
    @Before
    public void forgetDownloads() throws Exception {
        // DownloadManager and DatabaseHelper keep tasks and the database in statics across tests.
        Field tasks = DownloadManager.class.getDeclaredField("taskMap");
        tasks.setAccessible(true);
        ((Map<?, ?>) tasks.get(null)).clear();
        // Clears the database half in the same step, so the task map and the stored download rows
        // start empty together.
        DatabaseHelper.deleteAllInfos();
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in as the login screen does (zhangsan picks his first company) and opens the main screen. */
    MainActivity main(String account) {
        // Every test that goes through main signs in with this one password, whichever account it
        // names.
        LoginActivity login = login(account, "123456");
        // Either outcome ends the wait: login may start the next screen at once, or it may first
        // show the company picker. peek leaves the intent queued, so getNextStartedActivity below
        // still finds it.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() instanceof CompanySelectDialog);
        if (shadowOf(login).peekNextStartedActivity() == null) {
            ListView companies = ShadowDialog.getLatestDialog().findViewById(R.id.mListView);
            // Position 0 chooses the first company. Login then starts the main screen, whose
            // intent is taken at the return.
            companies.performItemClick(companies.getChildAt(0), 0, 0);
        }
        // getNextStartedActivity removes the intent from the shadow's queue, and start builds the
        // main screen from it.
        return start(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }

    /** The activity the given one starts next, started. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // peek is used in the wait so that the intent stays queued for the getNextStartedActivity
        // call below.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The check fails at once when a different screen opened, and the failure names the class
        // that was expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The file list of the given document type ("0" company, "1" private) on a screen. */
    static MainFragment tab(FragmentActivity a, String type) {
        // Handles two layouts. A screen holding a MainFragment directly returns the first one it
        // finds, whatever type was asked for. This is how DocFileListActivity works for both "0"
        // and "1". A DocFragment instead nests one list per type as child fragments, told apart by
        // their "type" argument.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) return (MainFragment) f;
            if (f instanceof DocFragment)
                for (Fragment c : f.getChildFragmentManager().getFragments())
                    if (type.equals(c.getArguments().getString("type"))) return (MainFragment) c;
        }
        // Null means no list of that type exists. lastOpenedFolderReopensAtNextStart relies on
        // this for the private tab.
        return null;
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly. isShown rejects
     * views that are hidden themselves or sit under a hidden parent. The first match in child
     * order wins.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    static Dialog dialog() {
        // Gives the most recently shown dialog even if it has since closed. That is why
        // dialogShowing checks isShowing.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the list row showing the name, and returns the row. */
    static View row(Fragment f, String name) {
        // Waits for both the fragment's view and the text, since lists fill from the server
        // asynchronously.
        waitUntil(() -> f.getView() != null && find(f.getView(), name) != null);
        // Climbs from the name's TextView up through its parents to the row container with id
        // body. The match must lie inside such a container.
        View v = find(f.getView(), name);
        while (v.getId() != R.id.body) v = (View) v.getParent();
        return v;
    }

    /** The names the list shows, in order. */
    static List<String> names(View root) {
        // the layout manager's rows: never-recycled file rows can stay behind as hidden children
        RecyclerView.LayoutManager rows = ((SuperRecyclerView) root.findViewById(R.id.recyclerView)).getRecyclerView().getLayoutManager();
        List<String> out = new ArrayList<>();
        // Walks only the children the layout manager holds, in layout order. Rows whose layout has
        // no R.id.name view are skipped rather than counted.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.name);
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    static void assertNames(View root, String... expected) {
        // Waits for an exact, ordered match. With no names given, it waits for an empty list.
        try {
            waitUntil(() -> names(root).equals(asList(expected)));   // once the list's animations end
        } catch (AssertionError timedOut) {
            // On timeout the comparison is repeated with assertEquals, so the failure prints the
            // expected and actual lists instead of a bare timeout.
            assertEquals(asList(expected), names(root));
        }
    }

    /** Opens the file or folder menu of a row and picks an option. */
    static void menu(Fragment f, String name, int option) {
        // The more button opens the row's option dialog. option is the id of a view in that
        // dialog, such as R.id.rename, and it is clicked there.
        row(f, name).findViewById(R.id.more).performClick();
        dialog().findViewById(option).performClick();
    }

    static void typeAndSubmit(Dialog d, String text) {
        ((EditText) d.findViewById(R.id.editText)).setText(text);
        // Submits without waiting. Callers that expect nothing to be sent follow up with settle
        // and check that the dialog is still showing.
        d.findViewById(R.id.submit).performClick();
    }

    /** Drags the pull-to-refresh layout down and lets go. */
    static void pull(View layout) {
        // Every event shares one timestamp. The gesture goes down 5 px from the top at the
        // horizontal middle. It then moves in 40 px steps from y 45 to 845, which makes 21 moves,
        // and lifts at 845, a drag of 840 px in all.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 45; y <= 845; y += 40) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 845, 0));
    }

    /** Pulls a page's list down and waits for the list to slide back, as the refresh's end makes it. */
    static void pullToTheEnd(View page) {
        View list = page.findViewById(R.id.recyclerView);
        pull(page.findViewById(R.id.mRefreshLayout));
        // A translation above zero right after the release shows that the pull really moved the
        // list down. Its return to zero marks the refresh ending.
        assertTrue(list.getTranslationY() > 0);
        waitUntil(() -> list.getTranslationY() == 0);
    }

    /** Calls the server's API directly, to set up or read its state. */
    JSONObject api(String name, String... keyValues) throws Exception {
        // keyValues must come in key, value pairs. For example, api("getSearchRecord", "uid", "1")
        // sends the body uid=1. Values are URL-encoded as UTF-8, so Chinese names travel safely in
        // the form.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2)
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/" + name).openConnection();
        // Writing output turns the request into a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The reply is parsed as JSON whatever its code field says. An HTTP error status makes
        // getInputStream throw instead of returning a body.
        return JSONObject.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The server's listing of a folder for a user: names, with a star mark for starred files. */
    List<String> serverList(String uid, String type, int docId) throws Exception {
        List<String> out = new ArrayList<>();
        // Entries in data hold either a file object or a doc object. docId 0 lists the top level,
        // as the move test's check against 0 shows.
        for (Object o : api("v2/getFiles", "uid", uid, "type", type, "docId", "" + docId).getJSONArray("data")) {
            JSONObject item = (JSONObject) o;
            JSONObject file = item.getJSONObject("file");
            // Folders contribute their doc name, and files their fileName. A star is appended when
            // starFlag is 1, so a starred 风景.png reads "风景.png*".
            out.add(file == null ? item.getJSONObject("doc").getString("name")
                    : file.getString("fileName") + (file.getIntValue("starFlag") == 1 ? "*" : ""));
        }
        return out;
    }

    static View filterPanel(View list) {
        // The filter button opens a PopupWindow, not a dialog, so its content comes from the
        // application shadow's latest popup. Each call reopens the panel, which is why the tests
        // fetch it again before every change.
        list.findViewById(R.id.filter).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static void enter(EditText box) {
        // Sends just the key-down for Enter, with no key-up. searchByTextOrHistory shows this is
        // enough to start a search.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void browseTabsPullToRefreshAndOpenFoldersWithTheirRights() throws Exception {
        useServer("app.example/");
        MainActivity main = main("lisi");
        MainFragment mine = tab(main, "1"), company = tab(main, "0");
        // Waiting for a known row in each tab makes sure both lists have loaded before the swipe
        // is tried.
        row(mine, "相册");
        row(company, "演示.mp4");

        // the tabs do not follow a swipe, even over the line under the search bar that takes no touch
        ViewPager pager = (ViewPager) company.getView().getParent();
        // y is the bottom edge of the search bar's parent, the line under the bar.
        int page = pager.getCurrentItem(), y = ((View) company.getView().findViewById(R.id.search).getParent()).getBottom();
        // The swipe starts 10 px inside whichever edge lets it move toward the other page. With
        // width W on page 0, from is W-10 and to is 10; on any other page it runs from 10 to W-10.
        float from = page == 0 ? pager.getWidth() - 10 : 10, to = pager.getWidth() - from;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves, 20 ms apart, cover the distance in equal tenths and reach to at i = 10. The
        // up event follows at 220 ms.
        for (int i = 1; i <= 10; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
        assertEquals(page, pager.getCurrentItem());

        // pull to refresh shows what changed on the server
        api("addDoc", "uid", "2", "name", "周报", "pid", "0", "type", "0");
        // The pause gives pending work time to run, so the absence check below is not just a race
        // with the list's loading.
        settle(200);
        assertNull(find(company.getView(), "周报"));
        pull(company.getView().findViewById(R.id.mRefreshLayout));
        row(company, "周报");

        // the creator opens a folder at once; others ask the server for their rights first
        row(company, "周报").performClick();
        // The creator's tap starts the folder screen with no round trip, so the intent is already
        // queued. It is kept and reused further down to reopen that folder.
        Intent own = shadowOf(main).getNextStartedActivity();
        assertNotNull(own);
        row(company, "项目资料").performClick();
        // Right after the tap on 项目资料 nothing has started, because the rights request is still
        // under way. next then waits for the screen.
        assertNull(shadowOf(main).peekNextStartedActivity());
        DocFileListActivity project = next(main, DocFileListActivity.class);
        MainFragment list = tab(project, "0");
        // Rights are per file: logo.png shows its more button and 项目计划.txt hides it. The upload
        // button reflects the user's rights on the folder itself.
        assertEquals(View.VISIBLE, row(list, "logo.png").findViewById(R.id.more).getVisibility());
        assertEquals(View.GONE, row(list, "项目计划.txt").findViewById(R.id.more).getVisibility());
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.uploadBtn).getVisibility());

        row(list, "合同").performClick();
        // Inside 合同 both the file menu and the upload button are hidden.
        MainFragment contracts = tab(next(project, DocFileListActivity.class), "0");
        assertEquals(View.GONE, row(contracts, "合同草案.pdf").findViewById(R.id.more).getVisibility());
        assertEquals(View.GONE, contracts.getView().findViewById(R.id.uploadBtn).getVisibility());

        // a folder whose rights can't be read shows no list, and a refresh that then fails passes it by
        refuseRequests();
        // Reopens the creator's folder from the saved intent while requests are refused. This time
        // the rights request fails and ends in the 获取权限失败 toast.
        start(DocFileListActivity.class, own);
        waitUntil(() -> "获取权限失败".equals(lastToast()));
        // The refreshFileList broadcast makes the open list reload. With requests still refused,
        // the failure is reported by the network-error toast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("refreshFileList"));
        waitUntil(() -> "网络请求异常".equals(lastToast()));
    }

    @Test
    public void pullToRefreshEndsWhenTheServerRefusesOrIsGone() throws Exception {
        MainActivity main = main("lisi");
        MainFragment company = tab(main, "0");
        row(company, "演示.mp4");
        // Gathers the company list page plus every MOBFragment and OutLinkFragment page on the
        // main screen. Each of them has the mRefreshLayout and recyclerView that pullToTheEnd
        // uses.
        List<View> pages = new ArrayList<>(List.of(company.getView()));
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MOBFragment || f instanceof OutLinkFragment) pages.add(f.getView());
        api("deleteUser", "uid", "2");                                  // the server refuses lisi from now on
        // Two passes cover two failures. In the first the server answers but refuses the user. In
        // the second, after stop, there is no server at all. Every pull must still end.
        for (View page : pages) pullToTheEnd(page);
        server.stop();
        for (View page : pages) pullToTheEnd(page);
    }

    @Test
    public void lastOpenedFolderReopensAtNextStart() {
        MainActivity main = main("lisi");
        // The main screen for this account has no private list, so tab returns null.
        assertNull(tab(main, "1"));
        row(tab(main, "0"), "项目资料").performClick();
        row(tab(next(main, DocFileListActivity.class), "0"), "logo.png");

        // A null intent builds a fresh main screen, which opens the folder from the earlier visit
        // on its own.
        MainActivity again = start(MainActivity.class, null);
        DocFileListActivity reopened = next(again, DocFileListActivity.class);
        assertEquals("101", reopened.getIntent().getStringExtra("docId"));
        // Each default passed to getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails the check. The stored rights are upload allowed and delete not.
        assertTrue(reopened.getIntent().getBooleanExtra("isUpload", false));
        assertFalse(reopened.getIntent().getBooleanExtra("isDelete", true));
        row(tab(reopened, "0"), "项目计划.txt");
    }

    @Test
    public void filterAndSortTheList() {
        MainActivity main = main("lisi");
        row(tab(main, "0"), "项目资料").performClick();
        MainFragment list = tab(next(main, DocFileListActivity.class), "0");
        row(list, "logo.png");
        View root = list.getView();
        // Default order: the folder first, then the two files.
        assertNames(root, "合同", "logo.png", "项目计划.txt");

        View panel = filterPanel(root);
        // img keeps images only. Nothing changes until sure applies the choice.
        panel.findViewById(R.id.img).performClick();
        panel.findViewById(R.id.sure).performClick();
        assertNames(root, "logo.png");

        panel = filterPanel(root);
        // reset restores the full list at once, with no sure.
        panel.findViewById(R.id.reset).performClick();
        assertNames(root, "合同", "logo.png", "项目计划.txt");

        panel = filterPanel(root);
        // edittime sorts by edit time, which for this data puts the folder last.
        panel.findViewById(R.id.edittime).performClick();
        panel.findViewById(R.id.sure).performClick();
        assertNames(root, "logo.png", "项目计划.txt", "合同");

        panel = filterPanel(root);
        // others drops the png while the edit-time order from the last apply stays, as the
        // expected order shows.
        panel.findViewById(R.id.others).performClick();
        panel.findViewById(R.id.sure).performClick();
        assertNames(root, "项目计划.txt", "合同");
    }

    @Test
    public void newFolderStarRenameAndFolderMenu() throws Exception {
        useServer("app.example/");
        MainActivity main = main("lisi");
        row(tab(main, "1"), "相册").performClick();
        MainFragment list = tab(next(main, DocFileListActivity.class), "1");
        row(list, "风景.png");

        // new folder; an empty name sends nothing
        list.getView().findViewById(R.id.uploadBtn).performClick();
        // uploadBtn opens a chooser dialog. addDic in it opens the name input dialog, which is
        // captured next.
        dialog().findViewById(R.id.addDic).performClick();
        Dialog input = dialog();
        // An empty name is checked after a 300 ms pause: the input dialog stays open.
        typeAndSubmit(input, "");
        settle(300);
        assertTrue(input.isShowing());
        typeAndSubmit(input, "旅行");
        row(list, "旅行");
        // A valid name closes the dialog, and the new folder appears in the list.
        assertFalse(input.isShowing());
        // Checks the server under user 2, private type "1", folder 202, the 相册 folder opened
        // above.
        assertEquals(asList("旅行", "风景.png"), serverList("2", "1", 202));

        // star and unstar
        View star = row(list, "风景.png").findViewById(R.id.starImg);
        // Each tap toggles the star. Waiting for no dialog to be showing marks the request's end
        // before the server is read.
        tap(star);
        waitUntil(() -> !dialogShowing());
        assertEquals(asList("旅行", "风景.png*"), serverList("2", "1", 202));
        tap(star);
        waitUntil(() -> !dialogShowing());
        assertEquals(asList("旅行", "风景.png"), serverList("2", "1", 202));

        // rename a file: the extension is kept, an unchanged name sends nothing
        menu(list, "风景.png", R.id.rename);
        input = dialog();
        // The box offers the name without its extension: 风景 for 风景.png.
        assertEquals("风景", ((EditText) input.findViewById(R.id.editText)).getText().toString());
        // Submitting the unchanged base name keeps the dialog up, so nothing was sent.
        typeAndSubmit(input, "风景");
        settle(300);
        assertTrue(input.isShowing());
        // 山水 comes back as 山水.png, with the extension kept.
        typeAndSubmit(input, "山水");
        row(list, "山水.png");
        assertEquals(asList("旅行", "山水.png"), serverList("2", "1", 202));

        // rename and delete a folder
        menu(list, "旅行", R.id.rename);
        // A folder has no extension, so the new name is used whole.
        typeAndSubmit(dialog(), "游记");
        row(list, "游记");
        menu(list, "游记", R.id.delete);
        // The delete option asks for confirmation, and submit in that dialog sends the delete.
        dialog().findViewById(R.id.submit).performClick();
        // Waits until only the file is left after the folder's delete.
        assertNames(list.getView(), "山水.png");
        assertEquals(asList("山水.png"), serverList("2", "1", 202));
    }

    static boolean dialogShowing() {
        Dialog d = dialog();
        return d != null && d.isShowing();
    }

    @Test
    public void moveCopyAndDeleteFiles() throws Exception {
        useServer("app.example/");
        MainActivity main = main("lisi");
        row(tab(main, "1"), "相册").performClick();
        MainFragment list = tab(next(main, DocFileListActivity.class), "1");

        // copy opens a folder tree dialog to choose the target.
        menu(list, "风景.png", R.id.copy);
        Dialog tree = dialog();
        // The tree fills in asynchronously, so the wait is for the 相册 node to appear.
        waitUntil(() -> find(tree.getWindow().getDecorView(), "相册") != null);
        tap(tree.findViewById(R.id.submit));
        // Submitting with no folder picked keeps the dialog open and gives the 请选择一个目录 toast.
        assertEquals("请选择一个目录", lastToast());
        find(tree.getWindow().getDecorView(), "相册").performClick();
        tap(tree.findViewById(R.id.submit));
        // Copying into the same folder names the copy 风景(1).png, and it is listed before the
        // original.
        assertNames(list.getView(), "风景(1).png", "风景.png");

        menu(list, "风景.png", R.id.move);
        Dialog tree2 = dialog();
        waitUntil(() -> find(tree2.getWindow().getDecorView(), "我的文档") != null);
        // 我的文档 is the top of the private tree. Moving there removes the file from this list.
        find(tree2.getWindow().getDecorView(), "我的文档").performClick();
        tap(tree2.findViewById(R.id.submit));
        assertNames(list.getView(), "风景(1).png");
        // The top level, docId 0, now holds the folder and the moved file.
        assertEquals(asList("相册", "风景.png"), serverList("2", "1", 0));

        menu(list, "风景(1).png", R.id.delete);
        dialog().findViewById(R.id.submit).performClick();
        // No expected names, so this waits for the list to be empty.
        assertNames(list.getView());
        assertEquals(asList(), serverList("2", "1", 202));
    }

    @Test
    public void renameANameWithoutADotAndFailedEditsSaySo() throws Exception {
        // Puts a file named without any dot into folder 101, 项目资料. The next line adds a folder
        // there, both behind the app's back, before login.
        serverUpload(101, "README", new byte[10]);
        api("addDoc", "uid", "2", "name", "周报", "pid", "101", "type", "0");
        MainActivity main = main("lisi");
        row(tab(main, "0"), "项目资料").performClick();
        MainFragment list = tab(next(main, DocFileListActivity.class), "0");

        // a name without a dot is offered and sent whole
        menu(list, "README", R.id.rename);
        Dialog input = dialog();
        // With no dot in the name, the whole name is offered.
        assertEquals("README", ((EditText) input.findViewById(R.id.editText)).getText().toString());
        typeAndSubmit(input, "NOTES");
        row(list, "NOTES");
        assertTrue(serverList("2", "0", 101).contains("NOTES"));

        // with the server refusing, each request closes its waiting dialog and says so
        menu(list, "NOTES", R.id.copy);
        Dialog tree = dialog();
        waitUntil(() -> find(tree.getWindow().getDecorView(), "项目资料") != null);
        find(tree.getWindow().getDecorView(), "项目资料").performClick();
        // Refusal starts only after the tree has loaded and a target is picked, so the failure
        // hits the copy request itself.
        refuseRequests();
        tap(tree.findViewById(R.id.submit));
        assertRefusalShown();
        // The tree stays open after the failed copy, so it is dismissed before the next menu is
        // opened.
        tree.dismiss();
        menu(list, "NOTES", R.id.delete);
        dialog().findViewById(R.id.submit).performClick();
        assertRefusalShown();
        menu(list, "周报", R.id.delete);
        dialog().findViewById(R.id.submit).performClick();
        assertRefusalShown();
        // Opening a file also goes through the server, and it fails the same way.
        row(list, "logo.png").performClick();
        assertRefusalShown();
        // Both failed deletes leave their rows in the list.
        assertTrue(names(list.getView()).containsAll(asList("周报", "NOTES")));
    }

    static void assertRefusalShown() {
        // Waits for the error to be reported. Then the shared waiting dialog must be closed, so
        // none is left over the screen.
        awaitNetworkError();
        assertFalse(WaitingDialogManager.isShowing());
    }

    @Test
    public void searchByTextOrHistory() throws Exception {
        MainActivity main = main("zhangsan");
        row(tab(main, "0"), "项目资料");
        // The search field on the list opens SearchFileActivity.
        tab(main, "0").getView().findViewById(R.id.search).performClick();
        SearchFileActivity search = next(main, SearchFileActivity.class);
        View history = search.findViewById(R.id.mRecyclerView);
        // The history list shows the account's earlier search records from the server.
        waitUntil(() -> find(history, "计划") != null && find(history, "合同") != null);

        EditText box = search.findViewById(R.id.searchEt);
        // Enter on an empty box runs no search: the results list stays gone, and the server's
        // records stay as they were.
        enter(box);
        settle(300);
        assertEquals(View.GONE, search.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(asList("计划", "合同"), api("getSearchRecord", "uid", "1").getJSONArray("data"));

        box.setText("logo");
        enter(box);
        View results = search.findViewById(R.id.recyclerView);
        // A text search shows the matching file.
        assertNames(search.getWindow().getDecorView(), "logo.png");

        find(history, "合同").performClick();
        assertEquals("合同", box.getText().toString());
        // Tapping a history entry copies its text into the box and searches with it. Here that
        // finds the folder and the file inside it.
        assertNames(search.getWindow().getDecorView(), "合同", "合同草案.pdf");
        assertEquals(View.VISIBLE, results.getVisibility());
        // The records went from 计划, 合同 to 合同, logo, 计划. The new term goes first, and a repeated
        // term moves to the front instead of being added twice.
        assertEquals(asList("合同", "logo", "计划"), api("getSearchRecord", "uid", "1").getJSONArray("data"));

        // a pull searches again and always ends; an error answer clears the earlier results
        View refresh = search.findViewById(R.id.mRefreshLayout);
        // A box holding only a space counts as empty. The pull still ends with 刷新完成, shows the
        // 请输入搜索内容 toast and clears the earlier results.
        box.setText(" ");
        pull(refresh);
        waitUntil(() -> find(refresh, "刷新完成") != null);
        assertEquals("请输入搜索内容", lastToast());
        assertNames(search.getWindow().getDecorView());
        server.stop();
        box.setText("合同");
        pull(refresh);
        waitUntil(() -> find(refresh, "刷新完成") != null);
        // With the server stopped, the pull still ends and reports the network error.
        assertEquals("网络请求异常", lastToast());
        box.setText("");
        pull(refresh);
        // An empty box ends the pull at once, so 刷新完成 is checked without a wait.
        assertNotNull(find(refresh, "刷新完成"));
    }

    // ------------------------------------------------------------------ upload

    /** Taps the upload button's add-file option. */
    static void addFile(MainFragment list) {
        // The button is shown only where the user may upload, so this waits for it as well as for
        // the view.
        waitUntil(() -> list.getView() != null && list.getView().findViewById(R.id.uploadBtn).isShown());
        list.getView().findViewById(R.id.uploadBtn).performClick();
        dialog().findViewById(R.id.addFile).performClick();
    }

    /** Picks the row of a picker's list whose label ends with the name, as a tap does. */
    static void pick(Activity picker, String name) {
        // Uses the first ListView found in the picker's window.
        ListView list = (ListView) findList(picker.getWindow().getDecorView());
        // Matches on each adapter item's toString ending with the name, and clicks every row that
        // matches. performItemClick with a null view passes the position and id i straight to the
        // click listener. If no row matches, nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().endsWith(name)) list.performItemClick(null, i, i);
    }

    static View findList(View v) {
        // Depth-first, returning the first ListView in child order.
        if (v instanceof ListView) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Hands each screen's result back to the one that asked for it, as the system does. */
    static void returnResults(Activity main, Activity dic, Activity picker) {
        // The order matters. The picker's result goes to the folder chooser first, which must then
        // be finishing with its own result, and only that result is handed to main. Each request
        // intent lets the shadow match the result to the startActivityForResult call that asked
        // for it.
        shadowOf(dic).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(dic.isFinishing());
        shadowOf(main).receiveResult(dic.getIntent(), shadowOf(dic).getResultCode(), shadowOf(dic).getResultIntent());
    }

    /** Uploads a file of the external storage to the list's folder: the file list's "all" picker, then back. */
    static void uploadThroughThePicker(MainActivity main, MainFragment list, String name) {
        addFile(list);
        Activity dic = next(main, FileDicActivity.class);
        // all opens the general file picker. The photo option used in largeUploadOffWifiAsksFirst
        // opens the media picker instead.
        dic.findViewById(R.id.all).performClick();
        Activity picker = next(dic, SelectFileActivity.class);
        pick(picker, name);
        returnResults(main, dic, picker);
    }

    @Test
    public void uploadAsksForABoundPhoneFirstThenTheBindRefreshesTheList() throws Exception {
        useServer("app.example/");
        MainActivity main = main("wangwu");
        MainFragment mine = tab(main, "1");
        addFile(mine);
        // This account has no bound phone, so adding a file opens the binding screen instead of a
        // picker.
        BindPhoneNoActivity bind = next(main, BindPhoneNoActivity.class);
        api("addDoc", "uid", "3", "type", "1", "name", "合同");        // not yet in the loaded list
        type(bind, R.id.userName, "13900000003");
        tap(bind, R.id.sendMsg);
        waitUntil(() -> server.lastSms("13900000003") != null);
        // The lazy prefix makes the group capture the first run of six digits in the last
        // message's text, and that run is typed as the code.
        type(bind, R.id.code, server.lastSms("13900000003").replaceAll(".*?(\\d{6}).*", "$1"));
        tap(bind, R.id.submit);
        // After binding, the list reloads from the server, so the folder added during binding
        // appears.
        waitUntil(() -> names(mine.getView()).contains("合同"));
    }

    @Test
    public void uploadAFileThroughTheFilePickerWithProgress() throws Exception {
        File report = new File(Environment.getExternalStorageDirectory(), "report.txt");
        // A 5,000,000-byte file of zeros, written to the shadow's external storage.
        Files.write(report.toPath(), new byte[5_000_000]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MainActivity main = main("lisi");
        MainFragment company = tab(main, "0");
        uploadThroughThePicker(main, company, "report.txt");

        // steps the main looper one message at a time, reading the upload row after each
        RecyclerView rv = ((SuperRecyclerView) company.getView().findViewById(R.id.recyclerView)).getRecyclerView();
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        // Loops until a reading shows 1 to 99 percent or 15 s pass. The pattern takes one or two
        // digits that do not start with 0, so neither 0% nor 100% ends the loop.
        while (!seen.stream().anyMatch(t -> t.matches(".* [1-9][0-9]?%")) && System.currentTimeMillis() < end) {
            // When the looper is idle, it sleeps briefly so the upload can post. Otherwise it runs
            // exactly one main-looper task, so each progress update is read before the next one
            // lands.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            // Measures and lays out by hand at the current size, so the rows are rebound to the
            // newest adapter state before they are read.
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
            rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView name = rv.getChildAt(i).findViewById(R.id.name);
                // The uploading row's name is the file name, two spaces, then a status. That tells
                // it apart from the finished row, named just report.txt.
                if (name != null && name.getText().toString().startsWith("report.txt  "))
                    seen.add(name.getText() + " " + ((ProgressBar) rv.getChildAt(i).findViewById(R.id.progressBar)).getProgress() + "%");
            }
        }
        // The first reading is 0%, and the last, the first non-zero one seen, is 1%. Since each
        // task was stepped singly, no percent was skipped on the way up.
        assertEquals("report.txt  上传中... 0%", seen.get(0));
        assertEquals("report.txt  上传中... 1%", seen.get(seen.size() - 1));
        row(company, "report.txt");
        assertTrue(serverList("2", "0", 0).contains("report.txt"));
    }

    @Test
    public void aFilterKeepsTheUploadingRowAndARefusedUploadTakesItAway() throws Exception {
        File report = new File(Environment.getExternalStorageDirectory(), "report.txt");
        Files.write(report.toPath(), new byte[1000]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MainActivity main = main("lisi");
        MainFragment company = tab(main, "0");
        row(company, "演示.mp4");
        String[] before = names(company.getView()).toArray(new String[0]);
        CountDownLatch held = new CountDownLatch(1);                      // the upload waits behind this
        // Being submitted first, the blocker sits ahead of the upload on requests until countDown.
        requests.execute(() -> { try { held.await(); } catch (InterruptedException e) { throw new RuntimeException(e); } });
        uploadThroughThePicker(main, company, "report.txt");
        // The uploading row's name carries the 上传中... status until the upload ends.
        waitUntil(() -> names(company.getView()).contains("report.txt  上传中..."));

        View panel = filterPanel(company.getView());
        panel.findViewById(R.id.video).performClick();
        panel.findViewById(R.id.sure).performClick();
        // The video filter still keeps the uploading row, ahead of the mp4.
        assertNames(company.getView(), "report.txt  上传中...", "演示.mp4");

        api("deleteUser", "uid", "2");                                  // the server refuses the upload
        held.countDown();
        waitUntil(() -> "用户不存在或未登录".equals(lastToast()));
        // Once refused, the uploading row is removed from the filtered list.
        assertNames(company.getView(), "演示.mp4");
        filterPanel(company.getView()).findViewById(R.id.reset).performClick();
        // before was read before the upload, so the reset list must match it exactly.
        assertNames(company.getView(), before);                          // nor does it come back unfiltered
    }

    @Test
    public void largeUploadOffWifiAsksFirst() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        // 11 × 1024 × 1024 = 11,534,336 bytes.
        Files.write(new File(movies, "aerial.mp4").toPath(), new byte[11 * 1024 * 1024]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected TYPE_MOBILE one, so the app sees no Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = main("lisi");
        MainFragment company = tab(main, "0");
        addFile(company);
        Activity dic = next(main, FileDicActivity.class);
        // photo opens the media picker rather than the file picker.
        dic.findViewById(R.id.photo).performClick();
        Activity picker = next(dic, PickerActivity.class);
        pick(picker, "aerial.mp4");
        // 确定(1) is the picker's confirm label once one item is chosen.
        find(picker.getWindow().getDecorView(), "确定(1)").performClick();
        returnResults(main, dic, picker);

        waitUntil(() -> dialog() instanceof MobileNetworkHintDialog);
        settle(300);
        // While the hint dialog waits, nothing has been uploaded.
        assertFalse(serverList("2", "0", 0).contains("aerial.mp4"));
        // Confirming the hint lets the upload go ahead.
        dialog().findViewById(R.id.submit).performClick();
        row(company, "aerial.mp4");
        assertTrue(serverList("2", "0", 0).contains("aerial.mp4"));
    }

    // ------------------------------------------------------------------ download and view

    /** Uploads a file straight to the server's company root as lisi (setting up its state). */
    void serverUpload(int docId, String name, byte[] data) throws Exception {
        // uid=2 in the query acts as lisi, type=0 is the company side, and docId names the folder.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/uploadFile?uid=2&type=0&docId=" + docId).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            // A hand-built multipart body with the fixed boundary XyZ: one part named file,
            // carrying the file name and then the raw bytes, and closed by --XyZ--.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // A code of 0 in the reply is taken as success.
        assertEquals(0, JSONObject.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getIntValue("code"));
    }

    static int progress(Fragment list, String name) {
        // Reads the download progress from the row's ProgressCircle.
        return ((ProgressCircle) row(list, name).findViewById(R.id.progressCircle)).getProgress();
    }

    @Test
    public void downloadWithProgressPauseAndResume() throws Exception {
        byte[] data = new byte[3_000_000];
        // Random seeded with 8 fills the 3,000,000 bytes with the same data on every run. The
        // final byte comparison then catches any gap or reordering from the resume.
        new Random(8).nextBytes(data);
        serverUpload(0, "big.txt", data);
        MainActivity main = main("lisi");
        MainFragment company = tab(main, "0");
        row(company, "big.txt").performClick();
        waitUntil(() -> progress(company, "big.txt") > 0);

        // A second tap on the downloading row pauses it and shows pauseMsg.
        row(company, "big.txt").performClick();
        assertEquals(View.VISIBLE, row(company, "big.txt").findViewById(R.id.pauseMsg).getVisibility());
        settle(300);
        // After 300 ms for the pause to take hold, the progress must not move over another 500 ms,
        // and it must be below 100.
        int paused = progress(company, "big.txt");
        settle(500);
        assertEquals(paused, progress(company, "big.txt"));
        assertTrue(paused < 100);

        // A third tap resumes and hides pauseMsg. At the end the app opens FileViewActivity with
        // the local folder in filePath and the name in fileName.
        row(company, "big.txt").performClick();
        assertEquals(View.GONE, row(company, "big.txt").findViewById(R.id.pauseMsg).getVisibility());
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), open.getComponent().getClassName());
        File local = new File(open.getStringExtra("filePath"), open.getStringExtra("fileName"));
        assertTrue(Arrays.equals(data, Files.readAllBytes(local.toPath())));
    }

    @Test
    public void openAPasswordProtectedDocumentWithItsWatermark() throws Exception {
        MainActivity main = main("lisi");
        row(tab(main, "0"), "项目资料").performClick();
        DocFileListActivity project = next(main, DocFileListActivity.class);
        row(tab(project, "0"), "合同").performClick();
        DocFileListActivity contracts = next(project, DocFileListActivity.class);
        row(tab(contracts, "0"), "合同草案.pdf").performClick();

        // Opening this pdf asks for a password and shows a toast first.
        waitUntil(() -> dialog() instanceof InputPasswordDialog);
        assertEquals("该文件已设置密码，请输入密码", lastToast());
        Dialog password = dialog();
        tap(password.findViewById(R.id.submit));
        // Submitting an empty password gives the 请输入密码 toast.
        assertEquals("请输入密码", lastToast());
        settle(550);
        typeAndSubmit(password, "8888");

        FileViewActivity view = next(contracts, FileViewActivity.class);
        // The viewer receives the file's server id, 1003.
        assertEquals("1003", view.getIntent().getStringExtra("fileId"));
        RotateTextView watermark = view.findViewById(R.id.watermark);
        // Waits for the watermark text to be set on the viewer.
        waitUntil(() -> watermark.getText().toString().startsWith("海鸥科技 内部资料"));
        View reader = ((ViewGroup) view.findViewById(R.id.fl)).getChildAt(0);
        // The first child of fl is the TbsReaderView that renders the document.
        assertTrue(reader instanceof TbsReaderView);
        File pdf = new File(view.getIntent().getStringExtra("filePath"), view.getIntent().getStringExtra("fileName"));
        // ISO_8859_1 maps each byte to one char, so the check reads the first four raw bytes as
        // the %PDF signature. This shows the local copy is plain PDF data.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void aDocumentThatCannotBeDecryptedHereIsKeptWhenItsViewerCloses() throws Exception {
        login("lisi", "123456");
        // Logs in without the main screen and waits only for the user info.
        waitUntil(() -> SysApplication.getUserInfo() != null);
        File doc = new File(tmp.newFolder("docs"), "机密.txt");
        // The content starts with the ITSPROTECT marker, which, per the test's name, makes it a
        // document that cannot be decrypted here.
        Files.write(doc.toPath(), "ITSPROTECT 正文".getBytes(StandardCharsets.UTF_8));
        // Runs the viewer through setup, pause, stop and destroy in one chain. The file must still
        // exist afterwards.
        Robolectric.buildActivity(FileViewActivity.class, new Intent().putExtra("filePath", doc.getParent())
                .putExtra("fileName", doc.getName()).putExtra("fileId", "1001")).setup().pause().stop().destroy();
        assertTrue(doc.exists());
    }

    @Test
    public void viewTheFolderImages() throws Exception {
        // Puts a second copy of image 1002 into folder 101, so the folder holds two images,
        // logo(1).png and logo.png.
        api("moveOrCopyFile", "uid", "2", "fileId", "1002", "id", "101", "busiType", "1", "docId", "101");
        MainActivity main = main("lisi");
        row(tab(main, "0"), "项目资料").performClick();
        MainFragment list = tab(next(main, DocFileListActivity.class), "0");
        row(list, "logo(1).png");
        row(list, "logo.png").performClick();

        ImagePagerActivity pager = next(list.getActivity(), ImagePagerActivity.class);
        // The pager gets one URL per image in the folder. The tapped logo.png is second, at index
        // 1, and it is the page shown, counted 2/2.
        List<String> urls = pager.getIntent().getStringArrayListExtra("picture");
        assertEquals(2, urls.size());
        assertEquals(server.baseUrl() + "download/1002", urls.get(1));
        assertEquals("2/2", ((TextView) pager.findViewById(R.id.count)).getText().toString());
        ViewPager pages = pager.findViewById(R.id.pager);
        assertEquals(1, pages.getCurrentItem());
        // The cache file name is md5_8 of the URL plus .png. Its length rising above zero shows
        // the shown image was downloaded and cached.
        File cached = new File(CacheDirUtil.getImageCacheDir("image"), Md5Util.getInstance().md5_8(urls.get(1)) + ".png");
        waitUntil(() -> cached.length() > 0);
    }

    @Test
    public void playAVideoAndDeleteItsLocalCopy() {
        MainActivity main = main("zhangsan");
        MainFragment company = tab(main, "0");
        // a download that cannot reach the server stops, so the next tap starts it again
        View movie = row(company, "演示.mp4");
        refuseRequests();
        movie.performClick();
        // Status 2 is what the stopped task reports here.
        waitUntil(() -> DownloadManager.getTaskStatus("1004") == 2);
        // Restores normal requests before the second tap starts the download again.
        useServer("");
        row(company, "演示.mp4").performClick();
        File local = new File(CacheDirUtil.getCacheDir("file"), "演示.mp4");
        // Waits until the int pref keyed by file id 1004 reads 4096.
        waitUntil(() -> SysApplication.getIntPref("file:1004:0") == 4096);
        settle(300);
        // Once the file is local, a tap plays it instead of downloading.
        row(company, "演示.mp4").performClick();

        VideoActivity video = next(main, VideoActivity.class);
        // The player gets the local path, not a server URL.
        assertEquals(local.getAbsolutePath(), video.getIntent().getStringExtra("url"));
        assertEquals("演示.mp4", ((TextView) video.findViewById(R.id.mTvTitle)).getText().toString());

        menu(company, "演示.mp4", R.id.deleteCache);
        // deleteCache removes the local copy and resets the pref to 0, so a later tap would
        // download again.
        assertFalse(local.exists());
        assertEquals(0, SysApplication.getIntPref("file:1004:0"));
    }
}
