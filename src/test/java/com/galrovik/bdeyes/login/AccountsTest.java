package com.galrovik.bdeyes.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.galrovik.bdeyes.BackendTestBase;
import com.galrovik.bdeyes.MainActivity;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: choosing a role, registering, logging in and changing the password, through the screens. */
public class AccountsTest extends BackendTestBase {
    /**
     * Two distinct phone numbers: PHONE for the user under test, OTHER for a second account or a
     * phone that does not match the code.
     */
    private static final String PHONE = "13800000001", OTHER = "13900000002";
    private SelectCustomerActivity select;

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String pref(String key) {
        return PreferenceUtils.getPrefString(app(), key, "");
    }

    /**
     * Tells "1" (the login is accepted) from "0" (it is refused), so a test can check a password
     * change without going through the screens.
     */
    private String entryStatus(String name, String password) throws Exception {
        return JSON.parseObject(post("Applogin/entry", "user_name", name, "password", password)).getString("status");
    }

    /** Role screen → 企业 → the login screen it opens; the phone id is allowed, as a person would. */
    private LoginActivity openLogin() throws Exception {
        // Granting first means the login screen has no phone-id request to answer, so the login
        // runs straight through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Kept in a field so the tests can check that this screen also finishes once the user gets
        // into main.
        select = Robolectric.buildActivity(SelectCustomerActivity.class).setup().get();
        clickLater(select, R.id.sel_cus_company);
        return follow(select, LoginActivity.class);
    }

    private static void logIn(LoginActivity login, String name, String password) throws Exception {
        type(login, R.id.login_account, name);
        type(login, R.id.login_pass, password);
        clickLater(login, R.id.login_submit);
    }

    /** Types the phone and taps 获取验证码: the button counts down and the server gets the code. */
    private String requestCode(Activity a, String phone) throws Exception {
        type(a, R.id.registed_phone_num, phone);
        clickLater(a, R.id.registed_getcode);
        TextView button = (TextView) a.findViewById(R.id.registed_getcode);
        // Checked right after the tap, before any reply comes back: the countdown starts on the
        // tap itself.
        assertFalse(button.isEnabled());
        assertEquals("60秒", button.getText().toString());
        // The code exists on the server only once the send has succeeded, so it is read after the
        // toast.
        waitForToast("发送成功");
        return server.smsCode(phone);
    }

