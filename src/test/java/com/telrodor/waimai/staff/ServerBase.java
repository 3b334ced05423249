package com.telrodor.waimai.staff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrodor.waimai.staff.activity.SplashActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telrodor.waimai.staff.model.Api;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import cn.finalteam.okhttpfinal.HttpTaskHandler;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import server.StaffServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in on a free port for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerBase {
    protected StaffServer server;

    @Before
    public void startServer() throws Exception {
        server = StaffServer.start(0, null);
        // the application is created before @Before, so set what it reads from staff.api.url too
        System.setProperty("staff.api.url", server.url());
        pointAtServer();
        httpTasks().clear();   // calls of an earlier test whose replies were dropped with its looper
        User.staff_id = null;
        User.token = null;
        Global.token = null;
    }

    @After
    public void stopServer() throws Exception {
        waitUntil(() -> httpTasks().isEmpty());   // no reply of this test may reach the next one
        server.stop();
    }

    /** Points the app's API and attachment URLs at the server stand-in. */
    private void pointAtServer() {
        Api.BASE_API_URL = server.url();
        System.setProperty("staff.attachs.url", server.url().replace("api.php", "attachs/"));
    }

    /** The prefs where LoginActivity keeps the session. */
    protected static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    /** Stores a session as LoginActivity does after a successful staff/login. */
    protected static void storeLogin(String token, String staffId) {
        session().edit()
                .putString("token", token).putString("staff_id", staffId).putString("name", "张三")
                .putString("rytoken", "ry-" + token).putString("appkey", "stub-rong-appkey").commit();
        User.staff_id = staffId;
    }

    /** Runs the main looper, where HTTP replies are posted, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Opens the activity that `from` started last, after checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Restarts the server on a copy of the seed where `from` reads `to`. */
    protected void serveSeedWith(String from, String to) throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get(StaffServer.DEFAULT_SEED)), StandardCharsets.UTF_8);
        assertTrue(seed.contains(from));
        Path p = Files.createTempFile("seed", ".json");
        Files.write(p, seed.replace(from, to).getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = StaffServer.start(0, p.toString());
        pointAtServer();
    }

    /** Points the app at a port nothing listens on, as when the network is down; online() points it back. */
    protected static void offline() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            Api.BASE_API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/api.php";
        }
    }

    protected void online() {
        pointAtServer();
    }

    /** Posts API, TOKEN, data (left out when null) and any more name, value pairs to the server stand-in, as another client would; returns its reply. */
    protected JsonObject api(String token, String api, String data, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("API", api).add("TOKEN", token);
        if (data != null) form.add("data", data);
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        Request request = new Request.Builder().url(server.url()).post(form.build()).build();
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
    }

    /** Logs courier 3 (whose identity was refused) in through the API; returns the token issued. */
    protected String loginThird() throws Exception {
        return api("", "staff/login", "{\"mobile\":\"13800000003\",\"passwd\":\"111111\"}").getAsJsonObject("data").get("token").getAsString();
    }

    /** A field of the errand as the server holds it now (asked as courier 1). */
    protected String errand(String id, String key) throws Exception {
        return api("seed-token-1", "staff/paotui/detail", "{\"paotui_id\":\"" + id + "\"}")
                .getAsJsonObject("data").get(key).getAsString();
    }

    /** MainActivity opened with this login stored, as the app starts after a login. */
    protected static MainActivity openMain(String token, String staffId) {
        storeLogin(token, staffId);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The screen the splash opens once its 3 seconds have run, after checking its class. */
    protected static <T extends Activity> T afterSplash(Class<T> type) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(splash, type);
    }

    /** Shows the order page and taps one of its tab buttons; returns the view of that tab's fragment. */
    protected static View orderTab(MainActivity main, int button, Class<? extends Fragment> type) {
        main.findViewById(R.id.order_page).performClick();
        main.findViewById(button).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type);
    }

    /** The ListView of the pull-to-refresh list with this id in a tab's view. */
    protected static ListView listIn(View tab, int id) {
        return ((PullToRefreshListView) tab.findViewById(id)).getRefreshableView();
    }

    /** Makes the view of MainActivity's fragment of this type again, as when it leaves and rejoins a pager. */
    protected static void remakeView(MainActivity main, Class<? extends Fragment> type) {
        FragmentManager fm = main.getSupportFragmentManager();
        for (Fragment f : fm.getFragments()) if (type.isInstance(f)) fm.beginTransaction().detach(f).attach(f).commitNow();
    }

    /** HttpTaskHandler's requests whose replies have not been handled yet, by task key (read by reflection). */
    protected static Map<?, ?> httpTasks() throws Exception {
        Field tasks = HttpTaskHandler.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        return (Map<?, ?>) tasks.get(HttpTaskHandler.getInstance());
    }

    /** Pulls down (or up) as a user does, once the screen is quiet: no refresh showing, no reply pending. */
    protected static void pull(PullToRefreshBase<?> view, boolean down) throws Exception {
        waitUntil(() -> !view.isRefreshing() && httpTasks().isEmpty());
        assertTrue(down ? view.refreshFromStart() : view.refreshFromEnd());
    }

    /** True while a request of this screen is on its way (replies reach it only when the main looper runs). */
    protected static boolean sending(BaseActivity screen) throws Exception {
        return httpTasks().containsKey(screen.getHttpTaskKey());
    }

    /** The message of the alert dialog shown last, null while none or a loading spinner (ProgressDialog) is up. */
    protected static String latestDialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence m = d == null || d instanceof ProgressDialog ? null : shadowOf(d).getMessage();
        return m == null ? null : m.toString();
    }

    /** The code the screen kept from the magic/sendsms reply (its mCode), once that reply has come. */
    protected static String smsCode(Activity screen) throws Exception {
        waitUntil(() -> ReflectionHelpers.getField(screen, "mCode") != null);
        return ReflectionHelpers.getField(screen, "mCode");
    }

    /** True while a loading spinner (ProgressHUD's) is up over the screen. */
    protected static boolean spinning() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    /** True when the text is light, so it reads on a dialog's dark window. */
    protected static boolean light(TextView t) {
        return Color.red(t.getCurrentTextColor()) > 0x80;
    }

    /** Waits until the ImageView shows a bitmap the size of this image file (an attachment the stand-in served). */
    protected static void waitForImage(View image, String file) throws Exception {
        BufferedImage expected = ImageIO.read(new File(file));
        waitUntil(() -> {
            Drawable d = ((ImageView) image).getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == expected.getWidth()
                    && ((BitmapDrawable) d).getBitmap().getHeight() == expected.getHeight();
        });
    }

    /** The text of the TextView with this id under root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types text into the EditText with this id on the screen. */
    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The text of the TextView with this id on the screen. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The TextView with this id in the row view the list's adapter builds for a position. */
    protected static TextView cell(ListView list, int row, int id) {
        return (TextView) list.getAdapter().getView(row, null, list).findViewById(id);
    }

    /** The first TextView under root showing exactly this text. */
    protected static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
