package com.galrovik.bdeyes.widget.timer;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 选择start到end之间的日期和时间（先日期后时间），结果格式"yyyy-MM-dd HH:mm"
 */
public class TimeSelector {

	public interface ResultHandler {
		void handle(String time);
	}

	private static final String FORMAT = "yyyy-MM-dd HH:mm";

	private Context context;
	private ResultHandler handler;
	/**
	 * Each bound is the construction time until its string parses. A bound that fails to parse
	 * stays at that time.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();
	private Calendar selected = Calendar.getInstance();

	public TimeSelector(Context context, ResultHandler resultHandler, String startDate, String endDate) {
		this.context = context;
		this.handler = resultHandler;
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
		try {
			// parse reads the leading "yyyy-MM-dd HH:mm" and ignores trailing seconds
			startCalendar.setTime(sdf.parse(startDate));
			endCalendar.setTime(sdf.parse(endDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void show() {
		// opens at now, kept within the range
		selected.setTimeInMillis(Math.min(Math.max(System.currentTimeMillis(), startCalendar.getTimeInMillis()),
				endCalendar.getTimeInMillis()));
		DatePickerDialog dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// Only the date changes here; the hour and minute come from show(). The month is
				// 0-based, just as DatePicker delivers it.
				selected.set(year, month, dayOfMonth);
				showTime();
			}
		}, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
		// These limits only restrict whole days. A time outside the range on the first or last day
		// is clamped in showTime.
		dateDialog.getDatePicker().setMinDate(startCalendar.getTimeInMillis());
		dateDialog.getDatePicker().setMaxDate(endCalendar.getTimeInMillis());
		dateDialog.show();
	}

	private void showTime() {
		new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				selected.set(Calendar.HOUR_OF_DAY, hourOfDay);
				selected.set(Calendar.MINUTE, minute);
				// Seconds and milliseconds are cleared so the bound check compares exactly the
				// minute shown.
				selected.set(Calendar.SECOND, 0);
				selected.set(Calendar.MILLISECOND, 0);
				// 超出范围时取最近的边界
				if (selected.before(startCalendar)) {
					// Example: the range ends at 18:30 and 19:00 is picked on the last day, so
					// 18:30 is reported.
					selected.setTimeInMillis(startCalendar.getTimeInMillis());
				} else if (selected.after(endCalendar)) {
					selected.setTimeInMillis(endCalendar.getTimeInMillis());
				}
				handler.handle(new SimpleDateFormat(FORMAT).format(new Date(selected.getTimeInMillis())));
			}
		}, selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE), true).show();
	}
}
