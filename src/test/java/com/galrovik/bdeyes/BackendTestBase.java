package com.galrovik.bdeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Starts the backend stand-in and points the app's HTTP at it; helpers to seed it and wait for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reports.
        server = BackendServer.start(0);
        // HttpURLConnection sends plain http requests through this proxy, so the app's host name
        // never has to resolve. https is not covered.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        // The properties are cleared so later tests do not reach a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Posts a form to the server as the app does (path after index.php/) and returns the reply. */
    protected String post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // keyValues alternate key and value, so an odd count throws. Only values are URL-encoded;
        // keys are sent as they are.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return send(path, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"));
    }

    /** Posts a multipart form as the app's uploads do: the fields, then each file (f0.jpg, f1.jpg, ...) as "pic". */
    protected String postFiles(String path, String[] keyValues, byte[]... files) throws Exception {
        // The boundary must never appear in any field or file. Field values are written raw.
        String b = "testboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + keyValues[i] + "\"\r\n\r\n"
                    + keyValues[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        for (int i = 0; i < files.length; i++) {
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"f" + i
                    + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            body.write(files[i]);
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter is the boundary followed by "--".
        body.write(("--" + b + "--\r\n").getBytes("UTF-8"));
        return send(path, "multipart/form-data; boundary=" + b, body.toByteArray());
    }

    private static String send(String path, String contentType, byte[] body) throws Exception {
        // The host name is resolved only through the proxy set in startServer. The path always
        // gets a trailing "/".
        HttpURLConnection c = (HttpURLConnection) new URL("http://app.server.example/index.php/" + path + "/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        // Closing the output sends the body before the reply is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // getInputStream throws for HTTP error statuses, so a failed request fails the test.
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
        }
        // The reply is read in full and decoded as UTF-8.
        return reply.toString("UTF-8");
    }

    /** True once the image loader has fetched that picture from the server (its disk cache holds it). */
    protected static boolean fetched(String url) {
        // The disk cache returns null for a URL it does not hold.
        File f = ImageLoader.getInstance().getDiskCache().get(url);
        return f != null && f.exists();
    }

    /** Registers a user on the server; returns {uid, tokenid}. */
    protected String[] register(String name, String phone, String password) throws Exception {
        // The code is sent empty; the reply's data object supplies uid and tokenid.
        JSONObject data = JSON.parseObject(post("Applogin/login", "telphone", phone, "username", name,
                "password", password, "sjcode", "")).getJSONObject("data");
        return new String[]{data.getString("uid"), data.getString("tokenid")};
    }

    /** Registers a user and stores the login as the app does after logging in with that role. */
    protected String[] loginAs(String role, String name, String phone) throws Exception {
        // Every user gets the same password.
        String[] user = register(name, phone, "secret123");
        PreferenceUtils.setPrefString(app(), "role", role);
        PreferenceUtils.setPrefString(app(), "id", user[0]);
        PreferenceUtils.setPrefString(app(), "name", name);
        PreferenceUtils.setPrefString(app(), "tokenid", user[1]);
        return user;
    }

    /** Stores a login as the app keeps it, with the level MainActivity stores (jingli, ordkey). */
    protected static void storeLogin(String[] user, String jingli, String ordkey) {
        // The role is always "2". Unlike loginAs, no name is stored.
        PreferenceUtils.setPrefString(app(), "role", "2");
        PreferenceUtils.setPrefString(app(), "id", user[0]);
        PreferenceUtils.setPrefString(app(), "tokenid", user[1]);
        PreferenceUtils.setPrefString(app(), "jingli", jingli);
        PreferenceUtils.setPrefString(app(), "ordkey", ordkey);
    }

    /** Registers a user whom the manager invites one level below and who accepts; returns {uid, tokenid}. */
    protected String[] join(String[] manager, String name, String phone) throws Exception {
        String[] user = register(name, phone, "secret123");
        post("Apppower/addpower", "uid", manager[0], "tokenid", manager[1], "telphone", phone);
        String news = post("Appcenter/getnews", "uid", user[0], "tokenid", user[1]);
        // This accepts the first message in the user's news, so the invitation must be the only
        // message, or the one listed first.
        post("Apppower/recepower", "uid", user[0], "tokenid", user[1],
                "xxid", JSON.parseObject(news).getJSONArray("data").getJSONObject(0).getString("id"));
        return user;
    }

    /** Runs the main looper until the condition holds or 10 s pass. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock. Sleeping between looper runs lets the HTTP threads
        // deliver their replies.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The condition is checked before the deadline, so a condition met on the last pass
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared; earlier toasts are ignored.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of an AlertDialog (either kind). */
    protected static String message(Dialog dialog) {
        // Both AlertDialog kinds use android.R.id.message for the message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a dialog's positive or negative button (either AlertDialog) and runs what it posts. */
    protected static void press(Dialog dialog, boolean positive) {
        ((View) dialog.findViewById(positive ? android.R.id.button1 : android.R.id.button2)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** click after the pause xUtils wants between two @Event clicks (300 ms, on any screen). */
    protected static void clickLater(Activity activity, int id) throws InterruptedException {
        // 350 ms is longer than the 300 ms gap, regardless of which screen made the previous
        // click.
        Thread.sleep(350);
        click(activity, id);
    }

    /** A finger tap (down, up): unlike performClick it does nothing on a view that is not clickable. */
    protected static void tap(Activity activity, int id) {
        View view = (View) activity.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // The point (1,1) is in view coordinates, just inside the top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The touch is lifted after 50 ms, far below the long-press timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures and lays out the activity's window at the screen size, so list rows exist. */
    protected static void layout(Activity activity) {
        // Idling first runs pending posts, such as fragment commits, before the screen is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /** Waits until the XRecyclerView holds count rows (after its refresh header), lays the screen out, returns it. */
    protected static RecyclerView rows(Activity activity, int listId, final int count) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(listId);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The extra 1 is the refresh header row, so count covers only real rows.
                return list.getAdapter().getItemCount() == count + 1;
            }
        });
        layout(activity);
        return list;
    }

    /** The view of row index (adapter position index + 1). */
    protected static View row(RecyclerView list, int index) {
        // Rows that are not laid out have no holder, so this works only for rows on screen after
        // layout.
        return list.findViewHolderForAdapterPosition(index + 1).itemView;
    }

    protected static String rowText(RecyclerView list, int index, int id) {
        return ((TextView) row(list, index).findViewById(id)).getText().toString();
    }

    /** Pulls the list down from its top with touch events, then lets the refresh (1 s later) run. */
    protected static void pullToRefresh(RecyclerView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // This sends five moves, y = 60 to 260 in steps of 50, 250 px below the start. Each move's
        // time offset equals its y.
        for (int y = 60; y <= 260; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 260, 0));
        // 1100 ms covers the 1 s refresh delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    protected static void click(Activity activity, int id) {
        ((View) activity.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that `from` started last, checking it is of that type. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent. If nothing was started, next is null and the
        // next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
