/*
 * Tests LoginActivity against the server. A correct password stores a newly issued token and staff
 * id, connects the IM and opens MainActivity. Bad input is refused with a toast before any request
 * is sent, and a wrong password keeps the screen open with the server's message. A stored login is
 * enough for an order detail opened right after the application restarts. logIn is also used by
 * ImTest.
 */
package com.telrodor.waimai.staff;

import android.content.Intent;
import android.widget.TextView;

import com.telrodor.waimai.staff.activity.LoginActivity;
import com.telrodor.waimai.staff.activity.OrderDetailsActivity;
import com.telrodor.waimai.staff.model.User;
import com.telrodor.waimai.staff.widget.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.rong.imkit.RongIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends ServerBase {

    /**
     * Fills both fields and taps the button without waiting, so callers decide what to wait for.
     */
    static void logIn(LoginActivity login, String phone, String passwd) {
        type(login, R.id.phoneedt, phone);
        type(login, R.id.passwordEdt, passwd);
        login.findViewById(R.id.button).performClick();
    }

    @Test
    public void rightPasswordStoresSessionConnectsImAndOpensMain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "13800000001", "123456");
        waitUntil(login::isFinishing);
        String token = session().getString("token", "");
        assertNotEquals("", token);
        // The stored token must differ from the seeded one, which shows it came from this login's
        // reply.
        assertNotEquals("seed-token-1", token);   // a token the server has just issued
        assertEquals("1", session().getString("staff_id", null));
        assertEquals("1", User.staff_id);        // list rows compare with it before staff/info replies
        assertEquals("stub-rong-appkey", RongIM.getAppKey());
        assertEquals(session().getString("rytoken", null), RongIM.getConnectedUserId());

        MainActivity main = next(login, MainActivity.class);
        TextView inProgress = main.findViewById(R.id.order_pei_count);
        waitUntil(() -> "4".equals(inProgress.getText().toString()));   // courier 1 holds 4 orders in progress
        assertEquals(token, User.token);          // staff/info answers with the token it was sent
    }

    @Test
    public void badInputSendsNothingAndWrongPasswordShowsServerMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each case holds a phone, a password and the expected toast. Ten digits fail the length
        // check, and a password of two spaces must count as empty.
        String[][] cases = {
                {"", "123456", login.getString(R.string.手机号为空)},
                {"1380000000", "123456", login.getString(R.string.手机号长度)},
                {"13800000001", "  ", login.getString(R.string.密码为空)}};
        for (String[] c : cases) {
            logIn(login, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // sending must stay false after each refusal, which shows the local checks stop the
            // request before it starts.
            assertFalse(sending(login));
        }
        logIn(login, "13800000001", "000000");
        // 000000 passes every local check, so a request goes out and the refusal comes from the
        // server.
        assertTrue(sending(login));
        waitUntil(() -> "账号或密码错误".equals(latestDialogText()));
        assertFalse(login.isFinishing());
        assertEquals("", session().getString("token", ""));
    }

    @Test
    public void storedLoginIsWhatTheAppUsesBeforeTheFirstInfoReply() throws Exception {
        storeLogin("seed-token-2", "2");
        // Clearing User.staff_id and running onCreate again makes the app start with only the
        // stored login, as it would after a restart.
        User.staff_id = null;
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();   // the app starts anew
        // an order detail asks for no staff/info: its holder's button needs the stored id and token
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class)
                .putExtra("order_id", "1033");
        OrderDetailsActivity detail = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        TextView button = detail.findViewById(R.id.order_btn);
        // The button shows the finish-delivery text only once the order has loaded and its holder
        // has been matched against the login restored from storage.
        waitUntil(() -> detail.getString(R.string.完成配送).equals(button.getText().toString()));
    }
}
