/*
 * Loads and submits a task schedule made of two daily time windows plus a set of weekdays, for the
 * module chosen by the stored role. initWidget reads the user id, token, role and the jingli flag
 * from preferences, locks the controls unless jingli is "2", then calls upDataTime to fetch the
 * saved schedule into the text views. Taps go through widgetClick: checkTime fills one window's
 * start or end with a 24-hour picker and recomputes that window's interval, checkWeek rebuilds the
 * shared week string, and submit turns prompt texts back into empty strings before upTask posts
 * everything. The week field and the progressDialog field are shared across these callbacks, and
 * submit is refused while week is empty.
 */
package com.galrovik.bdeyes.time;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.service.MyService;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.StringUtils;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.widget.timer.TextUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 任务时间设置界面
 */
@ContentView(R.layout.activity_set_time)
public class SetTimeActivity extends BaseActivity {

	@ViewInject(R.id.top_text)
	private TextView top_text;
	//清屏
	@ViewInject(R.id.top_delete)
	private TextView top_delete;
	/**
	 * First window: start, end and interval views; start and end hold "HH:mm" text or a prompt
	 * string, and submit treats the prompts as unset.
	 */
	@ViewInject(R.id.search_input_start_time)
	private TextView search_input_start_time;
	@ViewInject(R.id.search_input_end_time)
	private TextView search_input_end_time;
	@ViewInject(R.id.search_input_time_diff)
	private TextView search_input_time_diff;
	/**
	 * Second window, filled and checked the same way as the first; the flag value 1 in checkTime
	 * selects it.
	 */
	@ViewInject(R.id.search_input_start_time1)
	private TextView search_input_start_time1;
	@ViewInject(R.id.search_input_end_time1)
	private TextView search_input_end_time1;
	@ViewInject(R.id.search_input_time_diff1)
	private TextView search_input_time_diff1;
	/**
	 * Shows the chosen weekdays, or "每天" when all seven are chosen; the value actually sent is the
	 * week field.
	 */
	@ViewInject(R.id.search_input_select_user)
	private TextView search_input_select_user;
	/**
	 * Submit button; it is made non-clickable when jingli is not "2".
	 */
	@ViewInject(R.id.set_time_submit)
	private TextView set_time_submit;
	//可点击布局
	@ViewInject(R.id.search_input_end_lay)
	private RelativeLayout search_input_end_lay;
	@ViewInject(R.id.search_input_start_lay)
	private RelativeLayout search_input_start_lay;
	@ViewInject(R.id.search_input_select_lay)
	private RelativeLayout search_input_select_lay;
	@ViewInject(R.id.search_input_end_lay1)
	private RelativeLayout search_input_end_lay1;
	@ViewInject(R.id.search_input_start_lay1)
	private RelativeLayout search_input_start_lay1;
	//参数
	private String uid;//用户id
	/**
	 * Sent with both the load and the save request.
	 */
	private String tokenid;
	/**
	 * Stays null when role is not one of "1" to "4".
	 */
	private String module;//子端
	/**
	 * Only the value "2" leaves the controls and the clear button usable.
	 */
	private String jingli;
	private String role;
	/**
	 * Comma-separated weekday names such as "周一,周三"; set by the server load or by checkWeek,
	 * cleared by the clear button.
	 */
	private String week;//周期
	private String ordkey;


	@Override
	public void initWidget() {
		top_text.setText("时间设置");
		uid = PreferenceUtils.getPrefString(SetTimeActivity.this,"id", "");
		tokenid = PreferenceUtils.getPrefString(SetTimeActivity.this,"tokenid", "");
		jingli = PreferenceUtils.getPrefString(SetTimeActivity.this,"jingli","");
		ordkey = PreferenceUtils.getPrefString(SetTimeActivity.this, "ordkey", "");
		role = PreferenceUtils.getPrefString(SetTimeActivity.this, "role", "");
		// Maps the stored role code to the module name sent with every request.
		if (role.equals("1")){
			module = "family";//家属
		}else if (role.equals("2")){
			module = "compang";//企业
		}else if (role.equals("3")){
			module = "official";//官方
		}else if (role.equals("4")){
			module = "police";//民警
		}

		// Non-clickable views do not deliver clicks, so for these users widgetClick never sees
		// submit, the pickers or the week chooser.
		if (!jingli.equals("2")){
			initDialog();
			set_time_submit.setClickable(false);
			//控件禁止点击
			search_input_start_lay.setClickable(false);
			search_input_start_lay1.setClickable(false);
			search_input_end_lay.setClickable(false);
			search_input_end_lay1.setClickable(false);
			search_input_select_lay.setClickable(false);
			//隐藏删除键
			top_delete.setVisibility(View.GONE);
		}
		// Runs for every user, so users who cannot edit still see the saved schedule.
		upDataTime();
	}

