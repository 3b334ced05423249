/*
 * Checks that the chat SDK class RongIM gets its app key, connected user and receive listener
 * after an interactive login and also when the app starts from a stored login. It also checks that
 * the main screen's chat icon changes its image when a message arrives and changes back when
 * tapped. freshIm clears RongIM's statics before each test, so one test's connection cannot
 * satisfy another test's assertions.
 */
package com.telrodor.waimai.staff;

import android.widget.ImageView;

import com.telrodor.waimai.staff.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;

import static com.telrodor.waimai.staff.LoginTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImTest extends ServerBase {

    /** The IM stand-in keeps its state in statics: start each test as a fresh process would. */
    @Before
    public void freshIm() throws Exception {
        // These names must match RongIM's declared fields. If one is renamed, getDeclaredField
        // throws and every test in the class fails in setup.
        for (String name : new String[]{"sInstance", "sAppKey", "sConnectedUserId", "sReceiveMessageListener"}) {
            Field f = RongIM.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Returns the resource id that the view's background drawable was created from, so the icons
     * are compared by resource rather than by pixels.
     */
    private static int background(ImageView view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void loginInitsAndConnectsTheIm() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "13800000001", "123456");
        waitUntil(login::isFinishing);
        assertEquals("stub-rong-appkey", RongIM.getAppKey());
        // The IM token stored at login begins with "rc-1-", and the next line requires the
        // connected user id to equal that token.
        assertTrue(session().getString("rytoken", "").startsWith("rc-1-"));
        assertEquals(session().getString("rytoken", ""), RongIM.getConnectedUserId());
        assertEquals("staff_1", RongIM.getInstance().getCurrentUserInfo().getUserId());
        assertNotNull(RongIM.getOnReceiveMessageListener());
    }

    @Test
    public void storedLoginStartConnectsAndChatIconFollowsMessages() throws Exception {
        storeLogin("seed-token-1", "1");
        // The stored login gets a uuid next to the token and id, and the current user info is
        // later expected to carry that same id.
        session().edit().putString("uuid", "staff_1").commit();
        MainActivity main = afterSplash(MainActivity.class);
        assertEquals("stub-rong-appkey", RongIM.getAppKey());
        assertEquals("ry-seed-token-1", RongIM.getConnectedUserId());
        assertEquals("staff_1", RongIM.getInstance().getCurrentUserInfo().getUserId());

        ImageView chat = (ImageView) main.findViewById(R.id.icon_chat);
        // The message is delivered through the listener that the app registered. Idling the main
        // looper afterwards runs any posted UI update before the background is read.
        RongIM.getOnReceiveMessageListener().onReceived(new Message(), 0);
        shadowOf(main.getMainLooper()).idle();
        assertEquals(R.mipmap.icon_havemsg, background(chat));
        // A click resets the icon and must ask for the conversation list exactly once.
        chat.performClick();
        assertEquals(R.mipmap.icon_chat, background(chat));
        assertEquals(1, RongIM.getInstance().getConversationListRequests());
    }
}
