package com.galrovik.bdeyes.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galrovik.bdeyes.BackendTestBase;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.concurrent.Callable;

import cn.beecloud.BCPay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Levels, administrators of a level (add, replace, delete, paging), family slots and buying them. */
public class PermissionTest extends BackendTestBase {

    /** Registers a user whom inviter binds (into family slot oid if given); returns {uid, tokenid}. */
    private String[] bound(String[] inviter, String name, String phone, String... oid) throws Exception {
        // The account must exist before the invitation, because an unregistered phone is refused
        // (see the 操作失败 case below).
        String[] u = register(name, phone, "secret123");
        // An empty oid binds the user one level down instead of into a family slot.
        post("Apppower/addpower", "uid", inviter[0], "tokenid", inviter[1], "telphone", phone,
                "oid", oid.length > 0 ? oid[0] : "");
        accept(u);
        return u;
    }

    /** The user accepts its newest invitation; returns its text. */
    private String accept(String[] u) throws Exception {
        // Assumes element 0 is the invitation just sent. An empty news list throws here.
        JSONObject news = JSON.parseObject(post("Appcenter/getnews", "uid", u[0], "tokenid", u[1]))
                .getJSONArray("data").getJSONObject(0);
        post("Apppower/recepower", "uid", u[0], "tokenid", u[1], "xxid", news.getString("id"));
        return news.getString("content");
    }

    private String group(String[] u) throws Exception {
        // The group key of a user; after removal from a group it equals the user's own uid again.
        return JSON.parseObject(post("Apppower/cengji", "uid", u[0], "tokenid", u[1])).getJSONObject("data").getString("ordkey");
    }

    /**
     * Writes the same keys a real login stores, so screens opened afterwards act for this user.
     */
    private static void useLogin(String role, String[] u) {
        PreferenceUtils.setPrefString(app(), "role", role);
        PreferenceUtils.setPrefString(app(), "id", u[0]);
        PreferenceUtils.setPrefString(app(), "tokenid", u[1]);
    }

    /** The administrators of level 1 (right below the top). */
    private static PermissionCustomerActivity admins() {
        // sort "1" is the level right below the top.
        Intent intent = new Intent(app(), PermissionCustomerActivity.class).putExtra("sort", "1").putExtra("add", "yes");
        return Robolectric.buildActivity(PermissionCustomerActivity.class, intent).setup().get();
    }

    private static RecyclerView rows(Activity screen, int count) throws Exception {
        return rows(screen, R.id.per_cus_recyclerView, count);
    }

    /** Swipes row index to the left with touch events, then taps the option it shows. */
    private static void swipeAndTap(RecyclerView list, int index, int option) {
        View row = row(list, index);
        // The drag starts 10 px inside the list's right edge, halfway down the row, so every event
        // stays over that row.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves of 50 px, 20 ms apart, then the release at 250 px left after 120 ms. That is
        // a quick 250 px leftward swipe.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 50 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 250, y, 0));
        // Clicks the revealed option, then idles so its posted work runs.
        row.findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a phone into the open add/replace dialog and submits it; returns the dialog. */
    private static Dialog submitPhone(String phone) {
        // The latest dialog is the add or replace dialog opened just before this call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_cus_d_edit)).setText(phone);
        dialog.findViewById(R.id.add_cus_d_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Waits for "操作成功" of an add or replace, then until the list reload it starts has answered (its progress dialog closes). */
    private static void waitForSuccessAndReload() throws Exception {
        waitForToast("操作成功");
        // Taken right after the toast, the latest dialog is the progress dialog of the reload.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void levelsBelowOwnOpenTheirAdministrators() throws Exception {
        String[] boss = register("boss", "13800000001", "secret123");
        useLogin("4", bound(bound(boss, "one", "13800000002"), "two", "13800000003"));
        final PermissionManageActivity screen = Robolectric.buildActivity(PermissionManageActivity.class).setup().get();
        final ListView levels = (ListView) screen.findViewById(R.id.per_man_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return levels.getCount() == 3;
            }
        });
        // List children exist only after a layout pass; getChildAt below needs them.
        layout(screen);
        assertEquals("三级管理员", levels.getItemAtPosition(0));
        assertEquals("当前身份：二级管理员", text(screen, R.id.per_man_level));
        for (int i = 0; i < 2; i++) { // 三级 may be added to, 四级 not
            levels.performItemClick(levels.getChildAt(i), i, i);
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(PermissionCustomerActivity.class.getName(), next.getComponent().getClassName());
            // The user is 二级, so rows 0 and 1 are levels 3 and 4.
            assertEquals(String.valueOf(3 + i), next.getStringExtra("sort"));
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, Robolectric.buildActivity(PermissionCustomerActivity.class,
                    next).setup().get().findViewById(R.id.top_right).getVisibility());
        }
    }

