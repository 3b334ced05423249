/*
 * Runs a full sign-up from the login screen: requesting an SMS code and its 30-second countdown, a
 * wrong code refused on the device, a code refused by the server for another phone, successful
 * registration, and a first login as the new courier. The test finally runs the countdown to its
 * end to check that the code button comes back. The code typed in is read from the screen through
 * `smsCode`, after the main looper has handled the reply to the code request.
 */
package com.telrodor.waimai.staff;

import android.widget.TextView;

import com.telrodor.waimai.staff.activity.LoginActivity;
import com.telrodor.waimai.staff.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.telrodor.waimai.staff.LoginTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends ServerBase {

    @Test
    public void applyWithTheSmsCodeThenLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        RegisterActivity apply = next(login, RegisterActivity.class);
        type(apply, R.id.register_name, "赵六");
        type(apply, R.id.register_phone, "13900000009");
        TextView codeButton = apply.findViewById(R.id.tv_register_code);
        // Keeps the idle label, so the test can check it is restored after the countdown.
        String label = codeButton.getText().toString();
        codeButton.performClick();
        // The request is in flight right after the click, before the looper has run.
        assertTrue(sending(apply));
        // Running the main looper delivers the reply and starts the countdown; the button then
        // shows "30秒" and is disabled.
        shadowOf(apply.getMainLooper()).idle();
        assertEquals("30秒", codeButton.getText().toString());
        assertFalse(codeButton.isEnabled());
        // the code the server texts the phone is what the screen keeps from the magic/sendsms reply
        String code = smsCode(apply);

        type(apply, R.id.et_identifying_code, "000000");   // codes are 6 digits from 100000
        type(apply, R.id.et_user_password, "abc123");
        apply.findViewById(R.id.button).performClick();
        // A wrong code is refused on the device, using the resource string, and no request is
        // sent.
        assertEquals(apply.getString(R.string.验证码不正确), ShadowToast.getTextOfLatestToast());
        assertFalse(sending(apply));

        type(apply, R.id.et_identifying_code, code);
        type(apply, R.id.register_phone, "13800000002");   // the code was for another phone: refused, the form stays usable
        apply.findViewById(R.id.button).performClick();
        // This refusal comes from the server as a dialog, unlike the local toast above.
        waitUntil(() -> "验证码不正确".equals(latestDialogText()));
        assertFalse(spinning());
        type(apply, R.id.register_phone, "13900000009");
        apply.findViewById(R.id.button).performClick();
        // Success is shown with the resource's "注册成功" toast, and the screen then opens the login
        // screen.
        waitUntil(() -> apply.getString(R.string.注册成功).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(spinning());
        LoginActivity again = next(apply, LoginActivity.class);
        logIn(again, "13900000009", "abc123");
        waitUntil(again::isFinishing);
        assertEquals("4", session().getString("staff_id", null));   // the seed has couriers 1-3
        assertEquals("赵六", session().getString("name", null));

        // Advancing 30 seconds of looper time runs the countdown to zero, which restores the label
        // and enables the button again.
        shadowOf(apply.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(label, codeButton.getText().toString());
        assertTrue(codeButton.isEnabled());
    }
}
