/*
 * Wraps one point in time as a Date plus a Calendar set to the same instant in the app's current
 * locale, and renders it as date and time text using the device's format settings. Every
 * constructor goes through setDate, so both fields are set together.
 */
package sollerix.lib.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DateTime {

	public enum FormatLenth {
		Long, Medium, Short, Shorter, Shortest
	}

	public enum AMPM {
		AM, PM
	}

	private Date date;
	private Calendar calendar;

	public DateTime() {
		Calendar c = Calendar.getInstance();
		setDate(new Date(c.getTimeInMillis()));
	}

	public DateTime(long timestamp) {
		setDate(new Date(timestamp));
	}

	/**
	 * A null date falls back to the current time. The calendar is built with
	 * Localization.getLocale() at this moment, so a later locale change does not reach it.
	 */
	private void setDate(Date date) {
		if (date == null) {
			date = new Date();
		}
		this.date = date;
		calendar = Calendar.getInstance(Localization.getLocale());
		calendar.setTime(date);
	}

	public DateTime(Date date) {
		setDate(date);
	}

	/**
	 * The copy holds the same Date instance as this one, not a new Date.
	 */
	public DateTime copy() {
		return new DateTime(getDate());
	}

	public String formatDateTimeMedium(Context ctx) {
		try {
			return DateFormat.getMediumDateFormat(ctx).format(date) + " "
					+ DateFormat.getTimeFormat(ctx).format(date);
		} catch (Exception e) {
			return "";
		}
	}

	public String formatDateTimeShort(Context ctx) {
		try {
			return DateFormat.getDateFormat(ctx).format(date) + " "
					+ DateFormat.getTimeFormat(ctx).format(date);
		} catch (Exception e) {
			return "";
		}
	}

	public String formatDateTimeLong(Context ctx) {
		try {
			return DateFormat.getLongDateFormat(ctx).format(date) + " "
					+ DateFormat.getTimeFormat(ctx).format(date);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public Object clone() {
		return copy();
	}

	public Date getDate() {
		return date;
	}

	public long getTimeInMillis() {
		return calendar.getTimeInMillis();
	}
}