	private void initDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您不是管理员，无法进行时间设置");
		builder.setTitle("温馨提示");
		// Not cancelable, so the notice stays until the button is pressed; the empty handler just
		// lets the dialog close.
		builder.setCancelable(false);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	private void upDataTime() {
		// Dismissed in onSuccess or onError, whichever runs.
		startProgressDialog();
		RequestParams params = new RequestParams(UrlPath.get_time);
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("module", module);
		params.addBodyParameter("tokenid", tokenid);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.i("TAG", "获取时间: "+result);
				stopProgressDialog();
				// Only status "1" refreshes the views; any other status leaves earlier text in
				// place.
				if (JsonDealTool.retString(result,"status").equals("1")){
					String data = JsonDealTool.retString(result, "data");
					String start = JsonDealTool.retString(data, "start");
					String end = JsonDealTool.retString(data, "end");
					String jiange = JsonDealTool.retString(data, "jiange");
					// An empty value shows a prompt that submit later recognises and turns back
					// into "".
					if (!TextUtil.isEmpty(start)){
						search_input_start_time.setText(start);
					}else {
						search_input_start_time.setText("点击选择开始时间");
					}
					if (!TextUtil.isEmpty(end)){
						search_input_end_time.setText(end);
					}else {
						search_input_end_time.setText("点击选择结束时间");
					}
					search_input_time_diff.setText(jiange);
					
					String start1 = JsonDealTool.retString(data, "start1");
					String end1 = JsonDealTool.retString(data, "end1");
					String jiange1 = JsonDealTool.retString(data, "jiange1");
					week = JsonDealTool.retString(data, "week");
					if (!TextUtil.isEmpty(start1)){
						search_input_start_time1.setText(start1);
					}else {
						search_input_start_time1.setText("点击选择开始时间");
					}
					if (!TextUtil.isEmpty(end1)){
						search_input_end_time1.setText(end1);
					}else {
						search_input_end_time1.setText("点击选择结束时间");
					}
					search_input_time_diff1.setText(jiange1);
					Log.i("TAG", "week: "+week);
					// Seven comma-separated parts, e.g. "周一,周二,周三,周四,周五,周六,周日", are shown as "每天";
					// any other count shows the raw list.
					if (!TextUtil.isEmpty(week)){
						//周一,周二,周三,周四,周五,周六,周日
						String[] temp = week.split(",");
						if (temp.length==7){
							search_input_select_user.setText("每天");
						}else {
							search_input_select_user.setText(week);
						}
					}
				}

				//启动服务
				Intent serviceIntent = new Intent(SetTimeActivity.this, MyService.class);
				startService(serviceIntent);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// A failed request shows a toast and does not start the service.
				ToastUtil.TextToast(SetTimeActivity.this, "网络异常");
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

	@Event({R.id.top_back,R.id.search_input_start_lay,R.id.search_input_end_lay, R.id.search_input_select_lay,R.id.top_delete,R.id.search_input_start_lay1,
			R.id.search_input_end_lay1,R.id.set_time_submit})
	private void widgetClick(View v) {
		switch (v.getId()) {
			case R.id.top_back://返回
				finish();
				break;
			case R.id.search_input_start_lay://开始时间
				checkTime(search_input_start_time, 0);
				break;
			case R.id.search_input_end_lay://结束时间
				checkTime(search_input_end_time, 0);
				break;
			case R.id.search_input_select_lay://选择周期
				checkWeek(search_input_select_user);
				break;
			case R.id.top_delete://清屏
				// These prompts are among those submit maps to "", so after clearing, submit needs
				// new times and a new week.
				search_input_start_time.setText("点击选择时间");
				search_input_end_time.setText("点击选择时间");
				search_input_time_diff.setText("");
				search_input_start_time1.setText("点击选择时间");
				search_input_end_time1.setText("点击选择时间");
				search_input_time_diff1.setText("");
				search_input_select_user.setText("点击选择周期");
				week = "";
				break;
			case R.id.search_input_start_lay1://开始时间1
				checkTime(search_input_start_time1, 1);
				break;
			case R.id.search_input_end_lay1://结束时间1
				checkTime(search_input_end_time1, 1);
				break;
			case R.id.set_time_submit://提交
				String start = search_input_start_time.getText().toString();
				String end = search_input_end_time.getText().toString();
				String jiange = search_input_time_diff.getText().toString();

				String start1 = search_input_start_time1.getText().toString();
				String end1 = search_input_end_time1.getText().toString();
				String jiange1 = search_input_time_diff1.getText().toString();

				// The week field is set by the weekday picker's confirm button or by the week
				// loaded from the server in upDataTime.
				if (TextUtil.isEmpty(week)){
					ToastUtil.TextToast(SetTimeActivity.this,"请选择周");
					return;
				}
				//3种情况：    时间段1 2都有                                                                      时间段1有2没有                         时间段1没有时间段2有
				if (start.equals("点击选择时间") || start.equals("点击选择开始时间")){
					start = "";
				}
				if (end.equals("点击选择时间") || end.equals("点击选择结束时间")){
					end = "";
				}
				if (start1.equals("点击选择时间") || start1.equals("点击选择开始时间")){
					start1 = "";
				}
				if (end1.equals("点击选择时间") || end1.equals("点击选择结束时间")){
					end1 = "";
				}
				// At least one complete pair is required; e.g. start "08:00" with no end plus
				// start1 "09:00" and end1 "10:00" passes, and the half-filled first window is
				// still sent as it stands.
				if ( (!TextUtil.isEmpty(start)&&!TextUtil.isEmpty(end))
						||(!TextUtil.isEmpty(start1)&&!TextUtil.isEmpty(end1))){
					// Stopped by upTask's callbacks.
					startProgressDialog();
					upTask(start,end,jiange,start1,end1,jiange1);
				}else {
					ToastUtil.TextToast(SetTimeActivity.this,"请选择至少一个时间段");
				}
				break;
		}
	}

	/**
	 * Posts both windows and the week; an unset window goes out as empty strings, and the
	 * intervals are sent as the text shown in the interval views.
	 */
	private void upTask(String start, String end, String jiange,String start1, String end1, String jiange1) {
		RequestParams params = new RequestParams(UrlPath.setup_time);
		params.addBodyParameter("tokenid", tokenid);
		params.addBodyParameter("module", module);
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("start", start);
		params.addBodyParameter("end", end);
		params.addBodyParameter("jiange", jiange);
		//第二组可选
		params.addBodyParameter("start1", start1);
		params.addBodyParameter("end1", end1);
		params.addBodyParameter("jiange1", jiange1);
		params.addBodyParameter("week", week);

		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.i("TAG", "设置时间："+result);
				stopProgressDialog();
				try {
					// Only status "1" opens the dialog; any other status ends with just the
					// progress dialog dismissed.
					if (JsonDealTool.retString(result, "status").equals("1")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SetTimeActivity.this);
						builder.setMessage("时间设置成功，是否关闭此界面");
						builder.setTitle("温馨提示");
						builder.setCancelable(false);
						builder.setIcon(R.mipmap.ic_launcher);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Staying on the screen reloads the saved schedule from the
								// server.
								upDataTime();
							}
						});
						builder.create().show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ToastUtil.TextToast(SetTimeActivity.this, "网络异常");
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

