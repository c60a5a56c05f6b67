/*
 * Converts between second-based Unix timestamps and text: the current time in seconds, a timestamp
 * as a date string, a date string back to seconds, and a relative label measured from now.
 */
package com.galrovik.bdeyes.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils2 {
    /**
     * 获取系统当前时间戳
     */
    public static long getTimeStamp(){
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Dividing by 1000 drops milliseconds to whole seconds.
        return (now.getTime())/1000;
    }

    public static String compareDate(long a){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String  date=sdf.format(new Date(a*1000L));
        return date;
    }


    /**
     * 将日期字符串转为秒级时间戳字符串
     */
    public static String dataOne(String time) {
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String times = null;
        try {
            Date date = sdr.parse(time);
            long l = date.getTime();
            String str = String.valueOf(l);
            // Keeps the first ten digits of the millisecond value, which are the whole seconds
            // while that value has thirteen digits; on a parse failure null is returned.
            times = str.substring(0, 10);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return times;
    }


    /**
     * 获取时间差,根据系统时间戳
     * @param time 时间戳
     */
    public static String getTimeDifference(String time){
        if (time != null){

            long realTime = Integer.parseInt(time);
            long hour = getTimeStamp()-realTime;
            // Example: 90000 seconds ago gives hour1 25, so 25/24 yields 1 followed by 天前; from
            // 168 hours on, the formatted date is returned instead.
            long hour1 = hour/60/60;
            if(hour1>0 && hour1 < 24){
                return hour1+"小时前";
            } else if(hour1 >= 24){
                if(hour1/24 < 7){
                    return hour1/24+"天前";
                }else{
                    return compareDate(realTime);
                }
            }else if(hour1<24){
                long min = hour / 60;
                if(min > 0){
                    return min+"分钟前";
                }else{
                    return "刚刚";
                }
            }
        }
        return null;
    }
}
