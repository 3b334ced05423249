/*
 * Checks that logging out from the settings screen or from the person center clears every stored
 * session key, Global.token and AccountInfo's login flag, starts LoginActivity, and finishes both
 * that screen and MainActivity. fromHome does the shared setup and keeps main, so assertLoggedOut
 * can check that it finished.
 */
package com.telrodor.waimai.staff;

import com.telrodor.waimai.staff.activity.LoginActivity;
import com.telrodor.waimai.staff.activity.PersonCenterActivity;
import com.telrodor.waimai.staff.activity.SetUpActivity;
import com.telrodor.waimai.staff.model.AccountInfo;
import com.telrodor.waimai.staff.model.Global;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LogoutTest extends ServerBase {
    private MainActivity main;

    /** Opens the main screen with a stored login, then the screen that its home tab's `entry` opens. */
    private <T extends BaseActivity> T fromHome(int entry, Class<T> type) throws Exception {
        main = openMain("seed-token-1", "1");
        // Without this wait Global.token could still be null from the start, and the assertNull
        // after logout would pass without logout having cleared anything.
        waitUntil(() -> Global.token != null);   // the home tab's staff/info has answered
        main.findViewById(entry).performClick();
        return next(main, type);
    }

    private void assertLoggedOut(BaseActivity from) {
        // An empty getAll means every stored key was removed, not only the token.
        assertTrue(session().getAll().isEmpty());
        assertNull(Global.token);
        assertFalse(AccountInfo.getInstance().isLogin());
        // next expects `from` to have started LoginActivity.
        next(from, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertTrue(from.isFinishing());
    }

    @Test
    public void logOutFromSettings() throws Exception {
        SetUpActivity settings = fromHome(R.id.iv_set_up, SetUpActivity.class);
        settings.findViewById(R.id.exit_bt).performClick();
        assertLoggedOut(settings);
    }

    @Test
    public void logOutFromPersonCenter() throws Exception {
        PersonCenterActivity person = fromHome(R.id.rl_person_center, PersonCenterActivity.class);
        person.findViewById(R.id.exit_button).performClick();
        assertLoggedOut(person);
    }
}
