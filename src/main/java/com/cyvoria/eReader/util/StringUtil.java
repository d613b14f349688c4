package com.cyvoria.eReader.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {
	/** Ends one record of a concatFormatString list. */
	public static final String RECORD_DELIMITER = "&";
	/** Starts each field of a record. */
	public static final String FIELD_DELIMITER = "#";

	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * One record: every field prefixed with fieldDelimiter, the record closed by recordDelimiter,
	 * e.g. ("&", "#", "a", "b") gives "#a#b&". Split on "&" and then "#" to read it back; field 0 is empty.
	 */
	public static String concatFormatString(String recordDelimiter, String fieldDelimiter, Object... fields) {
		StringBuilder sb = new StringBuilder();
		for (Object field : fields) sb.append(fieldDelimiter).append(field);
		return sb.append(recordDelimiter).toString();
	}

	/** Formats a time in milliseconds with the given SimpleDateFormat pattern. */
	public static String getStrTime(long timeMillis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
	}
}
