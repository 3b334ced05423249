package com.telrodor.waimai.staff;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telrodor.waimai.staff.activity.MessageActivity;
import com.telrodor.waimai.staff.activity.SetUpActivity;
import com.telrodor.waimai.staff.model.Api;
import com.telrodor.waimai.staff.notification.JianghuService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import server.StaffServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemindTest extends ServerBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Restarts the server on a copy of the seed where `from` reads `to`. */
    private void serveSeedWith(String from, String to) throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get(StaffServer.DEFAULT_SEED)), StandardCharsets.UTF_8);
        assertTrue(seed.contains(from));
        Path p = Files.createTempFile("seed", ".json");
        Files.write(p, seed.replace(from, to).getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = StaffServer.start(0, p.toString());
        Api.BASE_API_URL = server.url();
    }

    /** Turns the reminder switch (and the vibration switch) on in Settings and runs the service it starts. */
    private ServiceController<JianghuService> switchOn(SetUpActivity setUp, boolean vibrate) {
        setUp.findViewById(R.id.remind_switch_button).performClick();
        if (vibrate) setUp.findViewById(R.id.shock_switch_button).performClick();
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(JianghuService.class.getName()));
        return Robolectric.buildService(JianghuService.class, started).create();
    }

    private Notification posted() throws Exception {
        waitUntil(() -> shadowOf(nm).size() > 0);
        return shadowOf(nm).getNotification(1);
    }

    private long polls() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> JianghuService.ACTION.equals(i.getAction())).count();
    }

    @Test
    public void newOrderPollsAndNotifiesWithVibrationUntilSwitchedOff() throws Exception {
        serveSeedWith("\"dateline\": \"-120\"", "\"dateline\": \"+100\"");
        storeLogin("seed-token-1", "1");
        Robolectric.buildActivity(MainActivity.class).setup();
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class).setup().get();
        ServiceController<JianghuService> service = switchOn(setUp, true);

        Notification n = posted();
        assertEquals("您有新订单1个，快点接单吧", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals("android.resource://" + app.getPackageName() + "/raw/sound", String.valueOf(n.sound));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), tap.getComponent().getClassName());

        long before = polls();
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(before + 1, polls());

        setUp.findViewById(R.id.remind_switch_button).performClick();
        assertEquals(JianghuService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        before = polls();
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(before, polls());
    }

    @Test
    public void reminderNotifiesWithoutVibration() throws Exception {
        serveSeedWith("{\"order_id\": \"1019\", \"dateline\": \"-30\"}", "{\"order_id\": \"1019\", \"dateline\": \"+100\"}");
        storeLogin("seed-token-1", "1");
        Robolectric.buildActivity(MainActivity.class).setup();
        switchOn(Robolectric.buildActivity(SetUpActivity.class).setup().get(), false);

        Notification n = posted();
        assertEquals("您有新催单1个，快点处理吧", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
    }
}
