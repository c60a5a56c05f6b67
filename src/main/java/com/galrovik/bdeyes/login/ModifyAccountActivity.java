/*
 * Resets a password by phone. The code button generates a six-digit code on the device and posts
 * it with the phone number; submit checks the typed code against it, then posts the new password.
 * The two steps share state only through PreferenceUtils keys. "yzmphone" holds the phone the code
 * was requested for, "yzm" the code, and "yzmsj" the send time; the last two are written only
 * after a successful send. initTime turns the stored time into the sfcs flag, which submit reads
 * right after calling it.
 */
package com.galrovik.bdeyes.login;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.R;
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

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

@ContentView(R.layout.activity_modify_account)
public class ModifyAccountActivity extends BaseActivity implements View.OnClickListener {
    private ImageView top_back;
    private TextView top_text;
    private TextView registed_submit;
    private EditText registed_phone_num;
    private EditText registed_code;
    private TextView registed_getcode;
    private String phnum;
    private String yzms;
    private String pass;
    private EditText registed_pass;
    private CustomProgressDialog progressDialog = null;
    /**
     * "1" once the stored send time is more than 30 minutes old, "0" otherwise. It is only current
     * right after initTime runs.
     */
    private String sfcs = "0";

    @Override
    public void initWidget() {
        top_back = (ImageView) findViewById(R.id.top_back);
        registed_submit = (TextView) findViewById(R.id.registed_submit);
        top_text = (TextView) findViewById(R.id.top_text);
        top_text.setText("修改密码");
        registed_phone_num = (EditText) findViewById(R.id.registed_phone_num);
        registed_code = (EditText) findViewById(R.id.registed_code);
        registed_getcode = (TextView) findViewById(R.id.registed_getcode);
        registed_pass = (EditText) findViewById(R.id.registed_pass);

        // The activity listens to all three views, so onClick dispatches on the view id.
        top_back.setOnClickListener(this);
        registed_submit.setOnClickListener(this);
        registed_getcode.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.registed_getcode://验证码
                phnum = registed_phone_num.getText().toString().trim();
                String result = "";
                if (StringUtils.isMobileNO(phnum)) {
                    // Counts down 60 seconds in one-second ticks on the code button itself.
                    TimeCountUtil timeCountUtil = new TimeCountUtil(this, 60000, 1000, registed_getcode);//构造CountDownTimer对象
                    timeCountUtil.start();
                    // Each of the six passes appends one digit from 0 to 9 to a String, so leading
                    // zeros are kept: digits 0,7,3,0,9,1 give "073091".
                    SecureRandom r = new SecureRandom();
                    for (int i = 0; i < 6; i++) {
                        result += r.nextInt(10);
                    }
                    Log.d("=====", "code requested for " + phnum);
                    // Saved before the send request returns, while the code is saved only on
                    // success. After a failed send, the stored phone is the new one and the stored
                    // code is whatever was saved before.
                    PreferenceUtils.setPrefString(this, "yzmphone", phnum);
                    yzmtask(phnum, result);
                } else {
                    ToastUtil.TextToast(this, "手机号错误");
                }
                break;
            case R.id.registed_submit://提交
                Log.i("TAG", "点击");
                phnum = registed_phone_num.getText().toString().trim();
                yzms = registed_code.getText().toString().trim();
                pass = registed_pass.getText().toString().trim();
                if (TextUtil.isEmpty(phnum) || TextUtil.isEmpty(pass)) {
                    ToastUtil.TextToast(this, "数据不能为空");
                } else if (pass.length() < 6 || pass.length() > 16) {
                    ToastUtil.TextToast(this, "密码6-16位");
                } else {
                    // Both default to "" when nothing was stored. With no code ever sent, an empty
                    // code field passes the code check, but a valid phone never equals "", so the
                    // phone-match check rejects it.
                    String oldyzm = PreferenceUtils.getPrefString(this, "yzm", "");
                    String yzmphone = PreferenceUtils.getPrefString(this, "yzmphone", "");
                    // The checks run in a fixed order and stop at the first failure: phone format,
                    // expiry, code, then phone match. The password is posted only when all of them
                    // pass.
                    if (StringUtils.isMobileNO(phnum)) {
                        // Must run before sfcs is read; otherwise sfcs still holds the result of
                        // an earlier check.
                        initTime();
                        if (sfcs.equals("1")) {
                            ToastUtil.TextToast(this, "验证码超时");
                        } else {
                            if (!oldyzm.equals(yzms)) {
                                ToastUtil.TextToast(this, "请检查验证码是否正确");
                            } else {
                                if (!yzmphone.equals(phnum)) {
                                    ToastUtil.TextToast(this, "手机号与验证码不匹配");
                                } else {
                                    pwdsaveTask();
                                }
                            }
                        }
                    } else {
                        ToastUtil.TextToast(this, "手机号错误");
                    }


                }
                break;
        }
    }

    /*验证码*/
    private void yzmtask(String sji, final String yanzm) {
        // Posts the action "send", the phone and the generated code to UrlPath.regist_code. The
        // same code is kept locally for comparison on submit.
        RequestParams params = new RequestParams(UrlPath.regist_code);
        params.addBodyParameter("dm", "send");
        params.addBodyParameter("username", sji);
        params.addBodyParameter("num", yanzm);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                Log.i("TAG", "结果：" + result);
                try {
                    String status = JsonDealTool.retString(result, "status");
                    // Only status "1" stores the code and the current time. Any other status, bad
                    // JSON or a network error leaves the earlier values in place.
                    if (status.equals("1")) {
                        ToastUtil.TextToast(ModifyAccountActivity.this, "发送成功");
                        PreferenceUtils.setPrefString(ModifyAccountActivity.this, "yzm", yanzm);
                        PreferenceUtils.setPrefString(ModifyAccountActivity.this, "yzmsj", StringUtils.nowTime());
                    } else {
                        ToastUtil.TextToast(ModifyAccountActivity.this, "发送失败");
                    }
                } catch (JSONException e) {
                    ToastUtil.TextToast(ModifyAccountActivity.this, "发送失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(ModifyAccountActivity.this, "发送失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /*密码修改*/
    private void pwdsaveTask() {
        // Posts only the phone number and the new password to UrlPath.pwdsave.
        RequestParams params = new RequestParams(UrlPath.pwdsave);
        params.addBodyParameter("telphone", phnum);
        params.addBodyParameter("newpwd", pass);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                Log.i("TAG", "结果：" + result);
                try {
                    String status = JsonDealTool.retString(result, "status");
                    // Status "1" shows a success message and closes the screen; any other status,
                    // bad JSON or a network error shows nothing.
                    if (status.equals("1")) {
                        // stopProgressDialog returns without action when no dialog exists.
                        stopProgressDialog();
                        ToastUtil.TextToast(ModifyAccountActivity.this, "密码修改成功");
                        finish();
                    } else {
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
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Parses the stored send time and the current time with the same pattern, then sets sfcs from
     * the whole minutes between them.
     */
    private void initTime() {
        String oldtime = PreferenceUtils.getPrefString(this, "yzmsj", "");
        if (oldtime != null && !"".equals(oldtime)) {
            String nowtime = StringUtils.nowTime();
            long minutes = 0;
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date d1 = df.parse(nowtime);
                Date d2 = df.parse(oldtime);
                long diff = d1.getTime() - d2.getTime();
                // Integer division drops the seconds. 30 min 59 s is 1,859,000 ms, which gives 30
                // minutes; that is not over 30, so the code is still valid. 31 minutes expires it.
                minutes = diff / (1000 * 60);
                if (minutes > 30) {
                    sfcs = "1";
                } else {
                    sfcs = "0";
                }
            } catch (Exception e) {

            }
        } else {
            // No stored send time counts as not expired, so the code comparison then decides.
            sfcs = "0";
        }
    }

    private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("正在加载");
        }

        progressDialog.show();
    }

    /**
     * Dismisses and clears the dialog; a second call finds null and does nothing.
     */
    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
