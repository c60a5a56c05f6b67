/*
 * Runs a sign-up screen. Asking for a code builds a six-digit code on the device and has the
 * server text it to the entered number. After a successful send, the code and its send time are
 * kept in preferences along with the number. Submit checks the form, the 30-minute window and the
 * stored code and number, then asks the server whether the user name is free. If it is, the device
 * ID is read, after asking for READ_PHONE_STATE when needed, and the registration is posted. The
 * progress dialog field doubles as a flag that a submit is running: it is non-null only from
 * startProgressDialog until stopProgressDialog, and doPermissionGrantedStuffs registers only while
 * it is set.
 */
package com.galrovik.bdeyes.login;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.MainActivity;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.model.Login;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.StringUtils;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.widget.timer.TextUtil;
import com.galrovik.bdeyes.widget.timer.TimeCountUtil;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 注册
 */
@ContentView(R.layout.activity_registered)
public class RegisteredActivity extends BaseActivity {

    @ViewInject(R.id.top_text)
    private TextView top_text;

    @ViewInject(R.id.registed_account)
    private EditText registed_account;
    @ViewInject(R.id.registed_phone_num)
    private EditText registed_phone_num;
    @ViewInject(R.id.registed_code)
    private EditText registed_code;
    @ViewInject(R.id.registed_pass)
    private EditText registed_pass;
    @ViewInject(R.id.registed_pass1)
    private EditText registed_pass1;
    @ViewInject(R.id.registed_getcode)
    private TextView registed_getcode;

    /**
     * These are read again from the views on each press of the submit button, and registTask posts
     * the values from the most recent submit.
     */
    private String account; //账号
    private String phnum;   //手机号
    private String yzms; //手机验证码
    private String pass;  //密码
    private String pass1; //重复密码

    /**
     * Device ID posted as sjcode with the registration. It is filled at startup when readable, and
     * again after a permission grant.
     */
    private String sjcode; //手机唯一标识码
    /**
     * Set by initTime to "1" when the last sent code is older than 30 minutes and to "0"
     * otherwise. It keeps its old value if the stored time fails to parse.
     */
    private String sfcs="0";  //是否超时

    private CustomProgressDialog progressDialog = null;

