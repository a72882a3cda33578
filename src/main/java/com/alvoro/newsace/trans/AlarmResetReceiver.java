/*
 * On boot completion, re-arms the alarm of each stored schedule for the account id saved in
 * default shared preferences. It does nothing for non-pro builds, when no account id is stored, or
 * when that account has no schedules.
 */
package com.alvoro.newsace.trans;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.data.ScheduleData;

import java.util.ArrayList;

public class AlarmResetReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		String action = intent.getAction();
		ContentResolver cr = context.getContentResolver();
		
		if (cr != null) 
	    {
			// The pro check comes before the action is read, so non-pro installs ignore every
			// broadcast this receiver gets.
			if (!NewsAce.isPro()) 
				return;
			
	        // Re-register the scheduled alarms after the device has booted
	        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) 
	        {
	        	// An empty default means no account is set up, which ends the method at the next
	        	// check.
	        	String accountId = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper)context).getBaseContext()).getString("pref_account_id", "");
	        	if ( TextUtils.isEmpty(accountId) )
	        		return;
	        	
	        	ArrayList<ScheduleData> localArray = DbMgr.getInstance().getScheduleList(accountId);
				if (localArray == null || localArray.size() <= 0)
					return;
					
				for (ScheduleData item : localArray) 
				{
					// Each ScheduleData registers its own alarm from the given context.
					item.scheduleAlarm(context);
	            }
	        } 
	    }
	}
}
