/*
 * Checks the upgrade prompt MainActivity raises from its app/checkupgrade reply. A newer
 * staff_version shows a dialog with the intro text; its update button starts an ACTION_VIEW intent
 * on the download URL and closes the dialog. An equal version shows nothing. Version parts must
 * compare as numbers, so 1.10 counts as newer than 1.9.
 */
package com.telrodor.waimai.staff;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends ServerBase {

    /**
     * Picks the dialog by its title text among all dialogs shown, so other dialogs are skipped;
     * gives null when none with that text is showing.
     */
    private static Dialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && find(d.getWindow().getDecorView(), "检测到有新的版本") != null) return d;
        return null;
    }

    @Test
    public void newerVersionShowsDialogWhoseButtonOpensDownload() throws Exception {
        MainActivity main = openMain("seed-token-1", "1");
        waitUntil(() -> updateDialog() != null);
        View root = updateDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, find(root, "1. 修复已知问题\n2. 优化接单速度").getVisibility());
        assertTrue(light(find(root, "1. 修复已知问题\n2. 优化接单速度")));
        find(root, "立即更新").performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://download.staffapp.example/staff-1.0.1.apk", view.getDataString());
        assertNull(updateDialog());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // Serves staff_version 1.0 instead of the seed's 1.0.1; the test expects this to match the
        // app's own version, so no prompt may appear.
        serveSeedWith("\"staff_version\": \"1.0.1\"", "\"staff_version\": \"1.0\"");
        MainActivity main = openMain("seed-token-1", "1");
        waitUntil(() -> !sending(main));   // the replies to its own requests (app/checkupgrade) are handled
        assertNull(updateDialog());
    }

    @Test
    public void aTwoDigitPartIsNewer() throws Exception {
        // Sets the installed versionName to 1.9, so the served 1.10 is newer only if its second
        // part is read as 10 > 9; a plain string comparison would rank "1.10" below "1.9".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
        serveSeedWith("\"staff_version\": \"1.0.1\"", "\"staff_version\": \"1.10\"");
        openMain("seed-token-1", "1");
        waitUntil(() -> updateDialog() != null);
    }
}
