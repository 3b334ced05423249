/*
 * Tests the person center and the screens it opens: profile and status labels, about, changing the
 * phone number, bank setup, and identity verification in its open, pending, approved and refused
 * states. `open` stores a login, builds the person center and blocks until the courier's name has
 * loaded. It returns the controller, so a test can pause and resume the activity. `openAuth`
 * builds the identity screen and waits for its loading dialog to close; `submit` fills that form
 * and presses confirm; `assertForm` checks the whole form's lock state at once. Results are
 * checked in the UI, and also on the server through direct `staff/info` calls.
 */
package com.telrodor.waimai.staff;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.telrodor.waimai.staff.activity.AboutActivity;
import com.telrodor.waimai.staff.activity.BankSetActivity;
import com.telrodor.waimai.staff.activity.ChangePhoneActivity;
import com.telrodor.waimai.staff.activity.IdentityAuth;
import com.telrodor.waimai.staff.activity.PersonCenterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The person center and the screens it opens: change phone, bank setup, identity verification, about. */
public class PersonCenterTest extends ServerBase {

    private static ActivityController<PersonCenterActivity> open(String token, String id, String name) throws Exception {
        storeLogin(token, id);
        ActivityController<PersonCenterActivity> c = Robolectric.buildActivity(PersonCenterActivity.class).setup();
        // The profile loads asynchronously. Callers read the other profile fields right after this
        // wait, so those fields must arrive with the name.
        waitUntil(() -> name.equals(text(c.get(), R.id.tv_staff_name)));
        return c;
    }

    /** Opens identity verification and waits until the staff/info reply has set the form. */
    private static IdentityAuth openAuth() throws Exception {
        IdentityAuth auth = Robolectric.buildActivity(IdentityAuth.class).setup().get();
        // Waiting for the loading dialog to close means the `staff/info` reply has already locked
        // or unlocked the form before `assertForm` runs.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return auth;
    }

    private static void submit(Activity a, String name, String id) {
        type(a, R.id.et_truth_name, name);
        type(a, R.id.et_id_card, id);
        a.findViewById(R.id.comfirm_button).performClick();
    }

    /**
     * Here `open` true means the fields can be edited and the photo can be picked. `button` is a
     * View visibility constant. A null `tip` means the tip view must be gone; otherwise it must be
     * visible and show that text.
     */
    private static void assertForm(Activity a, boolean open, int button, String tip) {
        assertEquals(open, a.findViewById(R.id.et_truth_name).isEnabled());
        assertEquals(open, a.findViewById(R.id.et_id_card).isEnabled());
        assertEquals(open, a.findViewById(R.id.iv_add_id_card).isClickable());
        assertEquals(button, a.findViewById(R.id.comfirm_button).getVisibility());
        assertEquals(tip == null ? View.GONE : View.VISIBLE, a.findViewById(R.id.tv_tip).getVisibility());
        if (tip != null) assertEquals(tip, text(a, R.id.tv_tip));
    }

    @Test
    public void profileStatusesAndAbout() throws Exception {
        PersonCenterActivity person = open("seed-token-1", "1", "张三").get();
        assertEquals("13800000001", text(person, R.id.tv_staff_mobile));
        assertEquals("13800000001", text(person, R.id.tv_staff_phone));
        assertEquals("已设置", text(person, R.id.tv_bank_status));
        assertEquals("已认证", text(person, R.id.tv_id_status));
        waitForImage(person.findViewById(R.id.iv_staff_face), "stubs/server/attachs/face.png");
        person.findViewById(R.id.rl_about).performClick();
        AboutActivity about = next(person, AboutActivity.class);
        assertEquals("配送员", text(about, R.id.tv_app_name));
        // The version line is the resource prefix followed by "1.0".
        assertEquals(about.getString(R.string.版本号) + "1.0", text(about, R.id.tv_version));

        PersonCenterActivity second = open("seed-token-2", "2", "李四").get();
        assertEquals("未设置", text(second, R.id.tv_bank_status));
        assertEquals("未认证", text(second, R.id.tv_id_status));
        // Courier 3 logs in through `loginThird()`, and a refused verification shows "已拒绝".
        assertEquals("已拒绝", text(open(loginThird(), "3", "王五").get(), R.id.tv_id_status));
    }

