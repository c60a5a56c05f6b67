/*
 * Signs a user in. The account field is prefilled from the "main" preferences and the password is
 * checked locally. Submitting first makes sure READ_PHONE_STATE is held, so the device ID can be
 * read and posted with the credentials. The role saved in PreferenceUtils picks the module string
 * sent to the server. The progress dialog also marks a submit in progress:
 * doPermissionGrantedStuffs only posts the login while the dialog exists, and every failure path
 * clears it. A successful reply stores the user id, name and token, tags the device in JPush with
 * the id, and opens MainActivity.
 */
package com.galrovik.bdeyes.login;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.MainActivity;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.model.Login;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.widget.timer.TextUtil;

import java.util.HashSet;
import java.util.Set;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {


    @ViewInject(R.id.top_text)
    private TextView top_text;
    @ViewInject(R.id.login_account)
    private EditText login_account;
    @ViewInject(R.id.login_pass)
    private EditText login_pass;
    /**
     * Trimmed copies of the two fields, taken at submit. doPermissionGrantedStuffs reads them
     * later, possibly after a permission prompt, so the submit path sets them before it calls
     * loadIMEI.
     */
    private String user_name;
    private String pass;
    /**
     * Device ID from TelephonyManager, posted as sjcode. It is read in initWidget when allowed,
     * and read again just before every login.
     */
    private String sjcode;
    private String role;
    /**
     * Non-null only between startProgressDialog and stopProgressDialog. That is what tells
     * doPermissionGrantedStuffs whether a login was asked for.
     */
    private CustomProgressDialog progressDialog = null;
    private String account;
    /**
     * Derived from role in initWidget; it stays null when role is not one of "1" to "4".
     */
    private String module;
    /**
     * Private "main" preferences holding the last account that was submitted.
     */
    private SharedPreferences settings;
    /**
     * Static reference, set to this screen in initWidget.
     */
    static LoginActivity instance;
    private final String TAG = "TAG";
    /**
     * Request code for the permission request; onRequestPermissionsResult only acts on this value.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;


    @Override
    public void initWidget() {
        top_text.setText("登录");
        // The default "" keeps the equals checks below from throwing when no role was stored.
        role = PreferenceUtils.getPrefString(this, "role", "");
        settings = getSharedPreferences("main", MODE_PRIVATE);
        account = settings.getString("account", "");
        Log.i(TAG, "get account: " + account);
        if (!TextUtil.isEmpty(account)) {
            login_account.setText(account);
        }

        instance = this;
        // getDeviceId throws when READ_PHONE_STATE is not granted, and the catch then starts the
        // permission flow. No dialog exists yet, so a grant here only fills sjcode.
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            sjcode = telephonyMgr.getDeviceId();
        } catch (Exception e) {
            loadIMEI();
        }
        // A role outside "1" to "4" matches no branch, so module stays null and is posted that
        // way.
        if (role.equals("1")) {
            module = "family";
        } else if (role.equals("2")) {
            module = "compang";
        } else if (role.equals("3")) {
            module = "official";
        } else if (role.equals("4")) {
            module = "police";
        }
    }

    @Event(value = {R.id.top_back, R.id.login_submit, R.id.login_registered, R.id.login_forget})
    private void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.login_forget:
                Intent intent2 = new Intent(this, ModifyAccountActivity.class);
                startActivity(intent2);
                break;
            case R.id.login_submit:
                // Both fields are trimmed, so a password made only of spaces counts as empty, and
                // surrounding spaces don't count toward the length.
                user_name = login_account.getText().toString().trim();
                pass = login_pass.getText().toString().trim();
                if (TextUtil.isEmpty(user_name) || TextUtil.isEmpty(pass)) {
                    ToastUtil.TextToast(this, "账号密码不能为空");
                } else if (pass.length() < 6 || pass.length() > 16) {
                    ToastUtil.TextToast(this, "密码6-16位");
                } else {
                    //提交
                    startProgressDialog();
                    // The dialog is shown before the permission check and made non-cancelable. It
                    // stays up while the user answers a permission prompt and marks the submit as
                    // pending.
                    progressDialog.setCancelable(false);
                    // commit writes synchronously, so the read on the next line returns the name
                    // just saved; initWidget uses it to prefill the field next time.
                    settings.edit().putString("account", user_name).commit();
                    account = settings.getString("account", "");
                    Log.i(TAG, "account: " + account);
                    // The login is not posted here. loadIMEI either reads the device ID and logs
                    // in at once, or asks for the permission and logs in from
                    // onRequestPermissionsResult.
                    loadIMEI();
                }
                break;
            case R.id.login_registered:
                Intent intent = new Intent(this, RegisteredActivity.class);
                startActivity(intent);
                break;
        }
    }

    //登录
    private void registTask(String user_name, String password) {
        // Posts the credentials, device ID and module as form fields to UrlPath.login. The
        // user_name parameter shadows the field, and the parameter is what gets saved as the name.
        RequestParams params = new RequestParams(UrlPath.login);
        params.addBodyParameter("user_name", user_name);
        params.addBodyParameter("password", password);
        params.addBodyParameter("sjcode", sjcode);
        params.addBodyParameter("module", module);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The reply carries status and data. Status "1" means data holds the Login
                    // object; otherwise data holds an error code.
                    String status = JsonDealTool.retString(result, "status");
                    String data = JsonDealTool.retString(result, "data");
                    if (status.equals("1")) {
                        Login obj = JsonDealTool.json2Bean(data, Login.class);
                        PreferenceUtils.setPrefString(LoginActivity.this, "id", obj.getUid());
                        PreferenceUtils.setPrefString(LoginActivity.this, "name", user_name);
                        PreferenceUtils.setPrefString(LoginActivity.this, "tokenid", obj.getTokenid());
                        stopProgressDialog();

                        // The device is tagged in JPush with a single tag, the user id; the
                        // callback only logs.
                        Set<String> strings = new HashSet<String>();
                        strings.add(obj.getUid());
                        JPushInterface.setTags(LoginActivity.this, strings, new TagAliasCallback() {
                            @Override
                            public void gotResult(int i, String s, Set<String> set) {
                                Log.i(TAG, "setTags: i");
                            }
                        });
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        LoginActivity.this.finish();
                        // Also finishes the screen held in SelectCustomerActivity's static
                        // instance field, so that field must be set whenever a login here
                        // succeeds.
                        SelectCustomerActivity.instance.finish();
                    } else {

                        stopProgressDialog();
                        // Error code "10018" gets the generic failure message; every other code is
                        // reported as a wrong user name or password.
                        if (data.equals("10018")) {
                            ToastUtil.TextToast(LoginActivity.this, "登录失败");
                        } else {
                            ToastUtil.TextToast(LoginActivity.this, "用户名或密码错误");
                        }

                    }
                } catch (JSONException e) {
                    stopProgressDialog();
                    ToastUtil.TextToast(LoginActivity.this, "登录失败");
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network or server errors also clear the dialog, so the user can submit again.
                ToastUtil.TextToast(LoginActivity.this, "登录失败");
                stopProgressDialog();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Called from both initWidget and submit. When the permission is already granted it goes
     * straight on; otherwise the result arrives later in onRequestPermissionsResult.
     */
    public void loadIMEI() {
        // Check if the READ_PHONE_STATE permission is already available.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // READ_PHONE_STATE permission has not been granted.
            requestReadPhoneStatePermission();
        } else {
            doPermissionGrantedStuffs();
        }
    }

    private void requestReadPhoneStatePermission() {


        // True when the user denied the permission before without choosing not to be asked again.
        // The user then sees an explanation whose only button makes the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            // Provide an additional rationale to the user.
            new AlertDialog.Builder(this)
                    .setTitle("Permission Request")
                    .setMessage("正在请求您手机唯一标识(请同意)")
                    .setCancelable(false)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{
                                            Manifest.permission.READ_PHONE_STATE},
                                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);

                        }
                    })

                    .show();
        } else {

            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // grantResults is empty when the request is interrupted; that fails the length check and
        // is handled as a denial.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            // Received permission result for READ_PHONE_STATE permission.
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // READ_PHONE_STATE permission has been granted, proceed with login
                doPermissionGrantedStuffs();
            } else {
                // A denial ends the pending submit by clearing the dialog, so the user must press
                // submit again to retry.
                stopProgressDialog();
                alertAlert("正在请求您手机唯一标识(请同意)");
            }
        }

    }


    /**
     * Shows a non-cancelable notice whose button only closes it; no new permission request is
     * made.
     */
    private void alertAlert(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("Permission Request")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }

    /**
     * Reads the device ID now that the permission is held, then logs in with the field values
     * saved at submit.
     */
    public void doPermissionGrantedStuffs() {
        //Have an  object of TelephonyManager
        TelephonyManager tm =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
        //Get IMEI Number of Phone
        sjcode = tm.getDeviceId();

        // a grant asked for at start, before any submit, sends no login
        if (progressDialog != null) {
            registTask(user_name, pass);
        }

    }


    /**
     * Reuses an existing dialog, so calling it twice shows the same one.
     */
    private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("正在登录");
        }

        progressDialog.show();
    }

    /**
     * Nulling the field after dismissing turns off the pending-login marker that
     * doPermissionGrantedStuffs checks.
     */
    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