	/**
	 * 选择周期
	 */
	private void checkWeek(final TextView textView) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("星期");

		final String[] hobbies = {"周一", "周二", "周三", "周四", "周五","周六","周日"};
		// A fresh array each time and null checked items, so the dialog opens with nothing ticked
		// whatever week already holds.
		final boolean[] booleans = {false, false, false, false, false,false,false};

		// Filled only when confirm runs, so each confirm builds week from this dialog's ticks
		// alone.
		final StringBuffer sb = new StringBuffer(100);
		//默认都不选中
		builder.setMultiChoiceItems(hobbies, null, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				booleans[which] = isChecked;
			}
		});
		// 添加一个按钮
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < booleans.length; i++) {
					if (booleans[i]) {
						sb.append(hobbies[i]+",");
					}
				}
				// If nothing is ticked week becomes "" and the label keeps its old text, so submit
				// then asks for a week.
				week = sb.toString();
				//去掉最后一个逗号
				if (!TextUtil.isEmpty(week)){
					// Drops the trailing comma, e.g. "周一,周三," becomes "周一,周三".
					week = week.substring(0,week.length()-1);
					// Each weekday is told apart by its last character, so all seven together show
					// "每天" while week keeps the full list.
					if (week.contains("一")&&week.contains("二")&&week.contains("三")
							&&week.contains("四")&&week.contains("五")&&week.contains("六")&&week.contains("日")){
						textView.setText("每天");
					}else {
						textView.setText(week);
					}
				}
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * 时间
	 * @param visit_time
	 * @param flag
	 * 0是第一个时间段  1是第二个时间段
	 */
	private void checkTime(final TextView visit_time, final int flag) {
		// 第一次调用时的当前时间
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		// The picker opens at the current hour and minute, not at the time already in the view.
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		String dateTime = formatter.format(curDate);

		Calendar calendar = Calendar.getInstance();

		String hourStr = DateTimePickDialogUtil.splitString(dateTime, ":", "index", "front"); //截取当前的小时
		String minuteStr = DateTimePickDialogUtil.splitString(dateTime, ":", "index", "back");// 截取当前的分钟

		int currentHour = Integer.valueOf(hourStr.trim()).intValue();
		int currentMinute = Integer.valueOf(minuteStr.trim()).intValue();

		// Year, month and day are placeholders; only the hour and minute are read back.
		calendar.set(0, 0, 0, currentHour, currentMinute);

		//将时间控件绑定到dialog上
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = View.inflate(SetTimeActivity.this ,R.layout.date_time_layout, null);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		builder.setView(view);
		//设置24小时制
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		// Sets the input type to TYPE_NULL and then back to its earlier value, so the view ends
		// with the type it had.
		int inType = visit_time.getInputType();
		visit_time.setInputType(InputType.TYPE_NULL); // disable soft input
		visit_time.setInputType(inType); // restore input type

		builder.setTitle("选取起始时间");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();
				// Zero-pads both parts, e.g. hour 9 and minute 5 give "09:05".
				sb.append(String.format("%02d", timePicker.getCurrentHour())).append(":").append(String.format("%02d", timePicker.getCurrentMinute()));
				visit_time.setText(sb);

				String starttime = null;
				String endtime = null;
				// The pair is read after the new time is set, so the comparison includes the value
				// just picked.
				if (flag == 0) {
					starttime = search_input_start_time.getText().toString();
					endtime = search_input_end_time.getText().toString();
				} else if (flag == 1) {
					starttime = search_input_start_time1.getText().toString();
					endtime = search_input_end_time1.getText().toString();
				}

				if (!TextUtil.isEmpty(starttime) && !TextUtil.isEmpty(endtime)) {
					String time = StringUtils.calculateHourMin2(starttime, endtime);
					if (!TextUtil.isEmpty(time)) {
						// A result containing "-" means the end is before the start; the picked
						// view goes back to its prompt and the interval view keeps its previous
						// value.
						if (time.contains("-")) {
							ToastUtil.TextToast(SetTimeActivity.this, "结束时间不能小于开始时间");
							visit_time.setText("点击选择时间");
						} else {
							if (flag == 0) {
								search_input_time_diff.setText(time);
							} else if (flag == 1) {
								search_input_time_diff1.setText(time);
							}
						}
					}
				}
				dialog.cancel();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shared by the load and save requests; stopping nulls it, so the next start builds a new
	 * dialog.
	 */
	private CustomProgressDialog progressDialog = null;
	private void startProgressDialog(){
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("正在加载");
		}
		progressDialog.show();
	}
	private void stopProgressDialog(){
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
}
