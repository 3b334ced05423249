/*
 * Starts the staff server on the port from staff.port (0 when it is unset) with the seed from
 * staff.seed, then opens SplashActivity and runs its looper for three seconds. It then builds
 * whatever activity the splash started, using the splash's own intent, and prints the visible text
 * of its window, walked depth first by print.
 */
package com.telrodor.waimai.staff;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telrodor.waimai.staff.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.StaffServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: starts the server stand-in on -Dstaff.port (the command
 * points the app at it with -Dstaff.api.url), opens the launcher activity in the host (Robolectric)
 * and prints what the screen that follows it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        StaffServer server = StaffServer.start(Integer.getInteger("staff.port", 0), System.getProperty("staff.seed"));
        System.out.println("server stand-in: " + server.url() + ", app points at: " + com.telrodor.waimai.staff.model.Api.BASE_API_URL);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor runs only the main-looper tasks due within three seconds. If the splash posts
        // its navigation later than that, getNextStartedActivity returns null and the next line
        // throws.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Class.forName with asSubclass turns the started class name into an Activity type, and
        // passing the intent gives the screen the extras that the splash set.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View v) {
        // Returning before the children are visited means a hidden container hides its whole
        // subtree from the printout.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Non-empty text prints as it is, and an empty EditText prints its hint in
            // parentheses. An empty plain TextView yields an empty string and is skipped by the
            // length check below.
            String text = t.getText().length() > 0 || !(t instanceof EditText) ? t.getText().toString()
                    : "(" + t.getHint() + ")";
            if (text.length() > 0) System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
