package com.galrovik.bdeyes.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.map.bean.Trail;
import com.galrovik.bdeyes.search.CustomerActivity;
import com.galrovik.bdeyes.search.JsonParse;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.TimeUtils2;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.widget.timer.TextUtil;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 实时定位：选择用户后在地图上标出每人最新的位置
 */
@ContentView(R.layout.activity_map)
public class MapActivity extends BaseActivity {

	private static final int REQUEST_USER = 1002;

	@ViewInject(R.id.top_text)
	private TextView top_text;
	@ViewInject(R.id.map_view)
	private MapView mapView;
	private AMap aMap;
	private String uid;
	private String tokenid;
	private String module;
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map view needs onCreate with the saved state before getMap, and aMap is usable only
		// after this call.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
	}

	@Override
	public void initWidget() {
		top_text.setText("定位");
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
	}

	@Event({R.id.top_back, R.id.map_select_user})
	private void widgetClick(View v) {
		switch (v.getId()) {
			case R.id.top_back:
				finish();
				break;
			case R.id.map_select_user://选择用户
				Intent intent = new Intent(this, CustomerActivity.class);
				// Type "2" opens CustomerActivity in the selection mode whose result is read in
				// onActivityResult.
				intent.putExtra("type", "2");
				startActivityForResult(intent, REQUEST_USER);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CustomerActivity (type "2") answers RESULT_OK with the checked users' ids in "strings".
		if (requestCode == REQUEST_USER && resultCode == Activity.RESULT_OK && data != null) {
			String[] strings = data.getStringArrayExtra("strings");
			// An empty selection only shows a prompt; no request is sent.
			if (strings == null || strings.length == 0) {
				ToastUtil.TextToast(this, "请选择用户");
				return;
			}
			// Ids are joined with commas, for example {"5", "9"} becomes "5,9".
			realtimeTask(TextUtils.join(",", strings));
		}
	}

	//获取所选用户的最新位置，ids以逗号分隔
	private void realtimeTask(String ids) {
		startProgressDialog();
		RequestParams params = new RequestParams(UrlPath.realtime);
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("tokenid", tokenid);
		params.addBodyParameter("module", module);
		params.addBodyParameter("strings", ids);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.i("TAG", "实时位置: " + result);
				stopProgressDialog();
				try {
					if (JsonDealTool.retString(result, "status").equals("1")) {
						showMarkers(JsonParse.getLocationList(result));
					} else {
						// On a failed status, "data" holds the server's message. It is shown when
						// non-empty, otherwise a generic text.
						String data = JsonDealTool.retString(result, "data");
						ToastUtil.TextToast(MapActivity.this, TextUtil.isEmpty(data) ? "暂无位置信息" : data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ToastUtil.TextToast(MapActivity.this, "网络异常");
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

	//每个有位置的用户一个标记，镜头移到最后一个
	private void showMarkers(List<Trail> list) {
		// Markers from the previous query are removed first, so only the latest selection is
		// shown.
		aMap.clear();
		LatLng last = null;
		if (list != null) {
			for (Trail trail : list) {
				// A user missing either coordinate gets no marker and does not affect the camera.
				if (TextUtil.isEmpty(trail.getLongitude()) || TextUtil.isEmpty(trail.getLatitude())) {
					continue;
				}
				// LatLng takes latitude first and longitude second.
				LatLng latLng = new LatLng(Double.parseDouble(trail.getLatitude()), Double.parseDouble(trail.getLongitude()));
				aMap.addMarker(new MarkerOptions().position(latLng).title(trail.getUsername())
						.snippet(TimeUtils2.compareDate(Long.parseLong(trail.getC_time()))));
				last = latLng;
			}
		}
		// When no marker was placed, a toast is shown and the camera stays where it was.
		if (last == null) {
			ToastUtil.TextToast(this, "暂无位置信息");
		} else {
			// Zoom 15, centred on the last marker placed.
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 15));
		}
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

	@Override
	protected void onResume() {
		super.onResume();
		// The map view must receive each lifecycle call to keep rendering in step with the
		// activity.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