    @Test
    public void addAdministratorByPhone() throws Exception {
        // An empty disk cache forces the head picture to be fetched from the server, which the
        // final wait observes.
        ImageLoader.getInstance().clearDiskCache();
        String[] boss = loginAs("2", "boss", "13800000001");
        String[] bob = register("bob", "13800000002", "secret123");
        // The uploaded bytes only need to exist; the server-given name is what the row's picture
        // url is built from.
        final String head = JSON.parseObject(postFiles("Appcenter/saveimage", new String[]{"uid", bob[0], "tokenid", bob[1]},
                "HEAD".getBytes())).getJSONObject("data").getString("user_image");
        PermissionCustomerActivity screen = admins();
        rows(screen, 0);
        click(screen, R.id.top_right);
        // A blank phone keeps the dialog open and only shows a toast.
        assertTrue(submitPhone(" ").isShowing());
        assertEquals("请填写手机号", ShadowToast.getTextOfLatestToast());
        // An unregistered number is refused by the server.
        submitPhone("13900000000");
        waitForToast("操作失败");
        Thread.sleep(350); // xUtils drops @Event clicks closer than 300 ms
        click(screen, R.id.top_right);
        submitPhone("13800000002");
        waitForSuccessAndReload(); // accepting before the reload answers would race it
        assertEquals("boss邀请您成为一级管理员", accept(bob));

        // The accepted member appears only after a refresh.
        pullToRefresh(rows(screen, 0));
        RecyclerView list = rows(screen, 1);
        assertEquals("bob", rowText(list, 0, R.id.tv_name));
        assertEquals("13800000002", rowText(list, 0, R.id.tv_phone));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fetched("http://app.server.example/Public/Uploads/head_portrait/" + head);
            }
        });
    }

    @Test
    public void swipeReplacesAndDeletes() throws Exception {
        String[] boss = loginAs("2", "boss", "13800000001");
        // Binding order fixes the rows: bob is row 0 and dave row 1, so swiping row 1 replaces
        // dave.
        String[] bob = bound(boss, "bob", "13800000002");
        bound(boss, "dave", "13800000004");
        String[] carol = register("carol", "13800000003", "secret123");
        PermissionCustomerActivity screen = admins();
        swipeAndTap(rows(screen, 2), 1, R.id.per_c_a_change);
        assertEquals("替换管理员", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.add_cus_d_title)).getText());
        submitPhone("13800000003");
        waitForSuccessAndReload();
        // The invitation names the administrator being replaced.
        assertEquals("boss邀请您接替dave成为一级管理员", accept(carol));
        pullToRefresh(rows(screen, 2));
        RecyclerView list = rows(screen, 2);
        // carol takes dave's row.
        assertEquals("carol", rowText(list, 1, R.id.tv_name));

        // Clears the earlier 操作成功, so the next wait needs a new toast.
        ShadowToast.reset();
        swipeAndTap(list, 0, R.id.per_c_a_delete);
        waitForToast("操作成功");
        assertEquals("carol", rowText(rows(screen, 1), 0, R.id.tv_name));
        // Deleting bob returns his group key to his own uid.
        assertEquals(bob[0], group(bob));
    }

    private static RecyclerView scrollToEnd(Activity screen, RecyclerView list, int expect) throws Exception {
        // Scrolling past the end starts loading the next page. The looper idle runs the posted
        // work, and the real-time sleep gives the request time to answer.
        list.scrollBy(0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(300);
        return rows(screen, expect);
    }

    @Test
    public void moreThanTenLoadPageByPageAndRefreshRestarts() throws Exception {
        String[] boss = loginAs("2", "boss", "13800000001");
        // i = 10..21 binds 12 users with phones 13900000010..13900000021. At ten per page that is
        // 10 rows, then 2, then an empty page.
        for (int i = 10; i < 22; i++) {
            bound(boss, "user" + i, "139000000" + i);
        }
        PermissionCustomerActivity screen = admins();
        RecyclerView list = scrollToEnd(screen, rows(screen, 10), 12);
        list = scrollToEnd(screen, list, 12); // page 3 is empty: nothing more
        assertEquals("user21", rowText(list, 11, R.id.tv_name));
        list.scrollToPosition(0);
        layout(screen);
        pullToRefresh(list);
        // A refresh starts again from page 1: 10 rows, user10 first.
        assertEquals("user10", rowText(rows(screen, 10), 0, R.id.tv_name));
        // Paging still reaches all 12 after the refresh.
        scrollToEnd(screen, list, 12);
    }

    // ---- family ----

    private String buySlot(String[] head) throws Exception {
        // "6" buys a six-month slot; the returned id is the slot's oid.
        return JSON.parseObject(post("Apppower/glyadd", "uid", head[0], "tokenid", head[1], "end", "6"))
                .getJSONObject("data").getString("id");
    }

    @Test
    public void familySlotAddAcceptAndDelete() throws Exception {
        String[] mom = loginAs("1", "mom", "13800000001");
        // This slot is used at the end to bind son into mom's family.
        String slot = buySlot(mom);
        // dad binds 13800000005 first, so mom's attempt with that number is refused.
        bound(register("dad", "13800000003", "secret123"), "taken", "13800000005");
        String[] kid = register("kid", "13800000002", "secret123");
        FamilyPowerActivity screen = Robolectric.buildActivity(FamilyPowerActivity.class).setup().get();
        // mom's one empty slot shows as a row offering 添加.
        TextView add = (TextView) row(rows(screen, 1), 0).findViewById(R.id.tv_add);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertTrue(add.getText().toString().contains("添加"));
        add.performClick();
        submitPhone("13800000005");
        waitForToast("该用户已被绑定");
        row(rows(screen, 1), 0).findViewById(R.id.tv_add).performClick();
        submitPhone("13800000002");
        waitForToast("操作成功，请等待对方确认");
        // The slot is filled only once the invitee accepts.
        assertEquals("mom邀请您加入家庭", accept(kid));

        pullToRefresh(rows(screen, 1));
        RecyclerView list = rows(screen, 1);
        assertEquals("kid", rowText(list, 0, R.id.tv_name));
        assertEquals("13800000002", rowText(list, 0, R.id.tv_phone));
        swipeAndTap(list, 0, R.id.per_c_a_delete);
        waitForToast("删除成功");
        // Removed from the family, kid's group key is again its own uid.
        assertEquals(kid[0], group(kid));
        list = rows(screen, 1);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_add).getVisibility());
        assertEquals("", rowText(list, 0, R.id.tv_name)); // the emptied slot shows no member

        // 购买 is offered only to the family's head
        useLogin("1", bound(mom, "son", "13800000006", slot));
        final FamilyPowerActivity member = Robolectric.buildActivity(FamilyPowerActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // top_buy is hidden only once the member's data has arrived, so the check waits
                // for it.
                return member.findViewById(R.id.top_buy).getVisibility() == View.GONE;
            }
        });
    }

    /** 购买 → a term → a payment channel. */
    private static void pay(FamilyPowerActivity screen, int term, int channel) throws Exception {
        Thread.sleep(350); // xUtils drops @Event clicks closer than 300 ms
        click(screen, R.id.top_buy);
        // The term popup is the latest popup window; the channel dialog comes from tapping a term.
        PopupWindow offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        offer.getContentView().findViewById(term).performClick();
        ShadowDialog.getLatestDialog().findViewById(channel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyingFailsUnpaidAndBuysWhenPaid() throws Exception {
        String[] mom = loginAs("1", "mom", "13800000001");
        FamilyPowerActivity screen = Robolectric.buildActivity(FamilyPowerActivity.class).setup().get();
        rows(screen, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.top_buy).getVisibility());
        pay(screen, R.id.tv_six, R.id.btn_zhifubao);
        // Without succeedNextPayment the payment ends in 支付失败.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
        pay(screen, R.id.tv_six, R.id.btn_weixin);
        assertEquals("您尚未安装微信或者安装的微信版本不支持", ShadowToast.getTextOfLatestToast());
        pay(screen, R.id.tv_year, R.id.btn_yinlian);
        AlertDialog plugin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(plugin.isShowing());
        // Closing the plugin prompt buys nothing: the family still has an empty oid list.
        plugin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(post("Apppower/family", "uid", mom[0], "tokenid", mom[1]).contains("\"oid\":[]"));

        BCPay.succeedNextPayment();
        pay(screen, R.id.tv_year, R.id.btn_zhifubao);
        waitForToast("支付成功");
        rows(screen, 1);
        JSONObject slot = JSON.parseObject(post("Apppower/family", "uid", mom[0], "tokenid", mom[1]))
                .getJSONObject("data").getJSONArray("oid").getJSONObject(0);
        // end and start are in seconds. A year is 31536000 s; divided by a 30-day month (2592000
        // s) this is 12 in integer division, and a 366-day year still gives 12.
        assertEquals(12, (slot.getLongValue("end") - slot.getLongValue("start")) / (30 * 24 * 3600));
    }
}
