/*
 * Turns dates into Chinese relative-age labels and remaining-time strings, and runs date-only
 * expiry checks. The string entry points parse with fixed patterns (yyyy/MM/dd or yyyy-MM-dd) and
 * compare against the current clock. format(Date) picks a unit from thresholds on the elapsed
 * milliseconds, using chained to* helpers that truncate at each step.
 */
package com.evnelia.market.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * 传入yyyy/MM/dd格式的String，返回距今时间的描述，例如：4天前
 */
public class TimeUtil {
    private final static String FORMAT="yyyy/MM/dd"; 
    public static final long ONE_DAY =24*60*60*1000;
    public static final long ONE_HOUR=60*60*1000;
	private static final String ONE_SECOND_AGO = "秒前";
	private static final String ONE_MINUTE_AGO = "分钟前";
	private static final String ONE_HOUR_AGO = "小时前";
	private static final String ONE_DAY_AGO = "天前";
	private final static String ONE_MONTH_AGO = "月前";
	private final static String ONE_YEAR_AGO = "年前";
    private static final long ONE_MINUTE = 60 * 1000;
    /**
     * 7 * 24 * 60 * 60 * 1000 is 604800000, which fits in an int, so the product is exact before
     * it is widened to long.
     */
    private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;//一周
    /**
     * 判断设置的时间是否已经过期
     */
    public static boolean isTimeExpired(String arguTime){
        boolean result=false;
        try{
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        // Formatting and reparsing now drops the time of day, so both dates are midnights. The
        // result is true when arguTime is today or earlier; tomorrow gives -1 day and false. A
        // parse failure returns false.
        String nowTime=sdf.format(new Date());
            Date now=sdf.parse(nowTime);
            Date arguDate=sdf.parse(arguTime);
            result=(now.getTime()-arguDate.getTime())/ONE_DAY >=0;
            android.util.Log.d("CDY", "isTimeExpired :"+result+" nowTime="+nowTime+" arguTime="+arguTime+" /"+now.getTime()+" /"+arguDate.getTime());
        }catch(ParseException e){
            e.printStackTrace();
        }
        return result;
    }
    
    public static String format(String time){
        String result=null;
        try{
            SimpleDateFormat format = new SimpleDateFormat(FORMAT);
            // Parses to that day's midnight before formatting its age; any exception returns null.
            Date date=format.parse(time);
            result=format(date);
            android.util.Log.d("CDY", "format time="+time);
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }
    
    
    /**
     * 格式化时间显示
     */
    public static String format(Date date){
        // A future date gives a negative delta, which falls into the first branch and is clamped
        // to 1秒前.
        long delta = new Date().getTime() - date.getTime();
        if (delta < 1L * ONE_MINUTE) {
            long seconds = toSeconds(delta);

            return (seconds <= 0 ? 1 : seconds) + ONE_SECOND_AGO;
        }
        if (delta < 45L * ONE_MINUTE) {
            long minutes = toMinutes(delta);

            return (minutes <= 0 ? 1 : minutes) + ONE_MINUTE_AGO;
        }
        if (delta < 24L * ONE_HOUR) {
            long hours = toHours(delta);

            return (hours <= 0 ? 1 : hours) + ONE_HOUR_AGO;
        }
        if (delta < 48L * ONE_HOUR) {
            return "昨天";
        }
        if (delta < 30L * ONE_DAY) {
            long days = toDays(delta);
            return (days <= 0 ? 1 : days) + ONE_DAY_AGO;
        }
        // Up to 48 weeks (336 days), months are days / 30; beyond that, years are months / 12. For
        // example, 340 days gives 11 months and 0 years, clamped to 1年前.
        if (delta < 12L * 4L * ONE_WEEK) {
            long months = toMonths(delta);
            return (months <= 0 ? 1 : months) + ONE_MONTH_AGO;
        } else {
            long years = toYears(delta);
            return (years <= 0 ? 1 : years) + ONE_YEAR_AGO;
        }
    }
    
    /**
     * 判断结束时间
     * @param startTime
     * @return
     */
    public static String lastDayAndHour(String startTime){
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // The date parses to midnight of that day, and the gap is split into whole days and
            // leftover whole hours; 50 hours gives 2天2小时. A parse failure returns the input
            // unchanged.
            long diff = sd.parse(startTime).getTime() - new Date().getTime();
            if(diff>0){
                long day = diff / (24 * 60 * 60 * 1000);  
                long hour = (diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000));  
                startTime="剩余时间：" +day + "天"+hour+"小时";    
            }else{
                startTime="剩余时间：0天0小时";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return startTime;
    }
    
    /**
     * 判断结束时间
     * @param startTime
     * @return
     */
    public static long[] lastDayAndHourInLong(String startTime){
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        long[] tmp=new long[2];
        try {
            // Same split as lastDayAndHour, returned as {days, hours}; a past date or a parse
            // failure leaves {0, 0}.
            long diff = sd.parse(startTime).getTime() - new Date().getTime();
            if(diff>0){
                long day = diff / (24 * 60 * 60 * 1000);  
                long hour = (diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000));  
                tmp[0]=day;
                tmp[1]=hour;
            }else{
                tmp[0]=0;
                tmp[1]=0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tmp;
    }
        
    /**
     * 获取一天内的随机时间
     * @return
     */
    public static Long getRandomTimeInHour(){
        long base=new Date().getTime();
        // The offset is 0 to 1439 whole minutes, so the result lies within the next 24 hours from
        // now.
        int offset=new Random().nextInt(60*24);
        return base+offset*ONE_MINUTE;
    }
    
    private static long toSeconds(long date) {
        return date / 1000L;
    }

    private static long toMinutes(long date) {
        return toSeconds(date) / 60L;
    }

    private static long toHours(long date) {
        return toMinutes(date) / 60L;
    }

    private static long toDays(long date) {
        return toHours(date) / 24L;
    }
    private static long toMonths(long date) {
        return toDays(date) / 30L;
    }
    private static long toYears(long date) {
        return toMonths(date) / 12L;
    }
    
    
}
