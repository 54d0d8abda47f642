package com.pelverix.android.ui.base;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.localization.StringService;

import java.util.concurrent.TimeUnit;

/**
 * Builds localized relative-time texts: a count followed by a unit string, or a single fixed
 * string for the singular and "just now" cases.
 */
public final class TimeFormatter {	
	/**
	 * Describes the unix timestamp as string representation of timestamp that happened in the
	 * past, or timeframe that exist.
	 * Example: 4 hours ago, two days ago, X minutes left etc.
	 * 
	 * @param resources The resources object that will see the string through.
	 * @param unixTimestamp The timestamp to describe, in seconds.
	 * @return A string representation of the timestamp in regards to current system time.
	 */
	public static String describeTimestamp(Resources resources, long unixTimestamp) {
		String timestamp;
		
		final long unixTimestampSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		// Seconds from the timestamp to now. Positive means the past, and zero or negative means
		// the future. Example: now 10000, timestamp 9700, giving 300, which reads as "5 minutes
		// ago".
		final int timeFromTimestamp = (int)(unixTimestampSeconds - unixTimestamp);
		
		/*
		 * Checking if the timestamp belongs to the past or future.
		 */
		if (timeFromTimestamp > 0){
			
			/*
			 * The timestamp relates to the past.
			 */
			int timeBetweenTimestamp = Math.abs(timeFromTimestamp);
			
			// 1 to 29 seconds reads "just now", and 30 to 59 shows the seconds count.
			if (timeBetweenTimestamp < 30){
				timestamp = StringService.getInstance().getString(
						resources.getString(R.string.np__string_service_timestamp_just_now_key));
			}
			else if (timeBetweenTimestamp < 60){
				String secondsAgoString = StringService.getInstance()
						.getString(resources.getString(R.string.np__string_service_timestamp_seconds_ago_key));
				timestamp = timeBetweenTimestamp + " " + secondsAgoString; 
			}
			else {
				// Whole days only, truncated. Example: 200000 s is 2 days, and the remaining 6400
				// s are dropped.
				int days = timeBetweenTimestamp / 86400;
				if (days > 0){
					if (days == 1){
						timestamp = StringService.getInstance()
								.getString(resources.getString(R.string.np__string_service_timestamp_one_day_ago_key));
					}
					else {
						String daysAgoString = StringService.getInstance()
								.getString(resources.getString(R.string.np__string_service_timestamp_days_ago_key));
						timestamp = days + " " + daysAgoString;
					}
						
					/*
					 * Ignoring all remaining hours, minutes etc... since the timestamp is more than one day old.
					 * Example of output: X days ago.
					 */
				}
				else {
					timeBetweenTimestamp = timeBetweenTimestamp % 86400;
					// Example: 7300 s is 2 hours. The leftover 100 s are dropped.
					int hours = timeBetweenTimestamp / 3600;
					if (hours > 0){
						if (hours == 1){
							timestamp = StringService.getInstance()
									.getString(resources.getString(R.string.np__string_service_timestamp_one_hour_ago));
						}
						else {
							String hoursAgoString = StringService.getInstance()
									.getString(resources.getString(R.string.np__string_service_timestamp_hours_ago_key));
							timestamp = hours + " " + hoursAgoString;
						}
						
						/*
						 * Ignoring all remaining minutes, seconds... since they belong to several hours old.
						 * Example of output: X hours ago.
						 */
					}
					else {
						timeBetweenTimestamp = timeBetweenTimestamp % 3600;
						// This branch only sees 60 to 3599 s, so minutes is at least 1. Example:
						// 150 s is 2 minutes.
						int minutes = timeBetweenTimestamp / 60;
						if (minutes == 1){
							timestamp = StringService.getInstance()
									.getString(resources.getString(R.string.np__string_service_timestamp_one_minute_ago_key));
						}
						else {
							String minutesAgoString = StringService.getInstance()
									.getString(resources.getString(R.string.np__string_service_timestamp_minutes_ago_key));
							timestamp = minutes + " " + minutesAgoString;
						}
					}	
				}
			}	
		}
		else {
			
			/*
			 * The timeframe belongs to the future, meaning it's still pending.
			 */
			
			int timeBetweenTimestamp = Math.abs(timeFromTimestamp);
			
			// A difference of exactly 0 also lands here and reads as time left.
			int days = timeBetweenTimestamp / 86400;
			if (days > 0){
				if (days == 1){
					timestamp = StringService.getInstance()
							.getString(resources.getString(R.string.np__string_service_challenges_time_left_one_day_key));
				}
				else {
					String daysString = StringService.getInstance()
							.getString(resources.getString(R.string.np__string_service_challenges_time_left_days_key));
					timestamp = days + " " + daysString;
				}
					
				/*
				 * Ignoring all remaining hours, minutes etc... since more than one day is left.
				 * Example of output: X days left.
				 */
			}
			else {
				timeBetweenTimestamp = timeBetweenTimestamp % 86400;
				int hours = timeBetweenTimestamp / 3600;
				if (hours > 0){
					if (hours == 1){
						timestamp = StringService.getInstance()
								.getString(resources.getString(R.string.np__string_service_challenges_time_left_one_hour_key));
					}
					else {
						String hoursString = StringService.getInstance()
								.getString(resources.getString(R.string.np__string_service_challenges_time_left_hours_key));
						timestamp = hours + " " + hoursString;
					}
					
					/*
					 * Ignoring all remaining minutes, seconds... since several hours are left.
					 * Example of output: X hours left.
					 */
				}
				else {
					timeBetweenTimestamp = timeBetweenTimestamp % 3600;
					// Under 60 s left gives 0 minutes. This branch has no singular case, so 1
					// minute uses the plural key.
					int minutes = timeBetweenTimestamp / 60;
					String minutesLeftString = StringService.getInstance()
							.getString(resources.getString(R.string.np__string_service_challenges_time_left_minutes_key, minutes));
					timestamp = minutes + " " + minutesLeftString;
				}	
			}
		}
		
		return timestamp;
	}
}
