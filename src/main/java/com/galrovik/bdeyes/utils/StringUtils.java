package com.galrovik.bdeyes.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * 大陆手机号：11位，1开头，第二位3-9
	 */
	public static boolean isMobileNO(String mobiles) {
		// "13800138000" matches; "12800138000" and "+8613800138000" do not.
		return mobiles != null && Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	/**
	 * 当前时间 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String nowTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 秒数（1970年起）转 "yyyy-MM-dd HH:mm"
	 */
	public static String compareDate2(long seconds) {
		return TimeUtils2.compareDate(seconds);
	}

	/**
	 * 两个"HH:mm"的间隔，格式"X小时Y分"，结束早于开始时前面带"-"；任一不能解析返回null
	 */
	public static String calculateHourMin2(String start, String end) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		// Strict parsing, so "25:00" is rejected instead of rolling over.
		df.setLenient(false);
		try {
			long diff = df.parse(end).getTime() - df.parse(start).getTime();
			String sign = diff < 0 ? "-" : "";
			// Start "09:30" and end "08:00" give "-1小时30分".
			return sign + hourMin(Math.abs(diff));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 比较两个"yyyy年MM月dd日 HH:mm"：end早于start返回0，否则返回1
	 */
	public static int contrasSize(String start, String end) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		// Equal times do not count as before, so they return 1.
		return df.parse(end).before(df.parse(start)) ? 0 : 1;
	}

	/**
	 * 两个"yyyy年MM月dd日 HH:mm"的间隔，格式"X小时Y分"
	 */
	public static String calculateHourMin3(String start, String end) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		return hourMin(df.parse(end).getTime() - df.parse(start).getTime());
	}

	private static String hourMin(long millis) {
		// Truncates to whole minutes. A negative input gives negative parts: -90 minutes gives
		// "-1小时-30分".
		long minutes = millis / (60 * 1000);
		return minutes / 60 + "小时" + minutes % 60 + "分";
	}
}