    @Test
    public void changePhoneReturnsTheNewNumberToBothFields() throws Exception {
        PersonCenterActivity person = open("seed-token-1", "1", "张三").get();
        person.findViewById(R.id.rl_change_phone).performClick();
        // The screen is started for a result. The recorded intent is reused both to build the
        // change screen and, later, to send its result back.
        ShadowActivity.IntentForResult started = shadowOf(person).getNextStartedActivityForResult();
        ChangePhoneActivity change = Robolectric.buildActivity(ChangePhoneActivity.class, started.intent).setup().get();
        type(change, R.id.et_new_mobile, "13800000009");
        // the code the courier receives by SMS for the new number
        String code = api("", "magic/sendsms", "{\"mobile\":\"13800000009\"}").getAsJsonObject("data").get("code").getAsString();
        type(change, R.id.et_sms_code, code);
        change.findViewById(R.id.bt_change_phone).performClick();
        waitUntil(change::isFinishing);
        // The change screen reports success with the result code 200, not with `RESULT_OK`.
        assertEquals(200, shadowOf(change).getResultCode());
        Intent result = shadowOf(change).getResultIntent();
        assertEquals("13800000009", result.getStringExtra("new_phone"));
        assertEquals("13800000009", api("seed-token-1", "staff/info", "{}").getAsJsonObject("data").get("mobile").getAsString());

        // Feeding back code 200 with the new number updates both phone fields on the person
        // center.
        shadowOf(person).receiveResult(started.intent, 200, result);
        assertEquals("13800000009", text(person, R.id.tv_staff_mobile));
        assertEquals("13800000009", text(person, R.id.tv_staff_phone));
    }

    @Test
    public void bankSetupSavesTheAccountAndShowsSet() throws Exception {
        ActivityController<PersonCenterActivity> controller = open("seed-token-2", "2", "李四");
        PersonCenterActivity person = controller.get();
        person.findViewById(R.id.rl_open_bank).performClick();
        BankSetActivity bank = next(person, BankSetActivity.class);
        Spinner type = (Spinner) bank.findViewById(R.id.sp_account_type);
        // The six account types come from the server, so the test waits for the spinner to fill
        // before choosing one.
        waitUntil(() -> type.getAdapter().getCount() == 6);
        // Index 1 is saved on the server as "中国建设银行".
        type.setSelection(1);
        type(bank, R.id.et_account_name, "李四");
        type(bank, R.id.et_account_number, "6217000011112222");
        bank.findViewById(R.id.bt_bank_save).performClick();
        waitUntil(bank::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        JsonObject info = api("seed-token-2", "staff/info", "{}").getAsJsonObject("data");
        assertEquals("中国建设银行", info.get("account_type").getAsString());
        assertEquals("6217000011112222", info.get("account_number").getAsString());

        // Only a pause and resume makes the person center reload, which turns the bank label to
        // "已设置".
        controller.pause().resume();
        waitUntil(() -> "已设置".equals(text(person, R.id.tv_bank_status)));
    }

    @Test
    public void identityGoesUpWithAPickedPhotoAndLocksTheForm() throws Exception {
        storeLogin("seed-token-2", "2");
        IdentityAuth auth = openAuth();
        assertForm(auth, true, View.VISIBLE, null);
        // The two ID numbers differ only in their last character, and only this first one is
        // refused as invalid.
        submit(auth, "李四", "330106199202021232");
        assertEquals("身份证号码不合法", ShadowToast.getTextOfLatestToast());
        submit(auth, "李四", "330106199202021231");
        // A valid number without a photo is refused next, so the photo check comes after the ID
        // check.
        assertEquals("请选择身份证照片", ShadowToast.getTextOfLatestToast());

        auth.findViewById(R.id.iv_add_id_card).performClick();
        Intent pick = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        File photo = new File(auth.getFilesDir(), "id2.png");
        // Writes a real 8×6 PNG into the app's files directory, so the screen gets a readable
        // image file.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", photo);
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(photo.getPath());
        // Returns the selector's result with exactly one chosen path under `EXTRA_RESULT`.
        shadowOf(auth).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, chosen));
        auth.findViewById(R.id.comfirm_button).performClick();
        waitUntil(() -> "等待审核".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject info = api("seed-token-2", "staff/info", "{}").getAsJsonObject("data");
        assertEquals("已提交身份认证", info.get("verify_status").getAsString());
        assertEquals("330106199202021231", info.get("id_number").getAsString());

        IdentityAuth reopened = openAuth();
        // Once submitted, the form is locked. The confirm button is `INVISIBLE`, not `GONE`, and
        // the tip asks the courier to wait for review.
        assertForm(reopened, false, View.INVISIBLE, "资料已提交，请耐心等待审核");
        waitForImage(reopened.findViewById(R.id.iv_add_id_card), photo.getPath());   // the uploaded photo
        PersonCenterActivity person = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
        // A newly built person center now shows the pending label.
        waitUntil(() -> "待审核".equals(text(person, R.id.tv_id_status)));
    }

    @Test
    public void identityApprovedLocksAndRefusedUnlocksForResubmission() throws Exception {
        storeLogin("seed-token-1", "1");
        IdentityAuth approved = openAuth();
        // An approved courier gets a locked form that still shows the stored name.
        assertForm(approved, false, View.INVISIBLE, "认证通过");
        assertEquals("张三", text(approved, R.id.et_truth_name));

        storeLogin(loginThird(), "3");
        IdentityAuth refused = openAuth();
        // A refused courier gets an open form again, with the button relabelled "重新认证" and the old
        // ID number filled in.
        assertForm(refused, true, View.VISIBLE, null);
        assertEquals("重新认证", text(refused, R.id.comfirm_button));
        assertEquals("330106198805052345", text(refused, R.id.et_id_card));
    }
}
