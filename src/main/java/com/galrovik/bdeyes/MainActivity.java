package com.galrovik.bdeyes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galrovik.bdeyes.fragment.FirstFragment;
import com.galrovik.bdeyes.fragment.MessageFragment;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 主界面：首页、消息两个标签
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {

    @ViewInject(R.id.main_tab_first)
    private TextView main_tab_first;
    @ViewInject(R.id.main_tab_message)
    private TextView main_tab_message;

    private FirstFragment firstFragment;
    private MessageFragment messageFragment;
    private Fragment current;

    private String uid, tokenid, module;

    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Reads the session from preferences, maps role to the module sent with every request, shows
     * the home tab, fetches the user's level, then asks for location permission.
     */
    @Override
    public void initWidget() {
        uid = PreferenceUtils.getPrefString(this, "id", "");
        tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");
        String role = PreferenceUtils.getPrefString(this, "role", "");
        // Role "1" to "4" selects family, compang, official or police, and the value is sent
        // exactly as spelled here.
        if (role.equals("1")) {
            module = "family";
        } else if (role.equals("2")) {
            module = "compang";
        } else if (role.equals("3")) {
            module = "official";
        } else if (role.equals("4")) {
            module = "police";
        }

        firstFragment = FirstFragment.newInstance();
        messageFragment = new MessageFragment();
        // This runs after both fragments exist, because showFragment compares against
        // firstFragment to pick the tab colours.
        showFragment(firstFragment);

        cengjiTask();

        //首页城市和位置上报都要定位权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Event({R.id.main_tab_first, R.id.main_tab_message})
    private void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.main_tab_first:
                showFragment(firstFragment);
                break;
            case R.id.main_tab_message:
                showFragment(messageFragment);
                break;
        }
    }

    //切换标签：未添加的先添加，其余用show/hide
    private void showFragment(Fragment fragment) {
        // Tapping the tab that is already selected does nothing: there is no second add and no
        // empty commit.
        if (fragment == current) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current != null) {
            ft.hide(current);
        }
        // Each fragment is added once and afterwards only hidden or shown, so its views and state
        // survive tab switches.
        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            ft.add(R.id.main_frame, fragment);
        }
        ft.commit();
        current = fragment;

        // The home tab gets top_bg and the message tab text_gray while home is current; the
        // colours swap when messages is current.
        boolean first = fragment == firstFragment;
        main_tab_first.setTextColor(getResources().getColor(first ? R.color.top_bg : R.color.text_gray));
        main_tab_message.setTextColor(getResources().getColor(first ? R.color.text_gray : R.color.top_bg));
    }

    //获取用户的权限等级，保存 jingli（"2" 可设置时间）和 ordkey（所在分组）
    private void cengjiTask() {
        RequestParams params = new RequestParams(UrlPath.cengji_num);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("tokenid", tokenid);
        params.addBodyParameter("module", module);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "权限等级：" + result);
                // Only status "1" overwrites jingli and ordkey, so a failed or erroring request
                // leaves the previously stored values in place.
                if (JsonDealTool.retString(result, "status").equals("1")) {
                    String data = JsonDealTool.retString(result, "data");
                    PreferenceUtils.setPrefString(MainActivity.this, "jingli", JsonDealTool.retString(data, "jingli"));
                    PreferenceUtils.setPrefString(MainActivity.this, "ordkey", JsonDealTool.retString(data, "ordkey"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
}
