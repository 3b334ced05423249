package com.telrodor.waimai.staff;

import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.google.gson.JsonObject;
import com.telrodor.waimai.staff.notification.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;

import cn.finalteam.okhttpfinal.HttpTaskHandler;
import server.StaffServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends ServerBase {

    private static AMapLocation fix(double lat, double lng) {
        AMapLocation l = new AMapLocation("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /** Courier 1's position as the server stand-in holds it. */
    private String serverLat() throws Exception {
        Field f = StaffServer.class.getDeclaredField("staff");
        f.setAccessible(true);
        return ((List<JsonObject>) f.get(server)).get(0).get("lat").getAsString();
    }

    /** Requests sent under no task key (the service's) whose replies have not been handled yet. */
    private static int unanswered() throws Exception {
        List<?> calls = (List<?>) httpTasks().get(HttpTaskHandler.DEFAULT_HTTP_TASK_KEY);
        return calls == null ? 0 : calls.size();
    }

    @Test
    public void firstFixAndMovesPastThresholdReachServer() throws Exception {
        MainActivity main = openMain("seed-token-1", "1");
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // the real AMap client is created and started; it yields no fix here, so fixes are handed in
        ServiceController<LocationService> c = Robolectric.buildService(LocationService.class, started).create();
        LocationService service = c.get();

        service.onLocationChanged(fix(30.3, 120.2));
        waitUntil(() -> serverLat().equals("30.3"));
        int sent = unanswered(); // replies are handled on this thread, so this holds until the next wait
        service.onLocationChanged(fix(30.31, 120.2)); // about 1 km: not sent
        assertEquals(sent, unanswered());
        service.onLocationChanged(fix(30.6, 120.2)); // about 33 km
        waitUntil(() -> serverLat().equals("30.6"));
        c.destroy();
    }
}
