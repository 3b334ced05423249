/*
 * Tests the forgotten-password screen reached from login. One case resets the password with the
 * SMS code, then checks that the old password is refused and the new one logs in and saves
 * staff_id. The other checks that a wrong code or a mismatched repeat is refused by a toast and
 * that the form is not left sending.
 */
package com.telrodor.waimai.staff;

import com.telrodor.waimai.staff.activity.ForgetActivity;
import com.telrodor.waimai.staff.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.telrodor.waimai.staff.LoginTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ForgetTest extends ServerBase {

    private ForgetActivity forget;

    private ForgetActivity open() {
        // setup takes the login screen through create, start and resume, so its buttons respond to
        // clicks.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget).performClick();
        // Kept in the field so confirm and requestCode work on the same screen.
        return forget = next(login, ForgetActivity.class);
    }

    /** Types the form and taps the confirm button; returns the toast it shows. */
    private String confirm(String code, String passwd, String again) {
        type(forget, R.id.et_forget_identity, code);
        type(forget, R.id.et_new_phone, passwd);
        type(forget, R.id.et_again_phone, again);
        forget.findViewById(R.id.bt_end).performClick();
        // Reads the latest toast, so a refusal message from a local check can be compared
        // directly.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Asks for a code and returns it as the magic/sendsms reply left it on the screen. */
    private String requestCode() throws Exception {
        forget.findViewById(R.id.et_forget_obtain_code).performClick();
        return smsCode(forget);
    }

    @Test
    public void resetWithTheSmsCodeThenLogInWithTheNewPassword() throws Exception {
        open();
        type(forget, R.id.et_forget_user_phone, "13800000002");
        String code = requestCode();
        confirm(code, "888888", "888888");
        // The screen finishes once the reset succeeds; only then is the success toast checked.
        waitUntil(forget::isFinishing);
        assertEquals("找回密码成功", ShadowToast.getTextOfLatestToast());
        LoginActivity login = next(forget, LoginActivity.class);
        // A password other than the new one is refused, shown as a dialog.
        logIn(login, "13800000002", "654321");
        waitUntil(() -> "账号或密码错误".equals(latestDialogText()));
        logIn(login, "13800000002", "888888");
        waitUntil(login::isFinishing);
        // A successful login saves the staff's id in the session preferences.
        assertEquals("2", session().getString("staff_id", null));
    }

    @Test
    public void wrongCodeOrMismatchedPasswordsAreRefusedBeforeSending() throws Exception {
        open();
        type(forget, R.id.et_forget_user_phone, "13800000002");
        String wrongCode = forget.getString(R.string.验证码不正确);
        // Refused even before any code has been requested.
        assertEquals(wrongCode, confirm("123456", "888888", "888888"));   // no code asked for yet
        String code = requestCode();
        assertEquals(wrongCode, confirm("000000", "888888", "888888"));
        assertEquals(forget.getString(R.string.两次输入密码不一致), confirm(code, "888888", "888889"));
        // None of the refused attempts leaves the form in the sending state.
        assertFalse(sending(forget));
    }
}
