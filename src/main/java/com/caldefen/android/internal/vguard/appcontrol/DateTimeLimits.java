/*
 * Holds an app's date and time access rules, built through Builder, and checks them against the
 * current time. isExpired parses an optional expiry timestamp and compares it with now.
 * isWithinTimeLimitOfTimeZone converts the device clock to the configured zone and tests the hour
 * against a begin/end window that may wrap past midnight. On a violation, either check queues a
 * quit dialog with VGDialogManager and raises the "immediate" status. Each check also sets its own
 * status key on VGDialogManager.
 */
package com.caldefen.android.internal.vguard.appcontrol;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.TemplateEngine;
import com.caldefen.android.vguard.VGDialogManager;
import com.caldefen.android.vguard.VGDialogMessage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DateTimeLimits {
    private static final String TAG = "DateTimeLimits";

    private final Context mCtx;
    /**
     * Whole hours compared against HOUR_OF_DAY (0–23). An end at or before the begin means the
     * window wraps past midnight.
     */
    private final int mTimeLimitsBegin;
    private final int mTimeLimitsEnd;
    private final boolean mTimeLimits;
    private final String mTimeZone;
    /**
     * Not final, because isExpired stores the trimmed value back into it.
     */
    private String mExpiryDate;

    private DateTimeLimits(final Builder builder) {
        mTimeLimitsBegin = builder.timeLimitsBegin;
        mTimeLimitsEnd = builder.timeLimitsEnd;
        mTimeLimits = builder.timeLimits;
        mExpiryDate = builder.expiryDate;
        mTimeZone = builder.timeZone;
        mCtx = builder.ctx;
    }

    /**
     * Unset fields default to false, hour 0 and empty strings. An unset expiry date therefore
     * skips the expiry check, and unset hours of 0 to 0 allow every hour.
     */
    public static class Builder {
        private final Context ctx;

        private boolean timeLimits;
        private int timeLimitsBegin = 0;
        private int timeLimitsEnd = 0;
        private String expiryDate = "";
        private String timeZone = "";

        public Builder(final Context ctx) {
            this.ctx = ctx;
        }

        public DateTimeLimits build() {
            return new DateTimeLimits(this);
        }

        public Builder expiryDate(final String expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }

        public Builder timeLimits(final boolean timeLimits) {
            this.timeLimits = timeLimits;
            return this;
        }

        public Builder timeLimitsBegin(final int timeLimitsBegin) {
            this.timeLimitsBegin = timeLimitsBegin;
            return this;
        }

        public Builder timeLimitsEnd(final int timeLimitsEnd) {
            this.timeLimitsEnd = timeLimitsEnd;
            return this;
        }

        public Builder timeZone(final String timeZone) {
            this.timeZone = timeZone;
            return this;
        }
    }

    /**
     * Shifts the device's current instant so that reading its fields in the device zone gives the
     * wall-clock time of timeZone. The device's raw offset and any DST are subtracted, then the
     * target's raw offset and any DST are added. For example, a UTC+8 device and a UTC-5 target
     * without DST give a net shift of -13 hours, so 15:00 local reads as 02:00. An unknown zone ID
     * makes TimeZone.getTimeZone return GMT.
     */
    private Calendar convertLocalTimeToTimeZoneTime(final String timeZone) {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        TimeZone tz2 = TimeZone.getTimeZone(timeZone);

        cal.setTimeZone(tz);
        cal.add(Calendar.MILLISECOND, tz.getRawOffset() * -1);

        if (tz.inDaylightTime(cal.getTime())) {
            cal.add(Calendar.MILLISECOND, cal.getTimeZone().getDSTSavings() * -1);
        }

        cal.add(Calendar.MILLISECOND, tz2.getRawOffset());

        if (tz2.inDaylightTime(cal.getTime())) {
            cal.add(Calendar.MILLISECOND, tz2.getDSTSavings());
        }

        return cal;
    }

    @Override
    public boolean equals(final Object o) {
        // Both strings are trimmed before comparing, so values that differ only in surrounding
        // spaces count as equal. A null argument returns false.
        DateTimeLimits compare = (DateTimeLimits) o;
        if (compare != null) {
            return compare.isTimeLimits() == mTimeLimits
                    && compare.getExpiryDate().trim().equals(mExpiryDate.trim())
                    && compare.getTimeLimitsBegin() == mTimeLimitsBegin
                    && compare.getTimeLimitsEnd() == mTimeLimitsEnd
                    && compare.getTimeZone().trim().equals(mTimeZone.trim());
        } else {
            return false;
        }
    }

    public String getExpiryDate() {
        return mExpiryDate;
    }

    public int getTimeLimitsBegin() {
        return mTimeLimitsBegin;
    }

    public int getTimeLimitsEnd() {
        return mTimeLimitsEnd;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    /**
     * Returns false when no expiry date is set or the date is still in the future. A string not
     * matching yyyy-MM-dd HH:mm:ss throws ParseException before date_time_expired is set. The
     * formatter has no explicit zone, so the date is read in the device's default time zone.
     */
    public boolean isExpired() throws ParseException {
        boolean expired = false;

        if (mExpiryDate != null && mExpiryDate.length() > 0) {
            Log.i(TAG, "app expiry date: " + mExpiryDate);
            mExpiryDate = mExpiryDate.trim();
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date expiryDate = sdf.parse(mExpiryDate);
            // The comparison is strictly after, so at the exact expiry second the app is not yet
            // expired. On expiry, ${expiry_date} in the message template is replaced by the
            // trimmed date string.
            if (Calendar.getInstance().getTime().after(expiryDate)) {
                expired = true;
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("${expiry_date}", mExpiryDate));
                String message = TemplateEngine.getInstance()
                        .format(Config.msgExpiryDateExceeded, nameValuePairs);
                VGDialogMessage dialogMessage = new VGDialogMessage(mCtx,
                        5,
                        Config.titleExpiryDate, message, Config.btnQuit);

                VGDialogManager.getInstance().setDialogMessage(dialogMessage);
                VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
            }
        }
        // Set on every path that gets past parsing, whether the app is expired or not.
        VGDialogManager.getInstance().setStatus(mCtx, "date_time_expired", true);
        return expired;
    }

    public boolean isTimeLimits() {
        return mTimeLimits;
    }

    /**
     * Returns true when time limits are off, or when the current hour in mTimeZone lies from begin
     * (inclusive) up to end (exclusive).
     */
    public boolean isWithinTimeLimitOfTimeZone() {
        boolean within = true;

        if (mTimeLimits) {
            // Local Time to Time Zone Time
            Calendar date = convertLocalTimeToTimeZoneTime(mTimeZone);
            TimeZone tz = TimeZone.getTimeZone(mTimeZone);
            String tzDisplay = tz.getDisplayName(Boolean.TRUE, TimeZone.SHORT);

            int hourOfDay = date.get(Calendar.HOUR_OF_DAY);
            int endTime = mTimeLimitsEnd;

            Log.i(TAG, "time limits begin: " + mTimeLimitsBegin);
            Log.i(TAG, "time limits end: " + mTimeLimitsEnd);
            Log.i(TAG, "time zone display: " + tzDisplay);
            // In a wrapping window with begin 22 and end 6, endTime becomes 30. Hour 2 becomes 26
            // and passes, while hour 10 becomes 34 and fails. Equal begin and end, such as 8 and
            // 8, gives a range of 8 to 32, so every hour passes.
            if (mTimeLimitsEnd <= mTimeLimitsBegin) {
                // increase the endTime if the allowed endTime is less than the begin time.
                endTime = endTime + 24;
                // increase the hourOfDay if the hourOfDay is less than the begin time.
                if (hourOfDay < mTimeLimitsBegin) {
                    hourOfDay = hourOfDay + 24;
                }
            }
            // With 9 to 17, hour 16 is allowed and hour 17 is not.
            if (hourOfDay >= mTimeLimitsBegin && hourOfDay < endTime) {
                Log.i(TAG, "app is within time limit");
            } else {
                within = false;

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                // The message shows the configured hours, not the shifted endTime, padded to two
                // digits as in 06:00.
                String s = String.format(Locale.ENGLISH, "%02d:00", mTimeLimitsBegin);
                String e = String.format(Locale.ENGLISH, "%02d:00", mTimeLimitsEnd);
                NameValuePair nameValuePair = new BasicNameValuePair("${start_time}",s);
                NameValuePair nameValuePair2 = new BasicNameValuePair("${end_time}",e);

                nameValuePairs.add(nameValuePair);
                nameValuePairs.add(nameValuePair2);

                String message = TemplateEngine.getInstance()
                        .format(Config.msgTimeLimitOutOfBounds, nameValuePairs);
                VGDialogMessage dialogMessage = new VGDialogMessage(mCtx,
                        5,
                        Config.titleTimeLimit, message, Config.btnQuit);
                VGDialogManager.getInstance().setDialogMessage(dialogMessage);
                VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);

                Log.e(TAG, "app is not within time limit");
            }
        }

        // Set whether limits are disabled, met or violated.
        VGDialogManager.getInstance().setStatus(mCtx, "date_time_time_zone", true);
        return within;
    }
}
