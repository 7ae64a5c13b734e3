/*
 * Holds three time intervals for a day, each an 8-character string of a 4-character start followed
 * by a 4-character end, all "00000000" at first; setters given invalid input leave the interval
 * unchanged.
 */
package com.sdk;

import java.io.Serializable;

public class DailyPolicy implements Serializable {
	private final String[] intervals = new String[NUMBER_OF_INTERVALS];
	
	/**
	 * Day numbers run from 1 for Sunday to 7 for Saturday.
	 */
	public static final int SUNDAY = 1;
	public static final int MONDAY = SUNDAY + 1;
	public static final int TUESDAY = MONDAY + 1;
	public static final int WEDNESDAY = TUESDAY + 1;
	public static final int THURSDAY = WEDNESDAY + 1;
	public static final int FRIDAY = THURSDAY + 1;
	public static final int SATURDAY = FRIDAY + 1;
	public static final int NUMBER_OF_INTERVALS = 3;
	
	public DailyPolicy() {
		for (int i = 0; i < NUMBER_OF_INTERVALS; i++) {
			intervals[i] = "00000000";
		}
	}
	
	/**
	 * Keeps only the first four characters of each time, so ("083015", "1700", 0) stores
	 * "08301700"; null or shorter times and indexes above 2 are ignored.
	 */
	public void setInterval(String start, String end, int interval) {
		if (null != start && null != end 
				&& 4 <= start.length() && 4 <= end.length()
				&& NUMBER_OF_INTERVALS - 1 >= interval) {
			intervals[interval] = start.substring(0, 4) + end.substring(0, 4);
		}
	}
	/**
	 * Returns "" for an index of NUMBER_OF_INTERVALS or more.
	 */
	public String getStartTime(int interval){
		String out="";
		if(interval<NUMBER_OF_INTERVALS)
			out=intervals[interval].substring(0, 4);
		return out;
		
	}
	public String getEndTime(int interval){
		String out="";
		if(interval<NUMBER_OF_INTERVALS)
			out=intervals[interval].substring(4, 8);
		return out;
	}
	/**
	 * Only a time of exactly four characters replaces the start, keeping the stored end.
	 */
	public void setStartTime(String time, int interval){
		if(time.length()==4 && interval<NUMBER_OF_INTERVALS){
			String s=intervals[interval];
			intervals[interval]=time+s.substring(4);
		}
	}
	public void setEndTime(String time, int interval){
		if(time.length()==4 && interval<NUMBER_OF_INTERVALS){
			String s=intervals[interval];
			intervals[interval]=s.substring(0,4)+time;
		}
	}
}
