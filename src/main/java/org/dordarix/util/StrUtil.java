package org.dordarix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The logged-in user's values as the login reply gives them, and date helpers.
 */
public class StrUtil {
	public static String CUSTOMER;
	public static String USERNAME;
	public static String MOBILE;
	public static String EMAIL;

	/**
	 * @param date "yyyy-MM-dd"
	 * @param days days to add, negative to go back
	 * @return the moved date, "yyyy-MM-dd"
	 */
	public static String getDateStr(String date, int days) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(sdf.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return sdf.format(calendar.getTime());
	}
}
