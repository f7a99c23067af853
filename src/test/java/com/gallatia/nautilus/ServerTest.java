package com.gallatia.nautilus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.gallatia.nautilus.activity.LoginActivity;
import com.gallatia.nautilus.util.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.Server;

/**
 * Runs each test against a fresh replacement server (stubs/server) on a loopback port, which the
 * app reaches through its own server-address setting, the baseurl preference.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Server server;
    protected ExecutorService requests;

    @Before
    public void startServer() throws Exception {
        server = Server.start(0, tmp.newFolder("server"));
        SysApplication.userInfo = null;
        // The HTTP library hands one HttpContext to all of a client's requests, so two running at
        // once can take each other's connection ("Connection has been shut down"): the app's
        // requests run one at a time here.
        requests = Executors.newSingleThreadExecutor();
        ApiClient.getClient().setThreadPool(requests);
        useServer("");
    }

    @After
    public void stopServer() throws Exception {
        // The answers to this test's requests reach its own screens, not the next test's.
        for (int i = 0; i < 5; i++) {
            requests.submit(() -> { }).get(30, TimeUnit.SECONDS);
            if (shadowOf(Looper.getMainLooper()).isIdle()) break;
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    /** Points the app's server setting at the replacement server, under the given path prefix. */
    protected void useServer(String prefix) {
        SysApplication.putStringPref("baseurl", server.baseUrl() + prefix);
        ApiClient.loadBaseUrl();
    }

    /** Points the app's server setting at a loopback port where nothing listens, so every request is refused. */
    protected static void refuseRequests() {
        SysApplication.putStringPref("baseurl", "http://127.0.0.1:1/");
        ApiClient.loadBaseUrl();
    }

    /** Waits for a failed request's toast, then lets pass the 2 s in which the app drops the same toast again. */
    protected static void awaitNetworkError() {
        waitUntil(() -> "网络请求异常".equals(lastToast()));
        ShadowToast.reset();
        settle(2100);
    }

    /**
     * Runs the main looper until the condition holds, while the HTTP threads answer: up to 750
     * steps of 20 ms, in which the looper's clock moves on too, counted rather than read off the
     * wall clock, which can jump.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int step = 0; step < 750; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            sleep(20);
        }
        throw new AssertionError("timed out; last toast: " + lastToast());
    }

    protected static void settle(long millis) {
        for (long step = 0; step < (millis + 19) / 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        return c.setup().get();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }

    /** Clicks after 550 ms: the app's buttons ignore taps within 500 ms of the last one. */
    protected static void tap(View v) {
        settle(550);
        v.performClick();
    }

    protected static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /** Logs in through the login screen as the app does, and waits for the stored user. */
    protected LoginActivity login(String account, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.userName, account);
        type(login, R.id.password, password);
        tap(login, R.id.submit);
        return login;
    }
}
