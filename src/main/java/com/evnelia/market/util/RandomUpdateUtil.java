/*
 * Starts the package-update service at most once per daily period, where each period is anchored
 * on a fixed random time of day. The first call stores a random HH:mm:ss between 08:00 and 22:00
 * and saves two date windows, without starting anything. Later calls start UpdatePackagesServices
 * only when UpdateUtil.isInTimeAreaAboutUpdatePackage agrees and now lies outside both saved
 * windows; the windows are then rebuilt from the current time. The windows are always derived from
 * the stored time of day, so that entry is written before them.
 */
package com.evnelia.market.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evnelia.market.service.UpdatePackagesServices;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 首次调用时在8:00～22:00内随机生成一个固定时间点并保存；
 * 之后根据固定时间点保存两个检查时间区间，当前时间落在区间内时不启动更新服务，
 * 否则启动更新服务并重新保存时间区间。
 */
public class RandomUpdateUtil {

    private static final String RANDOM_SAVED_UPDATE_TIME = "random_saved_update_time";
    private static final String DATE_FORMAT = "HH:mm:ss";
    /**
     * Preference key for the window bounds, stored as four epoch-millisecond values joined by
     * colons in the order t1 start, t1 end, t2 start, t2 end.
     */
    private static final String TY_DUMB_CONTROL_SERVER_UPDATE_TIME = "ty_dumb_control_server_update_time";

    /**
     * Positions of hour, minute and second in the colon-split HH:mm:ss string stored under
     * RANDOM_SAVED_UPDATE_TIME.
     */
    private static final int HOUR_INDEX = 0;
    private static final int MINUTE_INDEX = 1;
    private static final int SECOND_INDEX = 2;

    private static final String TAG="RandomUpdateUtil";
    
    public static void startUpdatePackageService(Context context,boolean isShowNotafication){
        String savedRandomTime=PreferenceUtil.getString(context, RANDOM_SAVED_UPDATE_TIME, "");
        android.util.Log.d(TAG, "savedRandomTime="+savedRandomTime);
        // First call: store the random time and seed the windows, but start nothing, so the
        // earliest scan comes on a later call made outside those windows.
        if(TextUtils.isEmpty(savedRandomTime)){
            PreferenceUtil.putString(context, RANDOM_SAVED_UPDATE_TIME, generateSavedRandomTime());
            saveUpdateDateDistrict(context);
        }else if(UpdateUtil.isInTimeAreaAboutUpdatePackage(context)){
            if(canNotifyUpdateAvailableToday(context)){
                Intent intent_update=new Intent(context, UpdatePackagesServices.class);
                intent_update.putExtra("update_notification_show", isShowNotafication);
                context.startService(intent_update);
                android.util.Log.e(TAG, "start UpdatePackageService");
                // Rebuilding the windows from now blocks further starts until the next fixed point
                // has passed.
                saveUpdateDateDistrict(context);
            }
        }
        
    }
    
