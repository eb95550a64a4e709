package m.client.push.library.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtils {

	/**
	 * The current local time as yyyyMMddHHmmss, so the first 8 characters are the date.
	 */
	public String getCurrentTime2() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		return sdf.format(Calendar.getInstance().getTime());
	}

	/**
	 * The date the given number of days from today (negative for the past), as year, month and
	 * day joined by separator. With "" it is yyyyMMdd, which parses as an int.
	 */
	public String getDate(int days, String separator) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd", Locale.US);
		return sdf.format(cal.getTime());
	}
}