    @Override
    public void initWidget() {

        top_text.setText("注册");

        // getDeviceId can throw when READ_PHONE_STATE is not held. The catch then starts the
        // permission flow, and because no progress dialog exists yet, a grant at this point only
        // fills sjcode.
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            sjcode = telephonyMgr.getDeviceId();
        }catch (Exception e){
            loadIMEI();
        }
    }

    @Event(value = {R.id.top_back ,R.id.registed_getcode ,R.id.registed_submit})
    private void widgetClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.top_back:
                finish();
                break;
            //获取验证码
            case R.id.registed_getcode:
                // The number is checked first, so an invalid entry neither starts the countdown
                // nor sends a request.
                phnum = registed_phone_num.getText().toString().trim();
                String result="";
                if(!StringUtils.isMobileNO(phnum)){
                    ToastUtil.TextToast(RegisteredActivity.this,"手机号错误");
                    return;
                }

                // The countdown on the get-code view is started before the request is sent, so it
                // runs whether the send succeeds or fails.
                final TimeCountUtil timeCountUtil = new TimeCountUtil(RegisteredActivity.this, 60000, 1000,registed_getcode);
                timeCountUtil.start();

                // Six draws of nextInt(10) are appended as text, giving for example "048213".
                // Building a string keeps leading zeros that a number would drop.
                Random rad=new SecureRandom();
                for(int i=0;i<6;i++){
                    result = result + rad.nextInt(10);
                }
                Log.d("=====",phnum);
                // The number is stored as soon as a send is attempted, while the code and its time
                // are stored only when the server reports success, as yzmtask shows.
                PreferenceUtils.setPrefString(RegisteredActivity.this,"yzmphone",phnum);
                yzmtask(phnum,result);

                break;
            //注册按钮
            case R.id.registed_submit:
                account = registed_account.getText().toString().trim();
                phnum = registed_phone_num.getText().toString().trim();
                yzms = registed_code.getText().toString().trim();
                pass = registed_pass.getText().toString().trim();
                pass1 = registed_pass1.getText().toString().trim();

                if(TextUtil.isEmpty(account) || TextUtil.isEmpty(phnum) || TextUtil.isEmpty(pass)){
                    ToastUtil.TextToast(RegisteredActivity.this,"数据不能为空");
                    return;
                }

                // The length is taken after trim, so "  abc123  " counts as 6 characters and
                // passes.
                if (pass.length()<6 || pass.length()>16){
                    ToastUtil.TextToast(RegisteredActivity.this,"密码6-16位");
                    return;
                }

                if (!pass.equals(pass1)){
                    ToastUtil.TextToast(RegisteredActivity.this,"两次密码输入不一致");
                    return;
                }

                // 上次短信码
                String oldyzm = PreferenceUtils.getPrefString(RegisteredActivity.this,"yzm","");
                String yzmphone = PreferenceUtils.getPrefString(RegisteredActivity.this,"yzmphone","");

                if(!StringUtils.isMobileNO(phnum)){
                    ToastUtil.TextToast(RegisteredActivity.this,"手机号错误");
                    return;
                }
                // initTime recomputes sfcs right before it is read, so the timeout reflects the
                // current time rather than an earlier submit. The checks then run in order:
                // timeout, code, number.
                initTime();
                if (sfcs.equals("1")){
                    ToastUtil.TextToast(RegisteredActivity.this,"验证码超时");
                    return;
                }
                // oldyzm is the code from the last successful send. Together with the number check
                // below, a code sent to one number is refused for any other number.
                if (!oldyzm.equals(yzms)){
                    ToastUtil.TextToast(RegisteredActivity.this,"请检查验证码是否正确");
                    return;
                }
                if (!yzmphone.equals(phnum)){
                    ToastUtil.TextToast(RegisteredActivity.this,"手机号与验证码不匹配");
                    return;
                }


                // The non-cancellable dialog stays up through the name check, any permission
                // prompt and the registration, until a failure path calls stopProgressDialog or
                // the screen finishes.
                startProgressDialog();
                progressDialog.setCancelable(false);
                validateTask();
                break;
        }
    }

    //比较时间差
    private void initTime(){
        // With no stored send time, sfcs is reset to "0". Otherwise both times are parsed with the
        // pattern below, and a parse failure is caught silently.
        String oldtime = PreferenceUtils.getPrefString(RegisteredActivity.this,"yzmsj","");

        if (oldtime != null && !"".equals(oldtime)){
            String nowtime = StringUtils.nowTime();

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date d1 = df.parse(nowtime);
                Date d2 = df.parse(oldtime);
                long diff = d1.getTime() - d2.getTime();//这样得到的差值是毫秒级别
                // diff / 60000 gives whole minutes. For a code sent at 10:00:00, a check at
                // 10:30:59 gives 30 and is still valid, while 10:31:00 gives 31 and marks a
                // timeout.
                long days = diff / (1000 * 60 );

                if (days>30){
                    sfcs="1";
                }else {
                    sfcs="0";
                }
            } catch (Exception e) {

            }
        }else{
            sfcs="0";
        }

    }

    /**短信验证码
     *
     * @param sji  手机号
     * @param yanzm 验证码
     */
    private void yzmtask(String sji, final String yanzm){
        // Posts dm=send with the number and the locally made code, so the server only delivers it.
        // A failed send leaves the previously stored code and time in place, so an earlier code
        // can still be accepted on submit.
        RequestParams entity = new RequestParams(UrlPath.regist_code);
        entity.addBodyParameter("dm", "send");
        entity.addBodyParameter("username", sji);
        entity.addBodyParameter("num", yanzm);

        x.http().post(entity, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {

                Log.i("TAG", "结果：" + result);
                try {
                    if (JsonDealTool.retString(result, "status").equals("1")) {
                        ToastUtil.TextToast(RegisteredActivity.this, "发送成功");
                        PreferenceUtils.setPrefString(RegisteredActivity.this,"yzm",yanzm);
                        PreferenceUtils.setPrefString(RegisteredActivity.this,"yzmsj",StringUtils.nowTime());
                    } else {
                        ToastUtil.TextToast(RegisteredActivity.this, "发送失败");
                    }
                } catch (JSONException e) {
                    ToastUtil.TextToast(RegisteredActivity.this, "发送失败");
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(RegisteredActivity.this,"发送失败");
                return;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /** 验证账户是否存在
     *
     */
    private void validateTask() {
        // Only the user name is sent. Status "1" continues to loadIMEI, which reaches registTask
        // either directly or after a permission grant.
        RequestParams entity = new RequestParams(UrlPath.validataregist);
        entity.addBodyParameter("username", account);

        x.http().post(entity, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.d("=====",result);
                try {

                    String status =  JsonDealTool.retString(result, "status");
                    String data =  JsonDealTool.retString(result, "data");

                    if(status.equals("1")){
                        loadIMEI();
                    }else {
                        // Any other status hides the dialog. Data codes 10006 and 10009 each get
                        // their own message, and any other code shows nothing.
                        stopProgressDialog();

                        if (data.equals("10006")){
                            ToastUtil.TextToast(RegisteredActivity.this,"用户名不合法");
                        }else if(data.equals("10009")){
                            ToastUtil.TextToast(RegisteredActivity.this,"用户名已存在");
                        }

                    }

                } catch (JSONException e) {
                    stopProgressDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                stopProgressDialog();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**注册
     *
     */
    private void registTask(){
        // Posts the phone, user name, password and sjcode taken at the last submit.
        RequestParams entity = new RequestParams(UrlPath.regist);
        entity.addBodyParameter("telphone", phnum);
        entity.addBodyParameter("username", account);
        entity.addBodyParameter("password", pass);
        entity.addBodyParameter("sjcode", sjcode);

        x.http().post(entity, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    String status =  JsonDealTool.retString(result, "status");
                    String data =  JsonDealTool.retString(result, "data");

                    if(status.equals("1")){

                        // The data field is parsed into Login. Its uid is saved under "id", which
                        // SelectCustomerActivity checks together with "role" to skip straight to
                        // the main screen on later launches.
                        Login login = JsonDealTool.json2Bean(data,Login.class);
                        PreferenceUtils.setPrefString(RegisteredActivity.this,"id",login.getUid());
                        PreferenceUtils.setPrefString(RegisteredActivity.this,"name",account);

                        PreferenceUtils.setPrefString(RegisteredActivity.this,"tokenid",login.getTokenid());
                        stopProgressDialog();

                        // Both screens are finished through their static instances so that neither
                        // is left in the back stack under the main screen.
                        SelectCustomerActivity.instance.finish();
                        LoginActivity.instance.finish();

                        // 注册成功自动登录，然后转入主页
                        Intent intent = new Intent(RegisteredActivity.this, MainActivity.class);
                        startActivity(intent);
                        RegisteredActivity.this.finish();

                    }else {
                        // A status other than "1" only hides the dialog and shows no message.
                        stopProgressDialog();
                    }

                } catch (JSONException e) {
                    stopProgressDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                stopProgressDialog();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /** 判断权限
     *
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;
    /**
     * Both initWidget's fallback and a successful name check arrive here. If the permission is
     * already held, the ID is read at once; otherwise it is requested.
     */
    public void loadIMEI() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            requestReadPhoneStatePermission();
        } else {
            doPermissionGrantedStuffs();
        }
    }

    private void requestReadPhoneStatePermission() {
        // This returns true after an earlier denial. The explanation dialog cannot be dismissed
        // except through its button, which then shows the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_PHONE_STATE)) {

            new AlertDialog.Builder(this)
                    .setTitle("Permission Request")
                    .setMessage("正在请求您手机唯一标识(请同意)")
                    .setCancelable(false)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(RegisteredActivity.this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // Only request code 0 is handled. A single granted result is required, so an empty
                // result array counts as a denial.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    doPermissionGrantedStuffs();
                } else {
                    // A denial clears the dialog, which ends the current submit, so the user must
                    // press submit again after granting.
                    stopProgressDialog();
                    String s = "正在请求您手机唯一标识(请同意)";
                    alertAlert(s);
                }
                return;
            }
        }
    }

    /**
     * Shows msg with a single button that only closes the dialog. It does not ask for the
     * permission again.
     */
    private void alertAlert(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("Permission Request")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
    public void doPermissionGrantedStuffs() {
        // The ID read here replaces any earlier sjcode and is what registTask posts.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        sjcode = tm.getDeviceId();
        // a grant asked for at start, before any submit, sends no registration
        if (progressDialog != null) {
            registTask();
        }
    }

    /** 设置加载条
     *
     */
    private void startProgressDialog() {
        // The dialog is built once and reused while the field is non-null. stopProgressDialog sets
        // the field back to null, so the next start builds a fresh one.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("正在加载");
        }

        progressDialog.show();
    }

    private void stopProgressDialog() {

        // The null check makes repeated calls, or a call before any start, do nothing.
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
