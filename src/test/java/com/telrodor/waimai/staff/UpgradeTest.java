package com.telrodor.waimai.staff;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrodor.waimai.staff.model.Api;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import cn.finalteam.okhttpfinal.HttpTaskHandler;
import server.StaffServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends ServerBase {

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static Dialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && find(d.getWindow().getDecorView(), "检测到有新的版本") != null) return d;
        return null;
    }

    /** Whether the replies to the screen's own requests (app/checkupgrade) have been handled. */
    private static boolean answered(MainActivity main) throws Exception {
        Field f = HttpTaskHandler.class.getDeclaredField("tasks");
        f.setAccessible(true);
        return !((Map<?, ?>) f.get(HttpTaskHandler.getInstance())).containsKey(main.getHttpTaskKey());
    }

    @Test
    public void newerVersionShowsDialogWhoseButtonOpensDownload() throws Exception {
        storeLogin("seed-token-1", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> updateDialog() != null);
        View root = updateDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, find(root, "1. 修复已知问题\n2. 优化接单速度").getVisibility());
        find(root, "立即更新").performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://download.staffapp.example/staff-1.0.1.apk", view.getDataString());
        assertNull(updateDialog());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get(StaffServer.DEFAULT_SEED)), StandardCharsets.UTF_8);
        Path p = Files.createTempFile("seed", ".json");
        Files.write(p, seed.replace("\"staff_version\": \"1.0.1\"", "\"staff_version\": \"1.0\"").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = StaffServer.start(0, p.toString());
        Api.BASE_API_URL = server.url();
        storeLogin("seed-token-1", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> answered(main));
        assertNull(updateDialog());
    }
}
