package com.galrovik.bdeyes.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beecloud.BCPay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.galrovik.bdeyes.BackendTestBase;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.login.SelectCustomerActivity;
import com.galrovik.bdeyes.service.MyService;
import com.galrovik.bdeyes.time.DateVipActivity;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.utils.image.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: settings, logout, update, profile, feedback, explanation and membership, logged in. */
public class SettingsTest extends BackendTestBase {
    private static final String PHONE = "13800000001", PHONE2 = "13900000002";

    private String brief(String[] user, String field) throws Exception {
        // Reads one top-level field of the userbrief answer; "data" holds the profile as a JSON
        // string.
        return JSON.parseObject(post("Appcenter/userbrief", "uid", user[0], "tokenid", user[1])).getString(field);
    }

    /** SetUpActivity once the user's data has arrived. */
    private static SetUpActivity openSetUp() throws Exception {
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class).setup().get();
        // set_up_customer is filled only after the user's data arrives, so empty means still
        // loading.
        waitFor(() -> !text(setUp, R.id.set_up_customer).isEmpty());
        return setUp;
    }

    /** top invites the member (one level down, or into family slot oid) and the member accepts. */
    private void bind(String[] top, String[] member, String memberPhone, String oid) throws Exception {
        // An empty oid binds one level down; a slot id binds into that family slot.
        post("Apppower/addpower", "uid", top[0], "tokenid", top[1], "telphone", memberPhone, "oid", oid);
        // Assumes the member's first message is the invitation just sent.
        String xxid = JSON.parseObject(post("Appcenter/getnews", "uid", member[0], "tokenid", member[1]))
                .getJSONArray("data").getJSONObject(0).getString("id");
        post("Apppower/recepower", "uid", member[0], "tokenid", member[1], "xxid", xxid);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static NickNameActivity submit(NickNameActivity nick, String content) throws Exception {
        ((EditText) nick.findViewById(R.id.nick_name_edit)).setText(content);
        clickLater(nick, R.id.nick_name_submit);
        return nick;
    }

    /** 头像 with a mounted storage card, then 拍照 or 相册 in the sheet it shows. */
    private static IntentForResult photoChoice(UserCenterActivity center, int choice) throws Exception {
        // Set before the click so the head handler sees a mounted card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clickLater(center, R.id.uc_ln_head);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return shadowOf(center).getNextStartedActivityForResult();
    }

    private static void writeJpeg(File file, int size) throws Exception {
        // ImageIO cannot create missing directories.
        file.getParentFile().mkdirs();
        // A black size × size JPEG; only its dimensions matter.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /** The view shows the picture the image loader fetched from url. */
    private static boolean shows(ImageView view, String url) {
        // True only for the very bitmap cached for url, not for any picture the view holds.
        return view.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(url,
                ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void settingsShowProfileAndLevelForRoleAndSort() throws Exception {
        String[] top = register("anna", PHONE2, "secret123");
        String[] me = loginAs("2", "bee", PHONE);
        SetUpActivity setUp = openSetUp();
        assertEquals("bee", text(setUp, R.id.set_up_name));
        assertEquals(PHONE, text(setUp, R.id.set_up_phone));
        assertEquals("点击添加备注", text(setUp, R.id.set_up_remark));
        // Role 2 with no group above shows as the top level.
        assertEquals("最高级管理员", text(setUp, R.id.set_up_customer));
        // The membership row is hidden for role 2.
        assertEquals(View.GONE, setUp.findViewById(R.id.rl_vip).getVisibility());
        clickLater(setUp, R.id.set_up_phone);
        assertEquals(PhoneActivity.class.getName(), shadowOf(setUp).getNextStartedActivity().getComponent().getClassName());

        bind(top, me, PHONE, "");    // now at level 1 in anna's group
        assertEquals("一级管理员", text(openSetUp(), R.id.set_up_customer));
        // Role 1 reads as 成员 and shows the membership row.
        PreferenceUtils.setPrefString(app(), "role", "1");
        setUp = openSetUp();
        assertEquals("成员", text(setUp, R.id.set_up_customer));
        assertEquals(View.VISIBLE, setUp.findViewById(R.id.rl_vip).getVisibility());
    }

    @Test
    public void logoutDropsTokenForgetsLoginAndExits() throws Exception {
        String[] me = loginAs("2", "bee", PHONE);
        SetUpActivity setUp = openSetUp();
        clickLater(setUp, R.id.set_up_goout);
        // Stays -1 until System.exit is called.
        final int[] exit = {-1};
        SecurityManager old = System.getSecurityManager();
        // Turns System.exit into an exception so the test JVM survives. The empty checkPermission
        // allows everything else, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit intercepted");    // SetUpActivity.logout catches it
            }
        });
        try {
            confirm();
            waitFor(() -> exit[0] == 0);
        } finally {
            // Restored even on failure so later tests run without the interceptor.
            System.setSecurityManager(old);
        }
        assertEquals("0", brief(me, "status"));
        assertEquals(MyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Both keys must be empty, so their concatenation is "".
        assertEquals("", PreferenceUtils.getPrefString(app(), "role", "") + PreferenceUtils.getPrefString(app(), "id", ""));
        assertEquals(SelectCustomerActivity.class.getName(), shadowOf(setUp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setUp.isFinishing());
    }

    @Test
    public void updateDownloadsNewerVersionAndOpensInstaller() throws Exception {
        loginAs("2", "bee", PHONE);
        SetUpActivity setUp = openSetUp();
        // 1.0 is not newer than the installed version, so no download is offered.
        server.setLatestVersion("1.0", "bdeyes.apk");
        clickLater(setUp, R.id.set_up_update);
        waitForToast("当前已是最新版本");

        server.setLatestVersion("1.1", "bdeyes.apk");
        clickLater(setUp, R.id.set_up_update);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm();
        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(setUp).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(install[0].getData().getPath());
        // The file name is the apk name plus the version plus ".apk": bdeyes.apk + 1.1 + .apk.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "apk/bdeyes.apk1.1.apk"), apk);
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("update bdeyes.apk 1.1"));
    }

    @Test
    public void profileShowsNameAndSavesSignature() throws Exception {
        String[] me = loginAs("2", "bee", PHONE);
        post("Appcenter/saveremark", "uid", me[0], "tokenid", me[1], "remark", "旧签名");
        SetUpActivity setUp = openSetUp();
        clickLater(setUp, R.id.set_up_remark);
        UserCenterActivity center = follow(setUp, UserCenterActivity.class);
        assertEquals("bee", text(center, R.id.uc_text_name));
        assertEquals("旧签名", text(center, R.id.uc_text_signature));
        clickLater(center, R.id.uc_rl_name);
        assertEquals("账号不可更改", ShadowToast.getTextOfLatestToast());

        clickLater(center, R.id.uc_rl_signature);
        // Robolectric starts nothing, so the editor is built from the recorded intent and its
        // result is handed back by hand.
        IntentForResult edit = shadowOf(center).getNextStartedActivityForResult();
        NickNameActivity nick = submit(Robolectric.buildActivity(NickNameActivity.class, edit.intent).setup().get(), "新签名");
        waitFor(nick::isFinishing);
        assertEquals("新签名", JSON.parseObject(brief(me, "data")).getString("remark"));
        shadowOf(center).receiveResult(edit.intent, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
        assertEquals("新签名", text(center, R.id.uc_text_signature));
        // setUp reloads its data even on a cancelled result.
        shadowOf(setUp).receiveResult(center.getIntent(), Activity.RESULT_CANCELED, null);
        waitFor(() -> text(setUp, R.id.set_up_remark).equals("新签名"));
    }

    @Test
    public void headPictureIsCroppedFramedShownAndUploaded() throws Exception {
        String[] me = loginAs("2", "bee", PHONE);
        SetUpActivity setUp = openSetUp();
        clickLater(setUp, R.id.set_up_head);
        UserCenterActivity center = follow(setUp, UserCenterActivity.class);
        IntentForResult camera = photoChoice(center, R.id.comment_photo_take);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The 800 px photo is written where the camera was told to save it.
        writeJpeg(new File(photo.getPath()), 800);
        shadowOf(center).receiveResult(camera.intent, Activity.RESULT_OK, null);

        IntentForResult crop = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(photo, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra("output");
        writeJpeg(new File(FileUtils.SDPATH, output.getLastPathSegment()), 480);    // /sdcard/bdsky on the device
        shadowOf(center).receiveResult(crop.intent, Activity.RESULT_OK, null);    // the crop answers through the file only
        ImageView head = (ImageView) center.findViewById(R.id.uc_img_head);
        Bitmap framed = ((BitmapDrawable) head.getDrawable()).getBitmap();
        // The shown picture keeps the cropped size: 480 × 480 = 230400 pixels.
        assertEquals(480 * 480, framed.getWidth() * framed.getHeight());

        // The upload has finished once the stored picture url is set.
        waitFor(() -> !PreferenceUtils.getPrefString(app(), "profile_image_url", "").isEmpty());
        String name = JSON.parseObject(brief(me, "data")).getString("user_image");
        assertEquals(name, PreferenceUtils.getPrefString(app(), "profile_image_url", ""));
        // The picture shown must be the one loaded from the server url, not the local file.
        waitFor(() -> shows(head, UrlPath.headImg + name));
        shadowOf(setUp).receiveResult(center.getIntent(), Activity.RESULT_CANCELED, null);
        waitFor(() -> shows((ImageView) setUp.findViewById(R.id.set_up_head), UrlPath.headImg + name));
    }

    @Test
    public void albumPickGoesToCropAndCancelledCropUploadsNothing() throws Exception {
        String[] me = loginAs("2", "bee", PHONE);
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        IntentForResult pick = photoChoice(center, R.id.comment_photo_ab);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The crop only receives this uri; nothing reads it here.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(center).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        shadowOf(center).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        Thread.sleep(200);    // an upload wrongly sent would have been answered
        // A cancelled crop leaves user_image empty.
        assertEquals("", JSON.parseObject(brief(me, "data")).getString("user_image"));
    }

    @Test
    public void feedbackRefusesEmptyTextThenIsStored() throws Exception {
        loginAs("2", "bee", PHONE);
        SetUpActivity setUp = openSetUp();
        clickLater(setUp, R.id.set_up_feedback);
        // Whitespace-only text counts as empty and keeps the screen open.
        NickNameActivity nick = submit(follow(setUp, NickNameActivity.class), "  ");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(nick.isFinishing());
        waitFor(submit(nick, "地图很好用")::isFinishing);
        // The server stored exactly one entry.
        assertEquals(Collections.singletonList("地图很好用"), server.feedback());
    }

    @Test
    public void explanationShowsItsText() throws Exception {
        loginAs("2", "bee", PHONE);
        SetUpActivity setUp = openSetUp();
        clickLater(setUp, R.id.rl_explain);
        ArrayList<View> found = new ArrayList<>();
        follow(setUp, ExplainActivity.class).getWindow().getDecorView()
                .findViewsWithText(found, "本软件用于", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    private JSONArray slots(String[] user) throws Exception {
        return JSON.parseObject(post("Apppower/family", "uid", user[0], "tokenid", user[1]))
                .getJSONObject("data").getJSONArray("oid");
    }

    private String buySlot(String[] user, String months) throws Exception {
        return JSON.parseObject(post("Apppower/glyadd", "uid", user[0], "tokenid", user[1], "end", months))
                .getJSONObject("data").getString("id");
    }

    /** Row i of the membership list, laid out as on a screen. */
    private static View row(DateVipActivity vip, int i) {
        View root = vip.getWindow().getDecorView();
        // ListView creates its children only when laid out; 480 × 800 matches the writeJpeg sizes
        // used elsewhere.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return ((ListView) vip.findViewById(R.id.lv_show)).getChildAt(i);
    }

    private static String rowText(DateVipActivity vip, int i, int id) {
        return ((TextView) row(vip, i).findViewById(id)).getText().toString();
    }

    /** 续费 on row i, then the duration in the popup, then the payment channel. */
    private static void renew(DateVipActivity vip, int i, int duration, int channel) {
        row(vip, i).findViewById(R.id.tv__buy).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(duration).performClick();
        ShadowDialog.getLatestDialog().findViewById(channel).performClick();
    }

    @Test
    public void membershipListsSlotsAndRenewsAfterPayment() throws Exception {
        String[] me = loginAs("1", "carol", PHONE);
        String[] dan = register("dan", PHONE2, "secret123");
        // Slot one (6 months) is bound to dan; slot two (1 month) stays empty.
        bind(me, dan, PHONE2, buySlot(me, "6"));
        buySlot(me, "1");
        SetUpActivity setUp = openSetUp();
        clickLater(setUp, R.id.rl_vip);
        DateVipActivity vip = follow(setUp, DateVipActivity.class);
        waitFor(() -> text(vip, R.id.top_text).equals("成员中心"));
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONArray slots = slots(me);
        for (int i = 0; i < 2; i++) {
            // The server gives seconds; × 1000 gives milliseconds, compared at minute precision.
            assertEquals(minutes.format(slots.getJSONObject(i).getLong("start") * 1000), rowText(vip, i, R.id.tv_startTime));
            assertEquals(minutes.format(slots.getJSONObject(i).getLong("end") * 1000), rowText(vip, i, R.id.tv_endTime));
        }
        assertEquals("dan", rowText(vip, 0, R.id.tv_name));
        assertEquals("暂无绑定用户", rowText(vip, 1, R.id.tv_name));

        renew(vip, 0, R.id.tv_six, R.id.btn_zhifubao);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败"));
        // A failed payment leaves every slot unchanged.
        assertEquals(slots.toString(), slots(me).toString());
        // Each entry holds row, duration view and months added.
        for (int[] bought : new int[][]{{0, R.id.tv_six, 6}, {1, R.id.tv_year, 12}}) {
            // The old end is read before paying; the wait below ends once it changes.
            String end = rowText(vip, bought[0], R.id.tv_endTime);
            BCPay.succeedNextPayment();
            renew(vip, bought[0], bought[1], R.id.btn_zhifubao);
            waitFor(() -> !rowText(vip, bought[0], R.id.tv_endTime).equals(end));
            assertEquals("续费成功", ShadowToast.getTextOfLatestToast());
            Calendar renewed = Calendar.getInstance();
            renewed.setTime(minutes.parse(end));
            // Expected end = old end + bought months, e.g. an end on 1 March plus 6 gives 1
            // September, same time.
            renewed.add(Calendar.MONTH, bought[2]);
            assertEquals(minutes.format(renewed.getTime()), rowText(vip, bought[0], R.id.tv_endTime));
        }
    }
}
