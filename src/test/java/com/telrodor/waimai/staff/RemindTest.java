/*
 * Tests the new-order and reminder notifications posted by `JianghuService`, which the Settings
 * switch starts. `switchOn` clicks the switches and takes that service's start intent from
 * Robolectric's record, then creates the service from it. `posted` waits for the first
 * notification and returns the one with id 1. `polls` counts the broadcasts sent with the
 * service's action, which shows whether the repeating poll is still running. Each test changes the
 * served seed data through `serveSeedWith` before opening the main page.
 */
package com.telrodor.waimai.staff;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telrodor.waimai.staff.activity.MessageActivity;
import com.telrodor.waimai.staff.activity.SetUpActivity;
import com.telrodor.waimai.staff.notification.JianghuService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RemindTest extends ServerBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Turns the reminder switch (and the vibration switch) on in Settings and runs the service it starts. */
    private ServiceController<JianghuService> switchOn(SetUpActivity setUp, boolean vibrate) {
        setUp.findViewById(R.id.remind_switch_button).performClick();
        if (vibrate) setUp.findViewById(R.id.shock_switch_button).performClick();
        Intent started;
        // Skips any other services started on the way, until the service's own intent comes up.
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(JianghuService.class.getName()));
        return Robolectric.buildService(JianghuService.class, started).create();
    }

    private Notification posted() throws Exception {
        waitUntil(() -> shadowOf(nm).size() > 0);
        // The notification is read by id 1.
        return shadowOf(nm).getNotification(1);
    }

    private long polls() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> JianghuService.ACTION.equals(i.getAction())).count();
    }

    @Test
    public void newOrderPollsAndNotifiesWithVibrationUntilSwitchedOff() throws Exception {
        serveSeedWith("\"dateline\": \"-120\"", "\"dateline\": \"+100\"");
        openMain("seed-token-1", "1");
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class).setup().get();
        ServiceController<JianghuService> service = switchOn(setUp, true);

        Notification n = posted();
        assertEquals("您有新订单1个，快点接单吧", n.extras.getString(Notification.EXTRA_TITLE));
        // Masking keeps only the vibrate bit. It is set because the vibration switch was turned
        // on.
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals("android.resource://" + app.getPackageName() + "/raw/sound", String.valueOf(n.sound));
        // Tapping the notification opens `MessageActivity`.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), tap.getComponent().getClassName());

        long before = polls();
        // Thirty seconds of looper time should bring exactly one more poll broadcast.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(before + 1, polls());

        setUp.findViewById(R.id.remind_switch_button).performClick();
        // Turning the switch off asks the system to stop the service. The test then destroys it,
        // as the system would.
        assertEquals(JianghuService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        before = polls();
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // After 90 seconds with the service destroyed, no further poll broadcasts are sent.
        assertEquals(before, polls());
    }

    @Test
    public void reminderNotifiesWithoutVibration() throws Exception {
        serveSeedWith("{\"order_id\": \"1019\", \"dateline\": \"-30\"}", "{\"order_id\": \"1019\", \"dateline\": \"+100\"}");
        openMain("seed-token-1", "1");
        switchOn(Robolectric.buildActivity(SetUpActivity.class).setup().get(), false);

        Notification n = posted();
        // A reminder gets its own title, distinct from the new-order one.
        assertEquals("您有新催单1个，快点处理吧", n.extras.getString(Notification.EXTRA_TITLE));
        // With vibration left off, the vibrate bit is clear.
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
    }
}
