/*
 * Checks that SetUpActivity keeps its switches in the "SettingData" prefs and keeps the server's
 * work status in step with the work switch. status() talks to the server directly, reading courier
 * 1's status through staff/info or setting it through staff/set_status. The single test opens the
 * screen, then flips the work, remind and vibrate switches and moves the volume bar. It confirms
 * each change in the prefs, on the server, in the notification stream volume or in a started or
 * stopped JianghuService. It then clears Global.isWork, as a restart would, and opens a second
 * screen, which must restore the switches from prefs and send the matching status again.
 */
package com.telrodor.waimai.staff;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.telrodor.waimai.staff.activity.SetUpActivity;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.notification.JianghuService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetUpTest extends ServerBase {

    /** Asks the server directly: with `status` sets courier 1's work status, without it reads it. */
    private String status(String status) throws Exception {
        // Passing null sends "{}" to staff/info; both calls return a data object whose "status"
        // field is read.
        return api("seed-token-1", status == null ? "staff/info" : "staff/set_status",
                status == null ? "{}" : "{\"status\":\"" + status + "\"}").getAsJsonObject("data").get("status").getAsString();
    }

    @Test
    public void switchesAreKeptAndTheOpeningStatusFollowsTheWorkSwitchAfterARestart() throws Exception {
        storeLogin("seed-token-1", "1");
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("SettingData", Context.MODE_PRIVATE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class).setup().get();
        // The status is read from the server, and the screen's request completes only as waitUntil
        // runs the looper; with the switch off, "1" is what arrives.
        waitUntil(() -> "1".equals(status(null)));          // switch off: sent "1" (off work) on opening
        ToggleButton work = (ToggleButton) setUp.findViewById(R.id.work_switch_button);
        assertFalse(work.isChecked());
        for (int id : new int[]{R.id.remind_switch_button, R.id.shock_switch_button, R.id.work_switch_button}) {
            View toggle = setUp.findViewById(id);   // each switch has the room its 开/关 asks for
            int width = toggle.getWidth(), height = toggle.getHeight();
            // A measure spec of 0 means UNSPECIFIED with size 0, so the toggle measures the size
            // its text asks for; the laid-out size must be at least that, or its label would be
            // clipped.
            toggle.measure(0, 0);
            assertTrue(width >= toggle.getMeasuredWidth() && height >= toggle.getMeasuredHeight());
        }
        work.performClick();
        waitUntil(() -> "0".equals(status(null)));
        assertTrue(prefs.getBoolean("isWork", false));

        ToggleButton remind = (ToggleButton) setUp.findViewById(R.id.remind_switch_button);
        remind.performClick();
        assertTrue(prefs.getBoolean("isOrderRemind", false));
        // Turning reminders on starts JianghuService and turning them off stops it; the shadow
        // keeps both in order for the reads below.
        assertEquals(JianghuService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        remind.performClick();
        assertFalse(prefs.getBoolean("isOrderRemind", true));
        assertEquals(JianghuService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        setUp.findViewById(R.id.shock_switch_button).performClick();
        assertTrue(prefs.getBoolean("isVibrate", false));
        SeekBar volume = (SeekBar) setUp.findViewById(R.id.seekBar);
        int max = volume.getMax();
        // The bar opens at half its maximum by integer division, so a maximum of 7 would give 3.
        assertEquals(max / 2, volume.getProgress());
        volume.setProgress(max);
        // Moving the bar writes both the "volume" pref and the notification stream volume.
        assertEquals(max, prefs.getInt("volume", -1));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // a restart: the statics are gone, the prefs stay; the server meanwhile holds "1"
        Global.isWork = false;
        // The server now holds "1", so the final wait for "0" shows the reopened screen sent
        // on-work status taken from the saved "isWork" pref.
        status("1");
        SetUpActivity again = Robolectric.buildActivity(SetUpActivity.class).setup().get();
        assertTrue(((ToggleButton) again.findViewById(R.id.work_switch_button)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.shock_switch_button)).isChecked());
        // Reminders were switched on and then off again, so the restored switch is off.
        assertFalse(((ToggleButton) again.findViewById(R.id.remind_switch_button)).isChecked());
        assertEquals(max, ((SeekBar) again.findViewById(R.id.seekBar)).getProgress());
        waitUntil(() -> "0".equals(status(null)));
    }
}
