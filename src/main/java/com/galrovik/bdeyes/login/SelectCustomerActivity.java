/*
 * Works as the entry screen for choosing a user type. When preferences already hold both a role
 * and a user id, it opens MainActivity and finishes itself. Otherwise it shows four buttons, each
 * of which stores its own role value, "1" to "4", before opening LoginActivity.
 */
package com.galrovik.bdeyes.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.galrovik.bdeyes.MainActivity;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.widget.timer.TextUtil;

import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * 选择用户类型
 */
public class SelectCustomerActivity extends AppCompatActivity {
    private String role;
    private String uid;

    /**
     * Set only on the path that shows the layout. RegisteredActivity calls finish on it after a
     * successful registration.
     */
    static SelectCustomerActivity instance; // 加入一个专门保存Activity的静态变量，方便后面其他地方调用
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        role = PreferenceUtils.getPrefString(this, "role", "");
        uid = PreferenceUtils.getPrefString(this, "id", "");
        //如果已经登录过(role用户角色和id用户id是否为空来判断)，则直接跳转到主页
        if(!TextUtil.isEmpty(role) && !TextUtil.isEmpty(uid)){
            Intent intent = new Intent(SelectCustomerActivity.this,MainActivity.class);
            startActivity(intent);
            finish();
        }else {
            setContentView(R.layout.activity_select_customer);
            // Injection runs after setContentView so the views exist when the @Event handler below
            // is bound to them.
            x.view().inject(this);

            instance = this;
        }
    }

    @Event(value = {R.id.sel_cus_police, R.id.sel_cus_government, R.id.sel_cus_company, R.id.sel_cus_family})
    private void onclickWidget(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.sel_cus_police:
                // Each press overwrites any earlier role, so the role kept is the last button
                // chosen before logging in.
                PreferenceUtils.setPrefString(this, "role", "4");
                intent = new Intent(this,LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.sel_cus_government:
                PreferenceUtils.setPrefString(this, "role", "3");
                intent = new Intent(this,LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.sel_cus_company:
                PreferenceUtils.setPrefString(this, "role", "2");
                intent = new Intent(this,LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.sel_cus_family:
                PreferenceUtils.setPrefString(this, "role", "1");
                intent = new Intent(this,LoginActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        //极光推送统计
        JPushInterface.onPause(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        //极光推送统计
        JPushInterface.onResume(this);
    }
}