    /**
     * 此方法内有log
     * @param context
     */
    @SuppressLint("SimpleDateFormat") 
    private static void saveUpdateDateDistrict(Context context){
        // Builds two windows that together cover the span between consecutive fixed points that
        // contains now, leaving out 22:00 to 08:00, and stores them for isInTimeArea.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Setting hour, minute and second below leaves the current milliseconds in place, so every
        // bound built from this calendar carries them.
        Calendar calendar=GregorianCalendar.getInstance();
        Date fixedStartDate=getFixedRandomTime(context,RANDOM_SAVED_UPDATE_TIME);
        android.util.Log.i(TAG, "saveUpdateDateDistrict fixedStartDate ="+sdf.format(fixedStartDate)+" now="+sdf.format(calendar.getTime()));
        Date t1StartDate=null;
        Date t1endDate=null;
        Date t2startDate=null;
        Date t2endDate=null;
        // Example with a fixed time of 15:30:00 and now 10:00: the windows become yesterday 15:30
        // to 22:00 and today 08:00 to 15:30, the span since the previous fixed point.
        if(calendar.getTime().getTime()<=fixedStartDate.getTime()){
            android.util.Log.i(TAG, "固定点之前 log");
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            t1StartDate=calendar.getTime();
            
            t1endDate=fixedStartDate;
            
            calendar.setTime(fixedStartDate);
            // The calendar is now at yesterday's fixed time, and the set calls below keep that
            // date, so t2 ends at yesterday 22:00.
            calendar.add(Calendar.DATE, -1);
            t2startDate=calendar.getTime();
            
            
            calendar.set(Calendar.HOUR_OF_DAY, 22);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            
            t2endDate=calendar.getTime();
            
        }else{
            android.util.Log.i(TAG, "固定点之后");
            // Example with a fixed time of 15:30:00 and now 18:00: the windows become today 15:30
            // to 22:00 and tomorrow 08:00 to 15:30, the span up to the next fixed point.
            t1StartDate=fixedStartDate;
            
            calendar.set(Calendar.HOUR_OF_DAY, 22);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            
            t1endDate=calendar.getTime();
            
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            t2startDate=calendar.getTime();
            
            calendar.setTime(fixedStartDate);
            calendar.add(Calendar.DATE, 1);
            t2endDate=calendar.getTime();
           
        }
        String saveDate=""+t1StartDate.getTime()+":"+t1endDate.getTime()+":"+t2startDate.getTime()+":"+t2endDate.getTime();
        PreferenceUtil.putString(context, TY_DUMB_CONTROL_SERVER_UPDATE_TIME, saveDate);
        String log=sdf.format(t1StartDate)+"/"+sdf.format(t1endDate)+"/"+sdf.format(t2startDate)+"/"+sdf.format(t2endDate);
        android.util.Log.i(TAG, "saveUpdateDateDistrict log="+log);
    }
    
    
    
