package com.telrodor.waimai.staff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telrodor.waimai.staff.model.Api;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import server.StaffServer;

import static org.junit.Assert.assertEquals;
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
        Api.BASE_API_URL = server.url();
        User.staff_id = null;
        User.token = null;
        Global.token = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores a session as LoginActivity does after a successful staff/login. */
    protected static void storeLogin(String token, String staffId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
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
}
