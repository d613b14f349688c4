/*
 * Static helpers that turn millisecond or second timestamps into date strings, parse such strings
 * back, compare calendar days, and build Chinese relative labels such as 3天前. Each call builds its
 * own SimpleDateFormat, so no formatter is shared between threads, and all of them use the
 * device's default time zone.
 */
package com.cyvoria.eReader.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /**
     * 取得標準時間
     */
    public static String getStandardTime(long time) {
        //设置时间格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        // Example: 0 in a UTC+8 zone formats as 1970-01-01 08:00:00.
        Date curDate = new Date(time);
        sdf.format(curDate);
        return sdf.format(curDate);
    }

    /**
     * 取得Long型態的時間戳(毫秒)
     */
    public static long getLongTime() {
        return System.currentTimeMillis();
    }


    /**
     * 判斷是否為同一天
     */
    public static boolean isSameDay(long time1, long time2) {
        //设置时间格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date curDate1 = new Date(time1);
        Date curDate2 = new Date(time2);
        // Compares yyyyMMdd strings, so any two times on the same local date match, while 23:59
        // and 00:01 the next day do not.
        return sdf.format(curDate1).equals(sdf.format(curDate2));
    }

    /**
     * 輸入該篇文章時間戳(秒)
     */
    public static String getArticleEditTimeString(long targetTime) {
        String returnTimeString = "";

        //取得相差數字
        long diffTime = (System.currentTimeMillis() / 1000) - targetTime;
        if (diffTime < 60 * 60) { //小於一小時，計算分鐘數
            returnTimeString = (diffTime / 60) + "分鐘前";
        } else if (diffTime < 60 * 60 * 24) { //小於一天，計算小時數
            returnTimeString = (diffTime / (60 * 60)) + "小時前";
        } else if (diffTime < 60 * 60 * 24 * 30) { //小於一個月，計算日數
            returnTimeString = (diffTime / (60 * 60 * 24)) + "天前";
        } else if (diffTime < 60 * 60 * 24 * 365) { //小於一年，計算月數
            returnTimeString = (diffTime / (60 * 60 * 24 * 30)) + "個月前";
        } else {
            returnTimeString = (diffTime / (60 * 60 * 24 * 365)) + "年前";
        }
        return returnTimeString;
    }

    /**
     * 將指定時間字串轉為時間戳(毫秒)
     */
    public static long convertTimeToTimestamp(String sourceTime) {
        //设置时间格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        Date curDate = null;
        try {
            // Reads the same pattern that getStandardTime writes, in the default time zone.
            curDate = sdf.parse(sourceTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return curDate.getTime();
    }

    /**
     * Takes milliseconds, while convertSecondsTimestampToDateFormat takes seconds.
     */
    public static String convertTimestampToDateFormat(long time) {
        try {
            DateFormat f = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
            return f.format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String convertSecondsTimestampToDateFormat(long time) {
        try {
            DateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
            // The multiplication is done in long, so large second values do not overflow; 86400
            // gives 1970-01-02 in zones at or ahead of UTC.
            return f.format(new Date(time * 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
