/*
 * Shows the server's user list for the current role and lets the caller pick users from it. The
 * role preference picks the module sent with the request, and the reply replaces the contents of
 * the list that the adapter also holds. The "type" extra chooses the mode: "1" returns one user
 * the moment a row is tapped, with result code 1804. "2" lets rows be checked, one by one or
 * through the select-all box, and the submit button returns the checked ids with RESULT_OK. The
 * start and end extras are passed back unchanged in every result.
 */
package com.galrovik.bdeyes.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.model.Users;
import com.galrovik.bdeyes.search.adapter.CheckCustomerAdapter;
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

@ContentView(R.layout.activity_customer)
public class CustomerActivity extends BaseActivity implements CheckCustomerAdapter.SelectedCallback, CompoundButton.OnCheckedChangeListener {


	/**
	 * Expected to be "1" for a single pick or "2" for a multi-pick; any other value makes submit
	 * finish nothing.
	 */
	private String type;
	@ViewInject(R.id.cus_top_submit)
	private TextView cus_top_submit;
	/**
	 * Read from the starting intent only to be copied into the result bundle.
	 */
	private String start;
	private String end;
	private String ordkey;
	private String uid;
	private String tokenid;

	@ViewInject(R.id.customer_list)
	RecyclerView mRecyclerView;
	/**
	 * The adapter holds this same instance, so it is changed in place with clear and addAll and
	 * never reassigned.
	 */
	private List<Users> list = new ArrayList<>();
	private CheckCustomerAdapter adapter;
	@ViewInject(R.id.tv_empty)
	private TextView tv_empty;
	/**
	 * Null whenever no dialog is showing, so each load builds a fresh one.
	 */
	private CustomProgressDialog progressDialog = null;
	@ViewInject(R.id.customer_allcheck)
	private TextView customer_allcheck;
	@ViewInject(R.id.linear_1)
	private LinearLayout linear_1;
	@ViewInject(R.id.check_c_cb)
	private CheckBox check_c_cb;
	private String module;
	int count = 0;

	@Override
	public void initWidget() {
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		start = intent.getStringExtra("start");//时间
		end = intent.getStringExtra("end");//时间
		//获取用户信息
		tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");
		uid = PreferenceUtils.getPrefString(this, "id", "");
		ordkey = PreferenceUtils.getPrefString(this, "ordkey", "");
		String role = PreferenceUtils.getPrefString(this, "role", "");
		// Maps role "1" to "4" onto the module name sent to the server; any other role leaves
		// module null.
		if (role.equals("1")) {
			module = "family";

		} else if (role.equals("2")) {

			module = "compang";

		} else if (role.equals("3")) {

			module = "official";

		} else if (role.equals("4")) {

			module = "police";

		}
		//type为1时隐藏全选栏和提交按钮
		if (type.equals("1")) {
			linear_1.setVisibility(View.GONE);
			cus_top_submit.setVisibility(View.GONE);
		}

		//设置全选
		check_c_cb.setOnCheckedChangeListener(this);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);

		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(layoutManager);

		// Passing this activity as the callback routes row taps to selected.
		adapter = new CheckCustomerAdapter(this, list, type, this);
		mRecyclerView.setAdapter(adapter);

		loadcontentTask();

		//点击其他地方也能全选
		customer_allcheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the box fires onCheckedChanged, so tapping the label applies select-all
				// just as tapping the box does.
				check_c_cb.setChecked(!check_c_cb.isChecked());

			}
		});
	}

	//加载内容
	private void loadcontentTask() {
		startProgressDialog();//加载数据
		RequestParams params = new RequestParams(UrlPath.getuser_list);
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("tokenid", tokenid);
		params.addBodyParameter("ordkey", ordkey);
		params.addBodyParameter("module", module);
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				try {
					Log.i("TAG", "用户列表：" + result);
					// Dismissed before parsing, so the dialog closes even if reading the status
					// throws.
					stopProgressDialog();      //加载完毕后，去掉加载圈圈
					if (JsonDealTool.retString(result, "status").equals("1")) {

						list.clear();
						// getUsersList returns null when parsing fails; the list then stays empty
						// and the empty view shows.
						List<Users> usersList = JsonParse.getUsersList(result);
						if (usersList != null) {
							list.addAll(usersList);
						}
						adapter.notifyDataSetChanged();
						tv_empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ToastUtil.TextToast(CustomerActivity.this, "网络异常");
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


	@Event({R.id.cus_top_back, R.id.cus_top_submit})
	private void widgetClick(View v) {
		switch (v.getId()) {

			case R.id.cus_top_back:
				finish();
				break;
			case R.id.cus_top_submit:
				ArrayList<Users> lists = new ArrayList<>();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).ischecked()) {
						lists.add(list.get(i));
					}
				}
				String[] strings = new String[lists.size()];
				for (int i = 0; i < lists.size(); i++) {
					strings[i] = lists.get(i).getId();
					Log.i("TAG", "数组for" + "i: " + i);
				}
				Bundle bundle = new Bundle();
				bundle.putStringArray("strings", strings);
				bundle.putString("start", start);
				bundle.putString("end", end);
				Intent intent1 = new Intent();
				intent1.putExtras(bundle);
				Log.i("TAG", "选择: " + strings.length);

				if (type.equals("1")) {
					// Unlike selected, this single-pick path puts no "name" in the bundle.
					setResult(1804, intent1);
					finish();

				} else if (type.equals("2")) {
					setResult(Activity.RESULT_OK, intent1);
					finish();
				}
				break;
		}
	}

	//生成列表字符串
	private String getUserListString(List<Users> listnet) {
		String strings = "";
		int count = 0;
		if (listnet != null && listnet.size() != 0) {
			count = listnet.size();
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			for (int i = 0; i < count; i++) {
				sb.append("{" + "\"mainText\":" + "\"" + listnet.get(i).getUsername()
						+ "\"," + "\"subText\":" + "\"" + listnet.get(i).getTelphone()
						+ "\"" + "}");
				// No comma after the last element, so the array stays valid.
				if (count - 1 == i) {
					sb.append("");
				} else {
					sb.append(",");
				}
			}
			sb.append("]");
			strings = sb.toString();
		}
		return strings;
	}

	//显示加载圈圈
	private void startProgressDialog() {
		// A dialog that has not been dismissed is shown again instead of a second one being
		// created.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			// Not cancelable, so back cannot close it while the request is running.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("正在加载");
		}

		progressDialog.show();
	}

	//隐藏加载圈圈
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulled so that a second stop call does nothing and the next start creates a new
			// dialog.
			progressDialog = null;

		}

	}

	@Override
	public void selected(int i) {
		Log.i("TAG", "selected: " + i);
		// In single-select mode a tap ends the screen at once, returning a one-element id array
		// and the user's name with result code 1804.
		if (type.equals("1")) {
			String[] strings = new String[1];
			strings[0] = list.get(i).getId();
			Bundle bundle = new Bundle();
			bundle.putStringArray("strings", strings);
			bundle.putString("name", list.get(i).getUsername());
			bundle.putString("start", start);
			bundle.putString("end", end);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(1804, intent);
			finish();
		} else {
			// In multi-select a tap flips just that row; the select-all box keeps its own state.
			list.get(i).setIschecked(!list.get(i).ischecked());
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Sets every row to the box's new state, checked or unchecked alike.
		for (int j = 0; j < list.size(); j++) {
			list.get(j).setIschecked(isChecked);
		}
		adapter.notifyDataSetChanged();
	}

}
