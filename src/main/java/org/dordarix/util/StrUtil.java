/*
 * Static holders for the user's fields, null until assigned, plus two static helpers.
 */
package org.dordarix.util;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The logged-in user's values as the login reply gives them, date helpers, and the one-way form
 * in which the password is kept on the device.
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
		// On unparsable input the calendar keeps the current time, so the result is today moved by
		// days.
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(sdf.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return sdf.format(calendar.getTime());
	}

	/**
	 * @return what is stored under "password": a salted one-way digest of the account's password,
	 *         never the password itself; compare digests to check a typed password
	 */
	public static String passwordDigest(String customer, String password) {
		try {
			// Uses PBKDF2 with HMAC-SHA1, 1000 iterations and a 160-bit result. The salt is a
			// fixed prefix plus customer, so the same customer and password always give the same
			// 28-character Base64 text, which is what makes stored digests comparable.
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
					new PBEKeySpec(password.toCharArray(), ("ttkdc" + customer).getBytes("UTF-8"), 1000, 160))
					.getEncoded();
			return Base64.encodeToString(key, Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, such as a missing algorithm, becomes an unchecked exception; no
			// fallback digest is returned.
			throw new IllegalStateException(e);
		}
	}
}
