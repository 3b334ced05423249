package com.telrodor.waimai.staff;

import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.google.gson.JsonObject;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.notification.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;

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

    private LocationService service;

    /** Requests the service sent whose replies have not been handled yet. */
    private int unanswered() throws Exception {
        List<?> calls = (List<?>) httpTasks().get(service.getHttpTaskKey());
        return calls == null ? 0 : calls.size();
    }

    @Test
    public void firstFixAndMovesPastThresholdReachServer() throws Exception {
        MainActivity main = openMain("seed-token-1", "1");
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // the real AMap client is created and started; it yields no fix here, so fixes are handed in
        ServiceController<LocationService> c = Robolectric.buildService(LocationService.class, started).create();
        service = c.get();

        service.onLocationChanged(fix(30.3, 120.2));
        waitUntil(() -> serverLat().equals("30.3"));
        int sent = unanswered(); // replies are handled on this thread, so this holds until the next wait
        service.onLocationChanged(fix(30.31, 120.2)); // about 1 km: not sent
        assertEquals(sent, unanswered());
        service.onLocationChanged(fix(30.6, 120.2)); // about 33 km
        waitUntil(() -> serverLat().equals("30.6"));

        AMapLocation none = fix(0, 0);
        none.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);   // no fix
        service.onLocationChanged(none);
        assertEquals(30.6, Global.latitude, 0);
        offline();   // one try, no loop
        service.onLocationChanged(fix(31.0, 120.2));
        waitUntil(() -> unanswered() == 0);
        online();
        service.onLocationChanged(fix(31.0, 120.2));   // the next fix sends it again
        waitUntil(() -> serverLat().equals("31.0"));
        c.destroy();
    }
}
