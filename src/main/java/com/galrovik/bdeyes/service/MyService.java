package com.galrovik.bdeyes.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.galrovik.bdeyes.receiver.MyScreenOnReceiver;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.widget.timer.TextUtil;

import java.util.Arrays;
import java.util.Calendar;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 后台定位服务：登录后按设置的时间段和星期，每分钟上传一次位置
 */
public class MyService extends Service {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, since Sunday is 1 and Saturday 7. Tuesday, for example:
	 * 3 - 1 = 2, which gives 周二.
	 */
	private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

	private AMapLocationClient mlocationClient;
	private MyScreenOnReceiver screenOnReceiver;
	private String uid, tokenid, module;
	//定位时间表（gettime）
	private String start, end, start1, end1, week;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// SCREEN_ON only reaches receivers registered in code.
		screenOnReceiver = new MyScreenOnReceiver();
		registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		uid = PreferenceUtils.getPrefString(this, "id", "");
		tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");
		String role = PreferenceUtils.getPrefString(this, "role", "");
		// Any other role leaves module unchanged, which is null on a first start.
		if (role.equals("1")) {
			module = "family";
		} else if (role.equals("2")) {
			module = "compang";
		} else if (role.equals("3")) {
			module = "official";
		} else if (role.equals("4")) {
			module = "police";
		}
		//未登录
		if (TextUtil.isEmpty(uid) || TextUtil.isEmpty(tokenid)) {
			// Not sticky here, so the system does not restart a service that has no login to
			// upload for.
			stopSelf();
			return START_NOT_STICKY;
		}
		// Refetched on every start command. Until the answer arrives, the previous schedule or
		// none applies, and with none nothing is uploaded.
		getTimeTask();
		// One location client per service; repeated start commands reuse it.
		if (mlocationClient == null) {
			initLocation();
		}
		return START_STICKY;
	}

	private void initLocation() {
		mlocationClient = new AMapLocationClient(getApplicationContext());
		AMapLocationClientOption option = new AMapLocationClientOption();
		mlocationClient.setLocationListener(mAMapLocationListener);
		option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		//每分钟定位一次
		option.setInterval(60000);
		mlocationClient.setLocationOption(option);
		mlocationClient.startLocation();
	}

	AMapLocationListener mAMapLocationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// The schedule is checked on each fix, so a newly fetched schedule applies from the
			// next fix.
			if (amapLocation != null && inSchedule(start, end, start1, end1, week, Calendar.getInstance())) {
				setPositionTask(amapLocation);
			}
		}
	};

	/**
	 * True when now's weekday (周一..周日) is in week ("周一,周三,...") and its time of day is within
	 * start–end or start1–end1 ("HH:mm", ends included). An empty period never matches.
	 */
	public static boolean inSchedule(String start, String end, String start1, String end1, String week, Calendar now) {
		if (TextUtil.isEmpty(week)
				|| !Arrays.asList(week.split(",")).contains(WEEK_DAYS[now.get(Calendar.DAY_OF_WEEK) - 1])) {
			return false;
		}
		// Zero-padded "HH:mm" strings compare in time order.
		String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		// Tuesday 08:05 with week "周一,周二", start "08:00", end "09:00" matches. Wednesday at the
		// same time does not.
		return inPeriod(time, start, end) || inPeriod(time, start1, end1);
	}

	private static boolean inPeriod(String time, String start, String end) {
		// Both ends are inclusive. A period crossing midnight, such as 22:00–06:00, never matches,
		// since no time is both >= start and <= end.
		return !TextUtil.isEmpty(start) && !TextUtil.isEmpty(end)
				&& time.compareTo(start) >= 0 && time.compareTo(end) <= 0;
	}

	//获取定位时间表
	private void getTimeTask() {
		RequestParams params = new RequestParams(UrlPath.get_time);
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("module", module);
		params.addBodyParameter("tokenid", tokenid);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.i("TAG", "服务获取时间: " + result);
				// Cleared first, so a failed status or empty data leaves no schedule and stops
				// uploads.
				start = end = start1 = end1 = week = null;
				if (JsonDealTool.retString(result, "status").equals("1")) {
					String data = JsonDealTool.retString(result, "data");
					if (!TextUtil.isEmpty(data)) {
						start = JsonDealTool.retString(data, "start");
						end = JsonDealTool.retString(data, "end");
						start1 = JsonDealTool.retString(data, "start1");
						end1 = JsonDealTool.retString(data, "end1");
						week = JsonDealTool.retString(data, "week");
					}
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// On a network failure the previous schedule stays in force.
				Log.i("TAG", "服务获取时间失败: " + ex);
			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	//上传位置
	private void setPositionTask(AMapLocation amapLocation) {
		// Each fix is posted once; a failed upload is only logged, never retried.
		RequestParams params = new RequestParams(UrlPath.setposition);
		params.addBodyParameter("longitude", String.valueOf(amapLocation.getLongitude()));
		params.addBodyParameter("latitude", String.valueOf(amapLocation.getLatitude()));
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("tokenid", tokenid);
		params.addBodyParameter("module", module);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.i("TAG", "上传位置: " + result);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.i("TAG", "上传位置失败: " + ex);
			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate; the receiver stays registered after the service
		// is gone without it.
		unregisterReceiver(screenOnReceiver);
		if (mlocationClient != null) {
			// Stops the minute updates, so nothing more is posted after destruction.
			mlocationClient.stopLocation();
		}
		super.onDestroy();
	}
}
