/*
 * Formats epoch-millisecond timestamps and clock times into display strings. It covers locale date
 * formats, fixed patterns, month names, relative spans, a compact "N unit ago" form, and a
 * day-group label taken from app string resources. Each method is static and independent; the ones
 * taking a long read it as epoch milliseconds in the device's default time zone. Extending the
 * Android DateUtils lets the class use its time constants and getRelativeTimeSpanString without
 * qualification.
 */
package com.calbetec.calbetec.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.controllers.ApplicationManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils extends android.text.format.DateUtils{

	public static String getTextFormattedDate(Context context, Date date){

		java.text.DateFormat mDateFormat = DateFormat.getMediumDateFormat( context );

		String dateText = mDateFormat.format( date );

		return dateText;

	}

	/**
	 * Values below 10, negatives included, get a leading "0": 7 gives "07", while 12 gives "12".
	 */
	public static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * hour is 0–23 because it sets HOUR_OF_DAY; date and seconds stay at the current moment. With
	 * the 12-hour pattern, (14, 5) gives "02:05 PM" in an English locale.
	 */
	public static String getStringTime(int hour,int min) {

		CharSequence fmt = "hh:mm a";
		GregorianCalendar c = new GregorianCalendar();

		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);

		return DateFormat.format(fmt, c).toString();
	}


	/**
	 * m is zero-based like Calendar.MONTH, so 0 gives the default locale's first month name; any
	 * value outside 0–11 returns "invalid".
	 */
	public static String getMonthForInt(int m) {
		String month = "invalid";
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] months = dfs.getMonths();
		if (m >= 0 && m <= 11 ) {
			month = months[m];
		}
		return month;
	}

	public static String getRelativeDate(long date) {

		// The span is measured against the clock at call time, so the same input gives different
		// text on later calls.
		long time = new Date().getTime();
		String formated_date = DateUtils.getRelativeTimeSpanString(date, time, DateUtils.SECOND_IN_MILLIS, FORMAT_ABBREV_RELATIVE).toString();

		return formated_date;
	}

	public static String getDisplayDateShort(long date){

		// For example, "Mar 04, 2021" in an English locale; month names follow the default locale.
		CharSequence fmt = "MMM dd, yyyy";
		GregorianCalendar c = new GregorianCalendar();

		c.setTimeInMillis(date);

		return DateFormat.format(fmt, c).toString();
	}

	public static String getDisplayDateLong(long date){

		CharSequence fmt = "MMM dd, yyyy - hh:mm a";
		GregorianCalendar c = new GregorianCalendar();

		c.setTimeInMillis(date);

		return DateFormat.format(fmt, c).toString();
	}

	public static String getDisplayDateWithoutYear(long date){

		CharSequence fmt = "MMM dd, hh:mm a";
		GregorianCalendar c = new GregorianCalendar();

		c.setTimeInMillis(date);

		return DateFormat.format(fmt, c).toString();
	}

	/**
	 * time must not be null, since unboxing it in setTimeInMillis throws NullPointerException.
	 * Labels are checked in order: today, yesterday, tomorrow, and then, within the current year,
	 * this week, this month or a month name. A time in any other year gives the four-digit year as
	 * text.
	 */
	public static String getDateGroup(Long time){

		String timeString;

		Resources res = ApplicationManager.getInstance().getResources();

		Calendar startDate = Calendar.getInstance();
		startDate.setTimeInMillis(time);

		if(android.text.format.DateUtils.isToday(time)){
			timeString = res.getString(R.string.text_today);
		}else{

			Calendar tmpDate = Calendar.getInstance();
			tmpDate.setTimeInMillis(startDate.getTimeInMillis());

			// Moving one day forward lands on today only if the input was yesterday.
			tmpDate.add(Calendar.DAY_OF_MONTH, 1);
			if(android.text.format.DateUtils.isToday(tmpDate.getTimeInMillis())){

				timeString =  res.getString(R.string.text_yesterday);

			}else{

				// tmpDate was pushed forward above, so it is reset to the input before going one
				// day back for the tomorrow test.
				tmpDate.setTimeInMillis(time);
				tmpDate.add(Calendar.DAY_OF_MONTH, -1);

				if(android.text.format.DateUtils.isToday(tmpDate.getTimeInMillis())){
					timeString =  res.getString(R.string.text_tomorrow);
				}else{

					// From here tmpDate holds now, and startDate is compared with it by year, week
					// and month.
					tmpDate.setTimeInMillis(System.currentTimeMillis());

					if(startDate.get(Calendar.YEAR) == tmpDate.get(Calendar.YEAR)){

						// Week numbers come from the default locale's calendar, so where a week
						// starts depends on the device locale.
						int week1 = startDate.get(Calendar.WEEK_OF_YEAR);
						int week2 = tmpDate.get(Calendar.WEEK_OF_YEAR);

						if(week1 == week2){
							timeString = res.getString(R.string.text_this_week);
						}else if(startDate.get(Calendar.MONTH) == tmpDate.get(Calendar.MONTH)){
							timeString = res.getString(R.string.text_this_month);
						}else{
							// Calendar.MONTH is zero-based, so R.array.months needs twelve entries
							// in calendar order; a March date reads index 2.
							timeString = res.getStringArray(R.array.months)[startDate.get(Calendar.MONTH)];
						}

					}else{

						timeString = String.valueOf(startDate.get(Calendar.YEAR));

					}

				}
			}
		}

		return timeString;
	}

	/**
	 * The method picks the first unit whose span exceeds the duration, skipping units at or below
	 * minResolution, and truncates the count. For example, 90,000 ms with second resolution gives
	 * "1m ago", while the same duration with hour resolution gives "0h ago".
	 */
	public static String getTimeSpanString(long time, long now, long minResolution) {
		boolean past = (now >= time);
		long duration = Math.abs(now - time);

		String result;

		if(duration < android.text.format.DateUtils.MINUTE_IN_MILLIS && minResolution < android.text.format.DateUtils.MINUTE_IN_MILLIS){
			long count = duration / android.text.format.DateUtils.SECOND_IN_MILLIS;
			result =	 past ? count + "s ago" : count + "s ago";
		}else if(duration < android.text.format.DateUtils.HOUR_IN_MILLIS && minResolution < android.text.format.DateUtils.HOUR_IN_MILLIS){
			long count = duration / android.text.format.DateUtils.MINUTE_IN_MILLIS;
			result =		past ? count + "m ago" : count + "m ago";
		}else if(duration < android.text.format.DateUtils.DAY_IN_MILLIS && minResolution < android.text.format.DateUtils.DAY_IN_MILLIS){
			long count = duration / android.text.format.DateUtils.HOUR_IN_MILLIS;
			result =	 past ? count + "h ago" : count + "h ago";
		}else if(duration < android.text.format.DateUtils.WEEK_IN_MILLIS && minResolution < android.text.format.DateUtils.WEEK_IN_MILLIS){
			long count = duration / android.text.format.DateUtils.DAY_IN_MILLIS;
			result =	count + "d ago";
		}else if(duration < android.text.format.DateUtils.YEAR_IN_MILLIS && minResolution < android.text.format.DateUtils.YEAR_IN_MILLIS){
			long count = duration / android.text.format.DateUtils.WEEK_IN_MILLIS;
			result =	count + "w ago";
		}else{
			long count = duration / android.text.format.DateUtils.YEAR_IN_MILLIS;
			result =	count + "y ago";
		}

		return result;
	}
}
