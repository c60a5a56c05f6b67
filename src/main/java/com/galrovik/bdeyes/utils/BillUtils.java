package com.galrovik.bdeyes.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BillUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 订单号：毫秒时间加6位随机数，如 20240101120000123045678
	 */
	public static String genBillNum() {
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		// %06d keeps leading zeros, so the number is always 17 + 6 = 23 digits long.
		return time + String.format("%06d", RANDOM.nextInt(1000000));
	}
}
