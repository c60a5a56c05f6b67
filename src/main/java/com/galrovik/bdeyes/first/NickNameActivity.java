package com.galrovik.bdeyes.first;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.widget.timer.TextUtil;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * type "1"：修改个性签名（UserCenterActivity 以 1003 启动，成功返回 2003 和 "content"）；
 * type "2"：意见反馈（SetUpActivity）
 */
@ContentView(R.layout.activity_nick_name)
public class NickNameActivity extends BaseActivity {

    @ViewInject(R.id.top_text)
    private TextView top_text;
    @ViewInject(R.id.nick_name_edit)
    private EditText nick_name_edit;

    private String type;
    private String uid, tokenid, module;
    private CustomProgressDialog progressDialog = null;

    @Override
    public void initWidget() {
        // Callers must pass "type". "1" means signature, and any other value means feedback.
        type = getIntent().getStringExtra("type");
        uid = PreferenceUtils.getPrefString(this, "id", "");
        tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");
        String role = PreferenceUtils.getPrefString(this, "role", "");
        if (role.equals("1")) {
            module = "family";
        } else if (role.equals("2")) {
            module = "compang";
        } else if (role.equals("3")) {
            module = "official";
        } else if (role.equals("4")) {
            module = "police";
        }

        if (type.equals("1")) {
            top_text.setText("个性签名");
            nick_name_edit.setHint("请输入个性签名");
        } else {
            top_text.setText("意见反馈");
            nick_name_edit.setHint("请输入您的意见或建议");
        }
    }

    @Event({R.id.top_back, R.id.nick_name_submit})
    private void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.nick_name_submit:
                // The text is trimmed, so whitespace-only input counts as empty and is never sent.
                String content = nick_name_edit.getText().toString().trim();
                if (TextUtil.isEmpty(content)) {
                    ToastUtil.TextToast(this, "内容不能为空");
                } else {
                    submitTask(content);
                }
                break;
        }
    }

    private void submitTask(final String content) {
        startProgressDialog();
        RequestParams params;
        // A signature goes to setup_note as "remark", and feedback goes to setup_feedback as
        // "content". Both also carry uid, tokenid and module.
        if (type.equals("1")) {
            params = new RequestParams(UrlPath.setup_note);
            params.addBodyParameter("remark", content);
        } else {
            params = new RequestParams(UrlPath.setup_feedback);
            params.addBodyParameter("content", content);
        }
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("tokenid", tokenid);
        params.addBodyParameter("module", module);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "提交：" + result);
                stopProgressDialog();
                try {
                    if (JsonDealTool.retString(result, "status").equals("1")) {
                        ToastUtil.TextToast(NickNameActivity.this, "提交成功");
                        // Only the signature flow returns a result: code 2003 with the trimmed
                        // text in "content", so the caller can show it directly. Feedback just
                        // closes.
                        if (type.equals("1")) {
                            Intent intent = new Intent();
                            intent.putExtra("content", content);
                            setResult(2003, intent);
                        }
                        finish();
                    } else {
                        // On a failed status the page stays open with the text intact, so the user
                        // can submit again.
                        ToastUtil.TextToast(NickNameActivity.this, "提交失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(NickNameActivity.this, "网络异常");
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

    private void startProgressDialog() {
        // The dialog is built lazily and discarded on dismiss, so every submit gets a fresh one.
        // It is not cancelable while the request runs.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("正在提交");
        }
        progressDialog.show();
    }

    private void stopProgressDialog() {
        // Clearing the field makes a repeated stop call a no-op.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
