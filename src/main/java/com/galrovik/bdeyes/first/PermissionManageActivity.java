package com.galrovik.bdeyes.first;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 权限管理：列出比自己低的各级管理员（"0" 为最高级，n 级即 sort n）
 */
@ContentView(R.layout.activity_permission_manage)
public class PermissionManageActivity extends BaseActivity {

    /**
     * The index equals sort: 0 is the highest level and 5 the lowest named one. A sort of 6 or
     * more has no name here.
     */
    private static final String[] LEVEL_NAMES = {"最高级管理员", "一级管理员", "二级管理员", "三级管理员", "四级管理员", "五级管理员"};

    @ViewInject(R.id.top_text)
    private TextView top_text;
    @ViewInject(R.id.per_man_level)
    private TextView per_man_level;
    @ViewInject(R.id.per_man_list)
    private ListView per_man_list;
    @ViewInject(R.id.per_man_empty)
    private TextView per_man_empty;

    private String uid, tokenid, module;
    private int mySort;
    private List<String> levels = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private CustomProgressDialog progressDialog = null;

    @Override
    public void initWidget() {
        top_text.setText("权限管理");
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

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, levels);
        per_man_list.setAdapter(adapter);
        per_man_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows start one level below the user's own. Position p is therefore level mySort
                // + 1 + p; for example, mySort 1 and the third row (position 2) give level 4.
                int level = mySort + 1 + position;
                Intent intent = new Intent(PermissionManageActivity.this, PermissionCustomerActivity.class);
                intent.putExtra("sort", String.valueOf(level));
                // 只能向紧挨着自己的下一级添加管理员
                intent.putExtra("add", level == mySort + 1 ? "yes" : "no");
                startActivity(intent);
            }
        });

        // mySort stays 0 until the response arrives, but the list is empty until then, so no click
        // can use that default.
        cengjiTask();
    }

    @Event(R.id.top_back)
    private void widgetClick(View v) {
        finish();
    }

    //获取自己的等级
    private void cengjiTask() {
        startProgressDialog();
        RequestParams params = new RequestParams(UrlPath.cengji_num);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("tokenid", tokenid);
        params.addBodyParameter("module", module);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "权限等级：" + result);
                stopProgressDialog();
                try {
                    if (JsonDealTool.retString(result, "status").equals("1")) {
                        String data = JsonDealTool.retString(result, "data");
                        mySort = Integer.parseInt(JsonDealTool.retString(data, "sort"));
                        levels.clear();
                        // Only lower levels are listed. For example, mySort 2 lists levels three
                        // to five, while mySort 5 or higher lists none and shows the empty text.
                        for (int i = mySort + 1; i < LEVEL_NAMES.length; i++) {
                            levels.add(LEVEL_NAMES[i]);
                        }
                        adapter.notifyDataSetChanged();
                        // This guard stops an out-of-range sort from indexing past LEVEL_NAMES; in
                        // that case the current-level label is left unchanged.
                        if (mySort < LEVEL_NAMES.length) {
                            per_man_level.setText("当前身份：" + LEVEL_NAMES[mySort]);
                        }
                        per_man_empty.setVisibility(levels.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        ToastUtil.TextToast(PermissionManageActivity.this, "获取权限失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(PermissionManageActivity.this, "网络异常");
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
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("正在加载");
        }
        progressDialog.show();
    }

    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
