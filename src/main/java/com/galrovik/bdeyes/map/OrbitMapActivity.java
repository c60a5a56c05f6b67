package com.galrovik.bdeyes.map;

import android.content.Intent;
import android.graphics.Color;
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
import com.amap.api.maps.model.PolylineOptions;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.map.bean.Trail;
import com.galrovik.bdeyes.search.JsonParse;
import com.galrovik.bdeyes.time.OrbitTimeActivity;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 历史轨迹：选择时间段和用户后画出轨迹
 */
@ContentView(R.layout.activity_orbit_map)
public class OrbitMapActivity extends BaseActivity {

	private static final int REQUEST_TIME = 1003;
	/** OrbitTimeActivity passes the chosen user on with this result code. */
	private static final int RESULT_TIME = 2804;

	@ViewInject(R.id.top_text)
	private TextView top_text;
	@ViewInject(R.id.orbit_map_view)
	private MapView mapView;
	private AMap aMap;
	private String uid;
	private String tokenid;
	private String module;
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
	}

	@Override
	public void initWidget() {
		top_text.setText("轨迹");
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

	@Event({R.id.top_back, R.id.orbit_select_time})
	private void widgetClick(View v) {
		switch (v.getId()) {
			case R.id.top_back:
				finish();
				break;
			case R.id.orbit_select_time://选择时间
				Intent intent = new Intent(this, OrbitTimeActivity.class);
				startActivityForResult(intent, REQUEST_TIME);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// "strings" holds the user's id, "start" and "end" the times as "yyyy年MM月dd日 HH:mm".
		if (requestCode == REQUEST_TIME && resultCode == RESULT_TIME && data != null) {
			String[] strings = data.getStringArrayExtra("strings");
			if (strings == null || strings.length == 0) {
				return;
			}
			// Both times are converted to second-based timestamps before being sent.
			trailTask(TextUtils.join(",", strings), toSeconds(data.getStringExtra("start")), toSeconds(data.getStringExtra("end")));
		}
	}

	//"yyyy年MM月dd日 HH:mm" -> 秒级时间戳字符串
	private static String toSeconds(String time) {
		try {
			return String.valueOf(new SimpleDateFormat("yyyy年MM月dd日 HH:mm").parse(time).getTime() / 1000);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	//获取轨迹
	private void trailTask(String ids, String start, String end) {
		startProgressDialog();
		RequestParams params = new RequestParams(UrlPath.get_trail);
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("tokenid", tokenid);
		params.addBodyParameter("module", module);
		params.addBodyParameter("strings", ids);
		params.addBodyParameter("start", start);
		params.addBodyParameter("end", end);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.i("TAG", "轨迹: " + result);
				stopProgressDialog();
				try {
					// A non-"1" status passes null, which clears the old lines and shows "暂无轨迹".
					List[] tracks = null;
					if (JsonDealTool.retString(result, "status").equals("1")) {
						tracks = JsonParse.getTrailList(result);
					}
					showTracks(tracks);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ToastUtil.TextToast(OrbitMapActivity.this, "网络异常");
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

	//每条轨迹一条线，镜头移到第一条轨迹的起点
	private void showTracks(List[] tracks) {
		// Lines from the previous query are removed first.
		aMap.clear();
		LatLng first = null;
		if (tracks != null) {
			// Each element is a raw List whose items are cast to Trail. Empty or null tracks draw
			// nothing.
			for (List track : tracks) {
				if (track == null || track.isEmpty()) {
					continue;
				}
				PolylineOptions options = new PolylineOptions().width(10).color(Color.BLUE);
				for (Object o : track) {
					Trail trail = (Trail) o;
					options.add(new LatLng(Double.parseDouble(trail.getLatitude()), Double.parseDouble(trail.getLongitude())));
				}
				aMap.addPolyline(options);
				// Only the first non-empty track sets the camera target, at its first point.
				if (first == null) {
					first = options.getPoints().get(0);
				}
			}
		}
		if (first == null) {
			ToastUtil.TextToast(this, "暂无轨迹");
		} else {
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 15));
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