    /**
     * 判读保存的上次更新时间是否在对应的时间区间内，不是则说明可以进行更新
     * @return
     */
    public static boolean canNotifyUpdateAvailableToday(Context context){
        // Returns true when no windows are stored yet; otherwise it returns true only when now
        // lies outside both stored windows.
        Date fixedDate=getFixedRandomTime(context,RANDOM_SAVED_UPDATE_TIME);
        String lastCheckUpdateTime=PreferenceUtil.getString(context, TY_DUMB_CONTROL_SERVER_UPDATE_TIME, "");
        android.util.Log.i(TAG, "canNotifyUpdateAvailableToday lastCheckUpdateTime="+lastCheckUpdateTime);
        boolean result=false;
        if(TextUtils.isEmpty(lastCheckUpdateTime)){
            result=true;
        }else{
            if(isInTimeArea(context,lastCheckUpdateTime,fixedDate)){
                result=false;
            }else{
                result=true;
            }
            
        }
        return result;
    }
    
    
    @SuppressWarnings("deprecation")
    public static boolean isInTimeArea(Context context,String lastUpdateTimeTag,Date fixedDate){
        boolean result=false;
        if(TextUtils.isEmpty(lastUpdateTimeTag)){
            result=false;
        }else{
            
            Calendar calendar=GregorianCalendar.getInstance();
            // A string with fewer than four colon-separated parts throws
            // ArrayIndexOutOfBoundsException here.
            String[] vals=lastUpdateTimeTag.split(":");
            long t1Start=NumberUtil.toLong(vals[0]);
            long t1end=NumberUtil.toLong(vals[1]);
            long t2start=NumberUtil.toLong(vals[2]);
            long t2end=NumberUtil.toLong(vals[3]);
            
            Date t1StartDate=new Date(t1Start);
            Date t1endDate=new Date(t1end);
            Date t2startDate=new Date(t2start);
            Date t2endDate=new Date(t2end);
            Date nowDate=calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String log=sdf.format(t1StartDate)+"/"+sdf.format(t1endDate)+"/"+sdf.format(t2startDate)+"/"+sdf.format(t2endDate)+"/now="+sdf.format(nowDate);
            android.util.Log.i(TAG, "isInTimeArea log="+log);
            // after and before are strict, so a moment exactly on a bound counts as outside that
            // window.
            boolean isAfterT1Fixed=nowDate.after(t1StartDate);
            boolean isBeforeT1End=nowDate.before(t1endDate);
            boolean isAfterT2Start=nowDate.after(t2startDate);
            boolean isBeforeT2End=nowDate.before(t2endDate);
            
            android.util.Log.i(TAG, "isInTimeArea isAfterT1Fixed="+isAfterT1Fixed+" isBeforeT1End="+isBeforeT1End+" isAfterT2Start="+isAfterT2Start+" isBeforeT2End="+isBeforeT2End);
            // With windows today 15:30 to 22:00 and tomorrow 08:00 to 15:30, now at 21:00 gives
            // true and now at 23:00 gives false.
            if((isAfterT1Fixed && isBeforeT1End) || (isAfterT2Start && isBeforeT2End)){
                result=true;
            }else{
                result=false;
            }
        }
        return result;
    }
    
    
    /**
     * 
     * @param context
     * @param tag  RANDOM_SAVED_UPDATE_TIME or TY_DUMB_CONTROL_SERVER_UPDATE_TIME
     * @return
     */
    @SuppressWarnings("deprecation")
    private static Date getFixedRandomTime(Context context,String tag){
        // Puts the stored HH:mm:ss on today's date, so the fixed point moves to the current day on
        // each call; an empty stored value gives today's 00:00:00.
        Calendar calendar=GregorianCalendar.getInstance();
        int hour=getSavedTimeDetail(context, HOUR_INDEX,tag);
        int minute=getSavedTimeDetail(context, MINUTE_INDEX,tag);
        int second=getSavedTimeDetail(context, SECOND_INDEX,tag);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        android.util.Log.v(TAG,"getFixedRandomTime " + sdf.format(calendar.getTime()) + "\n");
        return calendar.getTime();
    }
    
    /**
     * time 的格式采用 时：分：秒
     * 返回位置index的值
     * @param context
     * @return 位置index的值
     */
    private static int getSavedTimeDetail(Context context,int index, String tag){
        // Returns the index-th colon-separated field of the entry under tag as an int, or 0 when
        // the entry is empty.
        String savedRandomTime=PreferenceUtil.getString(context, tag, "");
        int result=0;
        if(!TextUtils.isEmpty(savedRandomTime)){
            String[] vals=savedRandomTime.split(":");
            result=NumberUtil.toInt(vals[index]);
        }
        return result;
    }
    
    /**
     * 产生随机保存时间
     * @return Time
     */
    @SuppressLint("SimpleDateFormat") 
    private static String generateSavedRandomTime(){
        String resultTime=null;
        Date randomDate=null;
        long randomTime;
         Calendar now=GregorianCalendar.getInstance();
         Date start = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 
                 now.get(Calendar.DAY_OF_MONTH), 8, 0).getTime();
         Date end = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 
                 now.get(Calendar.DAY_OF_MONTH), 22, 0).getTime();
         
         SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
         long startTime=start.getTime();
         long endTime=end.getTime();
         if(startTime<endTime){
             // The span is 50400 seconds, so the offset is 0 to 50399 whole seconds and the result
             // runs from 08:00:00 to 21:59:59; for example, a factor of 0.5 gives 25200 seconds,
             // which is 15:00:00.
             randomTime = startTime + (long)(Math.random() * ((endTime - startTime)/ 1000))*1000;
             randomDate=new Date(randomTime);
             resultTime=format.format(randomDate);
         }
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         android.util.Log.v(TAG,"getSavedRandomTime resultTime=" + sdf.format(randomDate) + "\n");

         return resultTime;
    }
}