    /** Waits for the screen's next phone-id request after the one seen, and answers it as the user would. */
    private static void answerPhoneId(Activity a, PermissionsRequest seen, boolean allow) throws Exception {
        // Compares by identity with the request already seen; passing null accepts the first
        // request that is made.
        waitFor(() -> shadowOf(a).getLastRequestedPermission() != seen);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Granted before the result is delivered, so a permission check inside the handler agrees
        // with the answer.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Runs the work the result handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True while a CustomProgressDialog is up, which means the screen is still holding a request
     * and waiting for the phone id.
     */
    private static boolean waiting() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof CustomProgressDialog && d.isShowing()) return true;
        return false;
    }

    @Test
    public void chooseRoleStoresItAndOpensLogin() throws Exception {
        SelectCustomerActivity select = Robolectric.buildActivity(SelectCustomerActivity.class).setup().get();
        int[] buttons = {R.id.sel_cus_police, R.id.sel_cus_government, R.id.sel_cus_company, R.id.sel_cus_family};
        for (int i = 0; i < buttons.length; i++) {
            clickLater(select, buttons[i]);
            // Buttons map to roles in reverse order: police is "4" and family is "1"; for example
            // i=0 gives "4".
            assertEquals(String.valueOf(4 - i), pref("role"));
            // Taking the next started activity removes it, so each pass of the loop sees only its
            // own start.
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void roleScreenIsSkippedOnlyWithRoleAndId() {
        // A stored role alone does not skip the role screen; a stored role together with an id
        // sends the user to main.
        PreferenceUtils.setPrefString(app(), "role", "2");
        Activity chosenOnly = Robolectric.buildActivity(SelectCustomerActivity.class).setup().get();
        assertFalse(chosenOnly.isFinishing());
        assertNull(shadowOf(chosenOnly).getNextStartedActivity());

        PreferenceUtils.setPrefString(app(), "id", "1");
        Activity loggedIn = Robolectric.buildActivity(SelectCustomerActivity.class).setup().get();
        assertTrue(loggedIn.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(loggedIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerCreatesUserAndOpensMain() throws Exception {
        LoginActivity login = openLogin();
        clickLater(login, R.id.login_registered);
        RegisteredActivity reg = follow(login, RegisteredActivity.class);
        type(reg, R.id.registed_account, "bob");
        type(reg, R.id.registed_code, requestCode(reg, PHONE));
        type(reg, R.id.registed_pass, "secret1");
        type(reg, R.id.registed_pass1, "secret1");
        clickLater(reg, R.id.registed_submit);
        waitFor(reg::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        // A successful register also closes the login and role screens behind it.
        assertTrue(login.isFinishing() && select.isFinishing());
        String uid = JSON.parseObject(post("Applogin/entry", "user_name", "bob", "password", "secret1"))
                .getJSONObject("data").getString("uid");
        assertEquals(uid, pref("id"));
        assertEquals("bob", pref("name"));
        assertEquals(PHONE, JSON.parseObject(post("Appcenter/userbrief", "uid", uid, "tokenid", pref("tokenid")))
                .getJSONObject("data").getString("telphone"));
    }

    @Test
    public void registerRefusesBadPhoneAndBadForms() throws Exception {
        // Takes the name bob with a different phone, so the final submit below fails with
        // "用户名已存在".
        register("bob", OTHER, "secret123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RegisteredActivity reg = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
        // Ten digits: this is refused before any request, so the button stays enabled and no code
        // is stored.
        type(reg, R.id.registed_phone_num, "1380000000");
        clickLater(reg, R.id.registed_getcode);
        assertEquals("手机号错误", ShadowToast.getTextOfLatestToast());
        assertTrue(reg.findViewById(R.id.registed_getcode).isEnabled());
        assertNull(server.smsCode("1380000000"));

        // Each row fails exactly one check, in the order the screen checks them: empty fields,
        // password length, the two passwords matching, then the code. The first three rows leave
        // the code empty, which shows those checks come before the code check.
        String[][] forms = {                // name, phone, code, password, again -> toast
                {"", PHONE, "", "secret1", "secret1", "数据不能为空"},
                {"bob", PHONE, "", "12345", "12345", "密码6-16位"},
                {"bob", PHONE, "", "secret1", "secret2", "两次密码输入不一致"},
                {"bob", PHONE, "000000", "secret1", "secret1", "请检查验证码是否正确"}};
        for (String[] f : forms) {
            type(reg, R.id.registed_account, f[0]);
            type(reg, R.id.registed_phone_num, f[1]);
            type(reg, R.id.registed_code, f[2]);
            type(reg, R.id.registed_pass, f[3]);
            type(reg, R.id.registed_pass1, f[4]);
            clickLater(reg, R.id.registed_submit);
            assertEquals(f[5], ShadowToast.getTextOfLatestToast());
        }
        type(reg, R.id.registed_code, requestCode(reg, PHONE));
        // Waits past the 60-second countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));    // the count ends: the button is back
        assertEquals("获取验证码", text(reg, R.id.registed_getcode));
        assertTrue(reg.findViewById(R.id.registed_getcode).isEnabled());
        clickLater(reg, R.id.registed_submit);
        waitForToast("用户名已存在");
        assertFalse(reg.isFinishing());
        // A refused register stores no login.
        assertEquals("", pref("id"));
    }

    @Test
    public void phoneIdRefusedAfterRegisterSubmitEndsTheWait() throws Exception {
        RegisteredActivity reg = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
        // Permission is not granted here, so the screen asks at start; the request made after
        // submit is told apart from this one.
        PermissionsRequest atStart = shadowOf(reg).getLastRequestedPermission();
        type(reg, R.id.registed_account, "bob");
        type(reg, R.id.registed_code, requestCode(reg, PHONE));
        type(reg, R.id.registed_pass, "secret1");
        type(reg, R.id.registed_pass1, "secret1");
        clickLater(reg, R.id.registed_submit);
        assertTrue(waiting());
        answerPhoneId(reg, atStart, false);
        assertFalse(waiting());
        assertEquals("", pref("id"));
    }

    @Test
    public void logInStoresLoginAndOpensMain() throws Exception {
        // Clears the push tags so the check below sees only the tag that login sets.
        JPushInterface.setTags(app(), Collections.<String>emptySet(), null);
        String uid = register("dave", PHONE, "secret123")[0];
        LoginActivity login = openLogin();
        logIn(login, "dave", "secret123");
        waitFor(login::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(select.isFinishing());
        assertEquals(uid, pref("id"));
        assertEquals("dave", pref("name"));
        assertEquals("1", JSON.parseObject(post("Appcenter/userbrief", "uid", uid, "tokenid", pref("tokenid"))).getString("status"));
        assertEquals(Collections.singleton(uid), JPushInterface.getTags(app()));
        // A new login screen is filled in with the last account name.
        assertEquals("dave", text(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.login_account));
    }

    @Test
    public void phoneIdGrantedAtStartSendsNoLoginAndRefusedAfterSubmitEndsTheWait() throws Exception {
        register("dave", PHONE, "secret123");
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // With the device id unreadable at start, the grant that follows is the only path that
        // could send a login.
        shadowOf(phone).setReadPhoneStatePermission(false);    // the device id can't be read at start
        select = Robolectric.buildActivity(SelectCustomerActivity.class).setup().get();
        clickLater(select, R.id.sel_cus_company);
        LoginActivity login = follow(select, LoginActivity.class);
        shadowOf(phone).setReadPhoneStatePermission(true);
        answerPhoneId(login, null, true);
        logIn(login, "dave", "secret123");    // answered after any login that the grant sent
        waitFor(login::isFinishing);
        // No toast shows: the grant sent no failed or duplicate login.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Denied again, so submitting asks for the phone id, and refusing it must end the wait
        // without leaving the screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "dave", "secret123");
        assertTrue(waiting());
        answerPhoneId(login, null, false);
        assertFalse(waiting());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logInRefusesEmptyShortAndWrongPassword() throws Exception {
        register("dave", PHONE, "secret123");
        LoginActivity login = openLogin();
        // Empty and short passwords are refused locally; only the wrong password reaches the
        // server.
        logIn(login, "dave", "");
        assertEquals("账号密码不能为空", ShadowToast.getTextOfLatestToast());
        logIn(login, "dave", "12345");
        assertEquals("密码6-16位", ShadowToast.getTextOfLatestToast());
        logIn(login, "dave", "secret124");
        waitForToast("用户名或密码错误");
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", pref("id"));
    }

    @Test
    public void changePasswordWithCodeSentToPhone() throws Exception {
        register("erin", PHONE, "secret123");
        LoginActivity login = openLogin();
        clickLater(login, R.id.login_forget);
        ModifyAccountActivity modify = follow(login, ModifyAccountActivity.class);
        type(modify, R.id.registed_code, requestCode(modify, PHONE));
        type(modify, R.id.registed_pass, "newpass1");
        click(modify, R.id.registed_submit);
        waitForToast("密码修改成功");
        assertTrue(modify.isFinishing());

        // The old password is now refused.
        assertEquals("0", entryStatus("erin", "secret123"));
        logIn(login, "erin", "newpass1");
        waitFor(login::isFinishing);
    }

    @Test
    public void changePasswordRefusesWrongCodeOtherPhoneAndOldCode() throws Exception {
        register("erin", PHONE, "secret123");
        register("fay", OTHER, "secret123");
        ModifyAccountActivity modify = Robolectric.buildActivity(ModifyAccountActivity.class).setup().get();
        String code = requestCode(modify, PHONE);
        type(modify, R.id.registed_pass, "newpass1");
        // Any code other than the real one.
        type(modify, R.id.registed_code, code.equals("000000") ? "111111" : "000000");
        click(modify, R.id.registed_submit);
        assertEquals("请检查验证码是否正确", ShadowToast.getTextOfLatestToast());
        type(modify, R.id.registed_code, code);
        type(modify, R.id.registed_phone_num, OTHER);
        click(modify, R.id.registed_submit);
        assertEquals("手机号与验证码不匹配", ShadowToast.getTextOfLatestToast());
        type(modify, R.id.registed_phone_num, PHONE);
        // Moves the stored send time 31 minutes back, which the screen treats as expired; the date
        // pattern must match the format the app stores.
        PreferenceUtils.setPrefString(app(), "yzmsj", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 31 * 60000)));
        click(modify, R.id.registed_submit);
        assertEquals("验证码超时", ShadowToast.getTextOfLatestToast());

        // Gives any request that was sent time to arrive; the statuses of "1" below show both
        // passwords are unchanged.
        Thread.sleep(200);    // a request that was wrongly sent would have landed
        assertFalse(modify.isFinishing());
        assertEquals("1", entryStatus("erin", "secret123"));
        assertEquals("1", entryStatus("fay", "secret123"));
    }
}
