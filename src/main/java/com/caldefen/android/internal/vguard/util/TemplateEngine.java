/*
 * Fills message templates in three passes. First, ${threats}, ${start_time} and ${end_time} are
 * replaced by values from the name-value pairs. Next, each ${current_datetime pattern} becomes the
 * current time in that pattern. Last, when an ${expiry_date} pair is given, each ${expiry_date
 * pattern} becomes the parsed expiry date. A lazily built singleton holds the fixed map from
 * placeholder to regex.
 */
package com.caldefen.android.internal.vguard.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

/**
 * Simple template engine to support template replacement.
 */
public class TemplateEngine {
	private static final String TAG = "TemplateEngine";

	public static final String THREATS_VAR = "${threats}";

	public static final String START_TIME_VAR = "${start_time}";

	public static final String END_TIME_VAR = "${end_time}";

	public static final String CURRENT_DATE_VAR = "${current_datetime}";

	public static final String EXPIRY_DATE_VAR = "${expiry_date}";

	/**
	 * volatile makes double-checked locking work: other threads see the instance only after it is
	 * fully constructed.
	 */
	private volatile static TemplateEngine mInstance;

	private final HashMap<String, String> mVars;

	public static TemplateEngine getInstance() {

		if (mInstance == null) {
			synchronized (TemplateEngine.class) {

				if (mInstance == null) {
					mInstance = new TemplateEngine();
				}
			}
		}

		return mInstance;
	}

	private TemplateEngine() {
		mVars = new HashMap<String, String>();

		// The map values are regexes that escape $, { and }, because replaceAll treats those
		// characters as special.
		mVars.put(THREATS_VAR, "\\$\\{threats\\}");
		mVars.put(START_TIME_VAR, "\\$\\{start_time\\}");
		mVars.put(END_TIME_VAR, "\\$\\{end_time\\}");
	}

	public String format(final String template, final List<NameValuePair> data) {
		if (data == null || template == null) {
			throw new IllegalArgumentException("data or template should not be null");
		}
		NameValuePair nameValuePairExpiryDate = null;

		String str = template;

		for (NameValuePair i : data) {
			String name = i.getName();
			// If several pairs carry this name, the last one wins.
			if (EXPIRY_DATE_VAR.equals(name)) {
				nameValuePairExpiryDate = i;
			}

			// Only the three mapped names are replaced here. current_datetime and expiry_date
			// placeholders are left for the later passes.
			if (mVars.containsKey(name)) {
				// quoteReplacement keeps $ and \ in values literal, so a value of "$5" is inserted
				// as is instead of being read as a group reference.
				str = str.replaceAll(mVars.get(name), Matcher.quoteReplacement(i.getValue()));
			}
		}

		// group(2) takes the text after optional whitespace, lazily up to the first }.
		// "${current_datetime dd/MM}" yields "dd/MM", and "${current_datetime}" yields an empty
		// pattern.
		final Pattern pattern_current_date_var = Pattern.compile("\\$\\{current_datetime(\\s*)(.*?)\\}");

		String formatStr;

		Matcher matcher = pattern_current_date_var.matcher(str);
		Date d;

		// The matcher scans the string as it was before the loop. Each replaceFirst replaces the
		// earliest remaining placeholder, which is the one just found, so every occurrence gets
		// its own format.
		while (matcher.find()) {
			formatStr = matcher.group(2);

			// A fresh timestamp is taken for each placeholder.
			d = new Date(System.currentTimeMillis());

			str = str.replaceFirst("\\$\\{current_datetime(\\s*)(.*?)\\}", formatDate(formatStr, "yyyy-MM-dd HH:mm:ss", d));
		}

		if (nameValuePairExpiryDate != null) {
			final Pattern pattern_expiry_date = Pattern.compile("\\$\\{expiry_date(\\s*)(.*?)\\}");
			matcher = pattern_expiry_date.matcher(str);

			while (matcher.find()) {
				formatStr = matcher.group(2);

				try {
					// The pair's value must match "yyyy-MM-dd HH:mm:ss" in English.
					d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
							.parse(nameValuePairExpiryDate.getValue());

					str = str.replaceFirst("\\$\\{expiry_date(\\s*)(.*?)\\}", formatDate(formatStr, "yyyy-MM-dd", d));
				} catch (ParseException e) {
					Log.e(TAG, "TemplateEngine", e);
				}
			}
		}

		// Interned, so equal results share one String instance.
		return str.intern();
	}

	/**
	 * Formats a date with the given pattern, falling back to the default
	 * pattern when it is blank or invalid.
	 * 
	 * @param parsePattern date pattern taken from the template
	 * @param defaultFormat pattern used as fallback
	 * @param date date to format
	 * @return Formatted date
	 */
	private String formatDate(final String parsePattern, final String defaultFormat, final Date date) {
		final SimpleDateFormat sdf = new SimpleDateFormat(defaultFormat, Locale.ENGLISH);

		// parsePattern is never null because group(2) always matches, possibly empty. A blank or
		// whitespace-only pattern uses the default.
		if ("".equals(parsePattern.trim())) {
			sdf.applyPattern(defaultFormat);
		} else {
			try {
				sdf.applyPattern(parsePattern);
			} catch (IllegalArgumentException e) {
				// An unknown pattern letter, as in "${current_datetime bb}", throws here and the
				// default format is used instead.
				sdf.applyPattern(defaultFormat);
			}
		}
		return sdf.format(date).intern();
	}
}
