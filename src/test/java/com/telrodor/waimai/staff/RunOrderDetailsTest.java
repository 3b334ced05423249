/*
 * Tests RunOrderDetailsActivity against the test server. open() starts the screen with the
 * "paotui_id" extra, as a tapped list row does, and waits until that id is shown. move() taps the
 * single action button and waits for the status label from the reloaded details, and errand()
 * reads the server's own copy to confirm each step. courierAtHome runs before each test: it stores
 * courier 1's login and fixes the courier's position in Global. The expected distances are worked
 * out from that position with Utils.getShortDistance. The tests cover send and buy layouts, the
 * voice bubble, the status flow up to settlement, the photo viewer, call dialogs, the route screen
 * and missing customer coordinates.
 */
package com.telrodor.waimai.staff;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.telrodor.waimai.staff.activity.PhotoViewActivity;
import com.telrodor.waimai.staff.activity.RunMapRoadActivity;
import com.telrodor.waimai.staff.activity.RunOrderDetailsActivity;
import com.telrodor.waimai.staff.fragment.RunToCompleteFragment;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.untils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static com.telrodor.waimai.staff.RunFlowTest.settle;
import static com.telrodor.waimai.staff.RunListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RunOrderDetailsTest extends ServerBase {

    @Before
    public void courierAtHome() {
        storeLogin("seed-token-1", "1");
        // The position is written straight into the static Global fields, so "distance to you" is
        // the same on every run; for errand 2014 it is getShortDistance(30.3050, 120.1600,
        // 30.2741, 120.1551).
        Global.latitude = 30.2741;
        Global.longitude = 120.1551;
    }

    /** Opens the details as a list row does and waits for them to load. */
    static RunOrderDetailsActivity open(String id) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RunOrderDetailsActivity.class).putExtra("paotui_id", id);
        // setup() takes the activity through create, start and resume, so its details request is
        // already sent; waitUntil then runs the looper until the reply fills in the id.
        RunOrderDetailsActivity a = Robolectric.buildActivity(RunOrderDetailsActivity.class, i).setup().get();
        waitUntil(() -> id.equals(text(a, R.id.tv_run_order_id)));
        return a;
    }

    private static int shown(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    /** Taps the action button and waits for the reloaded details to show the server's new label. */
    private static void move(Activity a, String label) throws Exception {
        a.findViewById(R.id.run_order_btn).performClick();
        // Waiting on the label and not on the button passes only once the details reloaded after
        // the tap have arrived.
        waitUntil(() -> label.equals(text(a, R.id.tv_run_order_lab)));
    }

    private static int background(Activity a) {
        // getCreatedFromResId tells which drawable resource the background came from, which is how
        // the orange and gray button states are told apart.
        return shadowOf(a.findViewById(R.id.run_order_btn).getBackground()).getCreatedFromResId();
    }

    @Test
    public void sendErrandShowsItsLayoutAndIsPickedUpAndDelivered() throws Exception {
        RunOrderDetailsActivity a = open("2014");
        assertEquals("取货信息", text(a, R.id.tv_run_get_info));
        assertEquals(View.VISIBLE, shown(a, R.id.rl_get_contact));
        assertEquals("13700002222", text(a, R.id.buy_phone));
        assertEquals(View.GONE, shown(a, R.id.rl_manger_desc));
        assertEquals("￥9.00", text(a, R.id.tv_total_money));
        // The first distance runs from the pickup point to the courier and the second from the
        // customer to the pickup point, with the arguments in the same order the expected text
        // uses.
        assertEquals("距你" + Utils.getShortDistance(30.3050, 120.1600, 30.2741, 120.1551), text(a, R.id.tv_buy_distance));
        assertEquals("距客户" + Utils.getShortDistance(30.2610, 120.1801, 30.3050, 120.1600), text(a, R.id.tv_receive_distance));
        assertEquals(View.GONE, shown(a, R.id.yuying));
        assertEquals("已取件", text(a, R.id.run_order_btn));

        move(a, "已取件");
        assertEquals("操作成功", latestDialogText());
        // Picking up leaves order_status 3 on the server and delivering leaves 4; after delivery
        // the button turns gray.
        assertEquals("3", errand("2014", "order_status"));
        assertEquals("已送达", text(a, R.id.run_order_btn));
        assertEquals(R.drawable.orange_btn_bg, background(a));
        move(a, "已送达");
        assertEquals("4", errand("2014", "order_status"));
        assertEquals(R.drawable.gray_btn_bg, background(a));
    }

    @Test
    public void buyErrandShowsItsTotalsPlaysItsVoiceAndIsClaimedBoughtDeliveredAndSettled() throws Exception {
        String voice = "http://www.media-host.example/attachs/paotui/voice9.amr";
        // The voice URL is registered with ShadowMediaPlayer as a 1000 ms clip, so playback can
        // finish in simulated time; the 2-second idle further down runs past that end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RunOrderDetailsActivity a = open("2010");
        assertEquals("购货信息", text(a, R.id.tv_run_get_info));
        assertEquals(View.GONE, shown(a, R.id.rl_get_contact));
        assertEquals("￥30.00", text(a, R.id.tv_manager_money));
        // The buy total is the errand fee plus the goods money: 12.00 + 30.00 = 42.0, matching the
        // fee and guarantee lines of the settlement dialog.
        assertEquals("￥42.0", text(a, R.id.tv_total_money));
        assertEquals("12s", text(a, R.id.tv_voice_time));

        View bubble = a.findViewById(R.id.yuying);
        bubble.performClick();
        View anim = a.findViewById(R.id.id_recoder_anim);
        assertTrue(((AnimationDrawable) anim.getBackground()).isRunning());
        // While the clip plays the bubble cannot be clicked, so a second tap cannot start another
        // playback; once the clip ends, the animation is gone and the bubble is clickable again.
        assertFalse(bubble.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(anim.getBackground() instanceof AnimationDrawable);
        assertTrue(bubble.isClickable());

        assertEquals("接单", text(a, R.id.run_order_btn));
        move(a, "已接单");
        // Claiming writes courier 1's id into the errand's staff_id on the server.
        assertEquals("1", errand("2010", "staff_id"));
        assertEquals("已购买", text(a, R.id.run_order_btn));
        move(a, "已购买");
        assertEquals("已送达", text(a, R.id.run_order_btn));
        move(a, "待结算");
        assertEquals("结算", text(a, R.id.run_order_btn));

        // The first settlement tap opens a dialog listing the fee and the guarantee; with an empty
        // amount the screen shows the enter-amount prompt, so the dialog is opened again before 45
        // is sent and stored as 45.00.
        a.findViewById(R.id.run_order_btn).performClick();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(d, "跑腿费：￥12.00") != null && find(d, "担保金额：￥30.00") != null);
        settle("");
        waitUntil(() -> "请输入结算金额".equals(latestDialogText()));
        a.findViewById(R.id.run_order_btn).performClick();
        settle("45");
        waitUntil(() -> "已完成".equals(text(a, R.id.tv_run_order_lab)));
        assertEquals("45.00", errand("2010", "jiesuan_amount"));
        assertEquals("已完成", text(a, R.id.run_order_btn));
    }

    @Test
    public void photoOpensPhotoViewAndCallButtonsDial() throws Exception {
        RunOrderDetailsActivity a = open("2014");
        waitForImage(a.findViewById(R.id.iv_photo), "stubs/server/attachs/photo.png");
        a.findViewById(R.id.iv_photo).performClick();
        // Tapping the photo sets the ap1/ap2 transition; the viewer gets the photo's relative
        // path, and tapping its image finishes it with the out1 transition.
        assertEquals(R.anim.ap1, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.ap2, shadowOf(a).getPendingTransitionExitAnimationResourceId());
        PhotoViewActivity photo = next(a, PhotoViewActivity.class);
        assertEquals("paotui/photo13.jpg", photo.getIntent().getStringExtra("photo"));
        waitForImage(photo.findViewById(R.id.iv_photo), "stubs/server/attachs/photo.png");
        photo.findViewById(R.id.iv_photo).performClick();
        assertTrue(photo.isFinishing());
        assertEquals(R.anim.out1, shadowOf(photo).getPendingTransitionEnterAnimationResourceId());

        int[] calls = {R.id.iv_buy_call, R.id.iv_customer_call};
        String[] numbers = {"13700002222", "13900003333"};
        // Each call button first shows a confirm dialog; confirming starts ACTION_CALL with a tel:
        // URI, buyer's number at index 0 and customer's at index 1.
        for (int i = 0; i < 2; i++) {
            a.findViewById(calls[i]).performClick();
            View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            find(d, "确 认").performClick();
            Intent call = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:" + numbers[i], call.getDataString());
        }
    }

    @Test
    public void routeOpensFromARowAndFromDetails() throws Exception {
        MainActivity main = openRunPage("seed-token-1", "1");
        Fragment unclaimed = page(main, RunToCompleteFragment.class);
        // From a row of a send errand, the route screen shows the pickup leg, and its distance
        // runs between the pickup and customer coordinates.
        row(unclaimed, 0).findViewById(R.id.tv_map).performClick(); // 2001, a send errand
        RunMapRoadActivity route = next(main, RunMapRoadActivity.class);
        assertEquals(View.VISIBLE, shown(route, R.id.ll_pickup_leg));
        assertEquals("杭州市西湖区学院路50号 3号楼门卫", text(route, R.id.tv_pickup_address));
        assertEquals("路程：" + Utils.getShortDistance(30.2770, 120.1355, 30.3010, 120.1510) + "km",
                text(route, R.id.tv_customer_distance));

        // A buy errand without a pickup address hides the pickup leg, so the route is measured
        // from the courier's fixed position to the customer.
        RunOrderDetailsActivity a = open("2004"); // a buy errand without a pickup address
        a.findViewById(R.id.map_btn).performClick();
        route = next(a, RunMapRoadActivity.class);
        assertEquals(View.GONE, shown(route, R.id.ll_pickup_leg));
        assertEquals("杭州市西湖区古墩路8号 2单元501", text(route, R.id.tv_customer_address));
        assertEquals("路程：" + Utils.getShortDistance(30.2741, 120.1551, 30.2890, 120.1122) + "km",
                text(route, R.id.tv_customer_distance));
    }

    @Test
    public void anErrandWithoutCustomerCoordinatesShowsInTheListAndItsDetails() throws Exception {
        // String.replace swaps every place the seed has this text, blanking lat and lng while
        // keeping the time; the row and the details must still load.
        serveSeedWith("\"lat\": \"30.3010\", \"lng\": \"120.1510\", \"time\": \"+3400\"", "\"lat\": \"\", \"lng\": \"\", \"time\": \"+3400\"");
        MainActivity main = openRunPage("seed-token-1", "1");
        assertEquals("2001", text(row(page(main, RunToCompleteFragment.class), 0), R.id.tv_run_order_id));
        assertEquals("陈先生", text(open("2001"), R.id.tv_customer_name));
    }
}
