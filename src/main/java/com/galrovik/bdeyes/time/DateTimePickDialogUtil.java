package com.galrovik.bdeyes.time;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.galrovik.bdeyes.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择框，结果格式"yyyy年MM月dd日 HH:mm"，按确定回调timeResult，按取消回调timeCancel
 */
public class DateTimePickDialogUtil {

	public interface CallBackTime {
		void timeResult(String time, int i);

		void timeCancel(int i);
	}

	private Activity activity;
	private CallBackTime callBackTime;

	public DateTimePickDialogUtil(Activity activity, CallBackTime callBackTime) {
		this.activity = activity;
		this.callBackTime = callBackTime;
	}

	/**
	 * @param i 原样传回回调，区分是哪个时间（如0开始，1结束）
	 */
	public AlertDialog dateTimePickDialog(final int i) {
		View view = View.inflate(activity, R.layout.date_time_pick_dialog, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_pick_date);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.date_pick_time);
		// Both pickers start at the current date and time.
		Calendar calendar = Calendar.getInstance();
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		// 24-hour view, so the picked hour goes straight into HH of the result.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("选择时间")
				.setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar c = Calendar.getInstance();
						// Picker months are 0-based like Calendar's, so no adjustment is needed;
						// seconds are set to 0.
						c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
						// StringUtils.contrasSize and calculateHourMin3 parse this same pattern,
						// so change them together.
						String time = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(c.getTime());
						callBackTime.timeResult(time, i);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBackTime.timeCancel(i);
					}
				})
				.create();
		// Shown here already; callers get back a visible dialog.
		dialog.show();
		return dialog;
	}

	/**
	 * 按第一个("index")或最后一个("last")分隔符截取，取其前("front")或后("back")的部分；找不到分隔符返回""
	 */
	public static String splitString(String srcStr, String pattern, String indexOrLast, String frontOrBack) {
		String result = "";
		// pattern is matched literally, not as a regex. splitString("a-b-c", "-", "last", "front")
		// gives "a-b"; with "index" and "back" it gives "b-c".
		int loc = indexOrLast.equalsIgnoreCase("index") ? srcStr.indexOf(pattern) : srcStr.lastIndexOf(pattern);
		if (loc != -1) {
			if (frontOrBack.equalsIgnoreCase("front")) {
				result = srcStr.substring(0, loc);
			} else {
				result = srcStr.substring(loc + pattern.length());
			}
		}
		return result;
	}
}
