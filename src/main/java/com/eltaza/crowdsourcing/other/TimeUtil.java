/*
 * Turns "yyyy-MM-dd HH:mm:ss" strings into display labels (Chinese, slashed or dotted dates, and
 * deadline phrases), checks deadlines against the current local time, and formats second counts as
 * clock strings. Each call creates its own SimpleDateFormat. Most methods return the input, an
 * empty string or a fixed phrase when parsing fails; calculateTimeDifference is the exception.
 */
package com.eltaza.crowdsourcing.other;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static String getTime(String str) {
        String less_remaintime = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //要转换的时间格式
            Date time = sdf.parse(str);
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //要转换的时间格式
            // Formatting and then re-parsing the current time drops its milliseconds, so both
            // sides are whole seconds.
            Date currentTime = sdf1.parse(sdf1.format(new Date()));
            long diff = time.getTime() - currentTime.getTime();

            if (diff < 0) {
                // Already past: returns the raw two-digit month and day characters, leading zeros
                // kept.
                less_remaintime = str.substring(5, 7) + "月" + str.substring(8, 10) + "日";
                return less_remaintime;
            }

            // Integer division: 47 hours left gives 1 day and so "明天到期".
            long days = diff / (1000 * 60 * 60 * 24);
            if (days < 0) {
                less_remaintime = "今天到期";
            } else if (days == 0) {

                // Under a day, the hours are truncated: 5.5 hours shows 5, and anything under an
                // hour shows 0.
                long hours = diff / (1000 * 60 * 60);
                less_remaintime = hours + "小时后到期";


            } else if (days == 1) {
                less_remaintime = "明天到期";
            } else {
                less_remaintime = days + "天后到期";
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null or unparseable string, reads as due today.
            less_remaintime = "今天到期";
        }


        return less_remaintime;

    }

    public static String getChineseDayTimeStr(String timeStr){
        if(timeStr == null || TextUtils.isEmpty(timeStr)){
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return timeStr;
        }

        // M and d print without zero padding. The same holds for the "/" and "." formats in the
        // next two methods.
        sdf = new SimpleDateFormat("yyyy年M月d日");
        timeStr = sdf.format(date);

        return timeStr;
    }

    public static String getSimpleDayTimeStr(String timeStr){
        if(timeStr == null || TextUtils.isEmpty(timeStr)){
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return timeStr;
        }

        sdf = new SimpleDateFormat("yyyy/M/d");
        timeStr = sdf.format(date);

        return timeStr;
    }
    public static String getEnglishDayTimeStr(String timeStr){
        if(timeStr == null || TextUtils.isEmpty(timeStr)){
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return timeStr;
        }

        sdf = new SimpleDateFormat("yyyy.M.d");
        timeStr = sdf.format(date);

        return timeStr;
    }
    /**
     * Today's date in the default time zone, for example in the same yyyy-MM-dd form the deadline
     * methods parse.
     */
    public static String getTodayTimeStr(){
       String todayStr = "";
        try{
            Date today = new Date();
            SimpleDateFormat simTime = new SimpleDateFormat("yyyy-MM-dd");
            todayStr = simTime.format(today);
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }

        return todayStr;
    }

    /**
     * Only the date part is parsed, because DateFormat.parse stops after the pattern and ignores
     * any time that follows. Both sides are local midnights, so the difference is zero for today
     * and at least several hours for any other day. The one-hour test is therefore true only when
     * the date is today.
     */
    public static boolean isTaskNearlyTimeout(String timeStr){
        if(timeStr == null || TextUtils.isEmpty(timeStr)){
            return false;
        }
        try{

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  //要转换的时间格式
            Date time = sdf.parse(timeStr);
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");  //要转换的时间格式
            Date currentTime = sdf1.parse(sdf1.format(new Date()));
            long diff = time.getTime() - currentTime.getTime();

            if (diff < 0) {
                return false;
            }else{
                if(diff < 1000*60*60){
                    return true;
                }else{
                    return false;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }
    /**
     * @return true: day time, false: night time
     */
    public static boolean isDayTimeNow() {
        Date currentTime = new Date();
        int hour = currentTime.getHours();
        Log.v("TimeUtil", "hour:" + hour);
        // Hours 4 through 22 inclusive count as day, so 22:59 is day and 23:00 to 03:59 is night,
        // in the device's local time zone.
        if (hour >= 4 && hour <= 22) {
            return true;
        } else {
            return false;
        }
    }

    public static String getDeadTimeStr(String timeStr){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //要转换的时间格式
            // Parsing only validates the format. If it fails, the input is returned unchanged.
            sdf.parse(timeStr);
            // parseInt drops the leading zeros that getTime keeps, so "03" becomes 3.
            int month = Integer.parseInt((timeStr.substring(5, 7)));
            int date = Integer.parseInt((timeStr.substring(8, 10)));
            timeStr = month + "月" + date + "日到期";
        }catch (Exception e){
            e.printStackTrace();
        }
        return timeStr;
    }

    /**
     * 3725 seconds is 62 minutes, so it takes the last branch: 1 hour, 2 minutes, 5 seconds,
     * giving "01:02:05". The hour field widens past two digits when needed.
     */
    public static String formatSeconds(long totalSeconds) {
        if (totalSeconds <= 0) return "00:00";

        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        if (totalSeconds < 60) {
            return String.format(Locale.getDefault(), "00:%02d", seconds);
        } else if (minutes < 60) {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        } else {
            long hours = minutes / 60;
            minutes %= 60;
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    public static String calculateTimeDifference(String endTimeStr) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Unlike the other helpers, a malformed or null string is not caught here and the parse
        // exception reaches the caller.
        LocalDateTime endTime = LocalDateTime.parse(endTimeStr, formatter);
        LocalDateTime currentTime = LocalDateTime.now();

        long secondsBetween = ChronoUnit.SECONDS.between(currentTime, endTime);

        if (secondsBetween <= 0) {
            return "任务已过期";
        } else {
            long days = secondsBetween / 86400; // 86400秒 = 1天
            // Minutes and seconds are dropped: 90000 seconds gives "1天1小时后到期", and less than an
            // hour left gives "0天0小时后到期".
            long hours = (secondsBetween % 86400) / 3600; // 3600秒 = 1小时
            return days + "天" + hours + "小时后到期";
        }
    }

}
