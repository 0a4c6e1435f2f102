package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic of the protocol operations.
 */
public class DateUtil {

	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/** The start of the date's day (00:00:00.000), null for null. */
	public static Date formatStartDate(Date date) {
		return dayAt(date, 0, 0, 0, 0);
	}

	/** The end of the date's day (23:59:59.999), null for null. */
	public static Date formatEndDate(Date date) {
		return dayAt(date, 23, 59, 59, 999);
	}

	/** Whether date lies strictly before other. */
	public static boolean isBefore(Date date, Date other) {
		return date.before(other);
	}

	/** Whether date lies strictly after other. */
	public static boolean isAfter(Date date, Date other) {
		return date.after(other);
	}

	private static Date dayAt(Date date, int hour, int minute, int second, int milli) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, milli);
		return cal.getTime();
	}
}
