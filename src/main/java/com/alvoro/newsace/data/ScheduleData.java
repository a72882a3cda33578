/*
 * Holds one scheduled download setup: a name, the feeds it covers, an ascending list of times of
 * day, Wi-Fi and charging switches, and an email. Times are minutes after midnight, since
 * getNextAlarmTime compares them with hour*60+minute. scheduleAlarm turns the next upcoming time
 * into a one-shot AlarmManager broadcast keyed by the schedule id, and removeAlarm cancels it
 * using the same request code. Both do nothing until an id of 0 or more is set.
 */
package com.alvoro.newsace.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class ScheduleData {

    /**
     * -1 marks a schedule with no id yet; the alarm methods return early for it.
     */
    private int mId = -1;
    private String mName;
    private ArrayList<ScheduleFeedInfo> mFeeds;
    private ArrayList<Integer> mTimes ;
    private boolean mIsSelectAll;
    private boolean mIsOn;
    private boolean mIsWifiOnly;
    private boolean mIsChargingOnly;
    private String mEmail;

    public static final String FEED_NAME_SPLITER = ";";

    public void setId(int id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Null or empty input sets mFeeds to null rather than to an empty list. Otherwise the existing
     * list is cleared and refilled with each Subscription converted.
     */
    public void setFeeds(ArrayList<Subscription> list) {
        if (list == null || list.size() <= 0) {
            mFeeds = null;
            return;
        }
        if (mFeeds == null) {
            mFeeds = new ArrayList<ScheduleFeedInfo>();
        } else {
            mFeeds.clear();
        }
        for (Subscription subs : list) {
            mFeeds.add(createScheduleFeedInfo(subs));
        }

    }
    /**
     * Copies the feed id and title unchanged into the new entry.
     */
    public static ScheduleFeedInfo createScheduleFeedInfo(Subscription subs) {
        int feedType = ScheduleFeedInfo.SCHEDULE_FEED_TYPE_USER_FEED;
        // Maps subscription types to schedule feed types; anything else is a user feed
        switch (subs.getType()) {
            case Subscription.TYPE_TAG:
            case Subscription.TYPE_FOLDER:
                feedType = ScheduleFeedInfo.SCHEDULE_FEED_TYPE_USER_FOLDER;
                break;
            case Subscription.TYPE_RECOMMEND:
                feedType = ScheduleFeedInfo.SCHEDULE_FEED_TYPE_RECOMMEND;
                break;
        }
        return new ScheduleFeedInfo(subs.getFeedId(), subs.getTitle(), feedType);
    }
    /**
     * Appends without checking for an existing entry, so the same feed id can be added twice, and
     * removeFeed then drops only the first copy.
     */
    public ScheduleFeedInfo addFeed(String feedId, String title, int feedType) {
        if (mFeeds == null) {
            mFeeds = new ArrayList<ScheduleFeedInfo>();
        }
        ScheduleFeedInfo fi = new ScheduleFeedInfo(feedId, title, feedType);
        mFeeds.add(fi);
        return fi;
    }

    /**
     * Removes only the first entry whose id equals feedId.
     */
    public void removeFeed(String feedId) {
        if (mFeeds == null || getFeedSize() <= 0) return;
        for (int i=0; i<getFeedSize(); i++) {
            if (mFeeds.get(i).getId().equals(feedId)) {
                mFeeds.remove(i);
                break;
            }
        }
    }
    /**
     * Has no bounds or null check, so the index must be below getFeedSize().
     */
    public String getFeedId(int index){
        return mFeeds.get(index).getId();
    }

    public void setIsSelectAll(boolean selectAll) {
        mIsSelectAll = selectAll;
    }

    public void setIsOn(boolean on) {
        mIsOn = on;
    }

    public void setIsWifiOnly(boolean wifiOnly) {
        mIsWifiOnly = wifiOnly;
    }

    public void setIsChargingOnly(boolean chargingOnly) {
        mIsChargingOnly = chargingOnly;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Stores the given list as is, without sorting, while addTime keeps it ascending.
     * getNextAlarmTime relies on that ascending order.
     */
    public void setTime(ArrayList<Integer> time) {
        mTimes = time;
    }

    public int getId() { return mId; }

    public String getName() { return mName; }

    public ArrayList<Integer> getTimes() { return mTimes; }

    public ArrayList<ScheduleFeedInfo> getFeeds() { return mFeeds; }

    public boolean getIsSelectAll() { return mIsSelectAll; }

    public boolean getIsOn() { return mIsOn; }

    public boolean getIsWifiOnly() { return mIsWifiOnly; }

    public boolean getIsChargingOnly() { return mIsChargingOnly; }

    public String getEmail() { return mEmail; }

    /**
     * Sorts after each insert so the list stays ascending; duplicate times are kept.
     */
    public void addTime(int time) {
        if (mTimes == null) {
            mTimes = new ArrayList<Integer>();
        }
        mTimes.add(Integer.valueOf(time));
        Collections.sort(mTimes);
    }

    public void removeTime(int time) {
        if (mTimes == null || getTimeSize() <= 0) return;
        for (int i=0; i<getTimeSize(); i++) {
            // The comparison unboxes the Integer, so values compare numerically; only the first
            // match is removed.
            if (mTimes.get(i) == time) {
                mTimes.remove(i);
                break;
            }
        }
    }

    public boolean hasTime(int time) {
        if (mTimes == null) return false;
        return mTimes.contains(time);
    }

    public int getTimeSize() {
        return mTimes == null ? 0 : mTimes.size();
    }

    public int getFeedSize() {
        return mFeeds == null ? 0 : mFeeds.size();
    }

    public void clearFeedList(){
        if(mFeeds != null) mFeeds.clear();
    }

    /**
     * Picks the first time later than the current minute, or wraps to tomorrow's first time.
     * Example: at 22:30 (1350) with times [420, 1320], no time is later, so 420 is chosen. Then
     * afterMin = 420 - 1350 = -930, plus 1440 gives 510 minutes, 8.5 hours ahead. mTimes must be
     * non-null and non-empty.
     */
    public long getNextAlarmTime() {
        Calendar now = Calendar.getInstance();
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMin = now.get(Calendar.MINUTE);
        int current = currentHour * 60 + currentMin;
        int timeAt = 0;
        for (int t : mTimes) {
            if (t > current) {
                timeAt = t;
                break;
            }
        }
        // 0 here means no later time was found. A stored 0 can never pass the t > current test, so
        // it cannot be confused with a real match.
        if (timeAt == 0) {
            timeAt = mTimes.get(0).intValue();
        }
        int afterMin = timeAt - current;
        // This is reached only on wraparound. A chosen time equal to the current minute gives 0
        // and is pushed a full day, 1440 minutes, ahead.
        if (afterMin <= 0) {
            afterMin = 1440 + afterMin; // 1440 = 24 hours
        }
        // Converts to milliseconds. Only seconds are cleared below, so the alarm lands near the
        // start of the target minute, offset by the current milliseconds.
        afterMin *= 60000;
        Log.d("schedule_dbg", String.format("After == %d", afterMin/60000));
        now.set(Calendar.SECOND, 0);
        return now.getTimeInMillis() + afterMin;
    }

    /**
     * Formats in 12-hour form using the default time zone: hour 0 becomes 12 AM, 12 stays 12 PM
     * and 13 becomes 1 PM. For example, 13:05 gives "01 : 05 PM".
     */
    public static String getTimeToString(long time) {
        Date d = new Date(time);
        String ampm;
        int hour = d.getHours();
        if (hour >= 12) {
            ampm = "PM";
            hour = hour == 12 ? 12 : (hour - 12);
        } else {
            ampm = "AM";
            hour = hour < 1 ? 12 : hour;
        }
        return String.format("%02d : %02d %s", hour, d.getMinutes(), ampm);
    }

    /**
     * Using request code mId with FLAG_UPDATE_CURRENT gives each schedule one pending broadcast,
     * whose extras are replaced when it is rescheduled. set() registers a single firing, not a
     * repeating one.
     */
    public void scheduleAlarm(Context context) {
        if (mId <= -1 || getTimeSize() <= 0) return;
        Intent intentToFire = new Intent("com.alvoro.hab.ACTION_SCHEDULE_ALARM");
        intentToFire.putExtra("schedule_id", mId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, mId, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, getNextAlarmTime(), pendingIntent);
    }

    /**
     * Uses the same action and request code as scheduleAlarm so that its alarm is matched. The
     * schedule_id extra is left out because extras play no part in intent matching.
     */
    public void removeAlarm(Context context) {
        if (mId <= -1) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intentToFire = new Intent("com.alvoro.hab.ACTION_SCHEDULE_ALARM");
        PendingIntent sender = PendingIntent.getBroadcast(context, mId, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(sender);
    }
}
