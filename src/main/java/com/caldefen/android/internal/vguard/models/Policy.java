/*
 * Builds a geofence and a date-time limit object from a profile's JSON fields and answers whether
 * the app currently passes each of them. The constructor reads the JSON once through setPolicy,
 * and afterwards every check delegates to GeoFence or DateTimeLimits, both built with the Context
 * passed in. Expiry and time-of-day checks are grouped in one call and location in another that
 * needs a ScanListener, while stopLocationListeners forwards to the geofence.
 */
package com.caldefen.android.internal.vguard.models;

import android.content.Context;

import com.caldefen.android.internal.vguard.appcontrol.DateTimeLimits;
import com.caldefen.android.internal.vguard.appcontrol.GeoFence;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.util.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * simple value object to set and get app control data
 */
public final class Policy {
	private static final String TAG = "Policy";
	private DateTimeLimits mDateTimeLimits;
	private GeoFence mGeoFence;
	private Context mCtx;

	/**
	 * A JSONException from reading any field is logged and rethrown unchecked as
	 * IllegalArgumentException, so callers need not declare it.
	 */
	public Policy(final Context ctx, final JSONObject jo) {
		try {
			mCtx = ctx;
			setPolicy(jo);
		} catch (JSONException e) {
			Log.e(TAG, TAG, e);
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public boolean equals(final Object o) {
		Policy pc = (Policy) o;
		if (pc != null) {
			if (pc.getDateTimeLimits().equals(mDateTimeLimits))
				if (pc.getGeoFence().equals(mGeoFence))
						return true;
			return false;
		} else {
			return false;		
		}
	}
	
	public DateTimeLimits getDateTimeLimits() {
		return mDateTimeLimits;
	}
	
	public GeoFence getGeoFence() {
		return mGeoFence;
	}
	
	/**
	 * Expiry is checked first, so the time-of-day window is only consulted for an unexpired
	 * policy; both must pass to return true.
	 */
	public boolean hasPassedExpiryAndTimeLimitChecks() {
		if (isExpired())
			return false;
		if (!isWithinTimeLimitOfTimeZone())
			return false;
		
		return true;
	}
	
	public boolean hasPassedGeofenceChecks(ScanListener scanListener) {
		return isWithinGeofence(scanListener);
	}
	
	/**
	 * An expiry date that DateTimeLimits cannot parse is logged and counted as not expired, so
	 * this returns false.
	 */
	private boolean isExpired() {
		try {
			return mDateTimeLimits.isExpired();
		} catch (ParseException e) {
			Log.e(TAG, TAG, e);
		}
		
		return false;
	}
	
	private boolean isWithinGeofence(ScanListener scanListener) {
		Log.d(TAG, "isWithinGeofence()");
		
		return mGeoFence.isWithinGeofence(scanListener);
	}

	public void stopLocationListeners() {
		mGeoFence.stopLocationListeners();
	}

	private boolean isWithinTimeLimitOfTimeZone() {
		return mDateTimeLimits.isWithinTimeLimitOfTimeZone();
	}
	
	
	/**
	 * Every key is optional: a missing or JSON-null value keeps the default of false, 0, 0.0 or an
	 * empty string. Flags are ints where any nonzero value means on, so geoFence 2 enables the
	 * fence. mCtx must already be set because both builders take it, which the constructor does
	 * before calling this.
	 */
	private void setPolicy(final JSONObject jo) throws JSONException {
		boolean geofence = false;
		if (!jo.isNull(Profile.GEOFENCE)) {
			geofence = jo.getInt(Profile.GEOFENCE) != 0;
		}
		double geofenceLat = 0.0D;
		if (!jo.isNull(Profile.GEOFENCE_LAT)) {
			geofenceLat = jo.getDouble(Profile.GEOFENCE_LAT);
		}
		double geofenceLng = 0.0D;
		if (!jo.isNull(Profile.GEOFENCE_LNG)) {
			geofenceLng = jo.getDouble(Profile.GEOFENCE_LNG);
		}
		double geofenceRad = 0.0D;
		if (!jo.isNull(Profile.GEOFENCE_RAD)) {
			geofenceRad = jo.getDouble(Profile.GEOFENCE_RAD);
		}
		
		GeoFence gf = new GeoFence.Builder(mCtx).geofence(geofence)
				.geofenceLat(geofenceLat)
				.geofenceLng(geofenceLng)
				.geofenceRad(geofenceRad)
				.build();
		mGeoFence = gf;

		String expiryDate = "";
		if (!jo.isNull(Profile.EXPIRY_DATE)) {
			expiryDate = jo.getString(Profile.EXPIRY_DATE);
		}
		boolean timeLimits = false;
		if (!jo.isNull(Profile.TIMELIMIT)) {
			timeLimits = jo.getInt(Profile.TIMELIMIT) != 0;
		}
		int timeLimitsBegin = 0;
		if (!jo.isNull(Profile.TIMELIMIT_BEGIN)) {
			timeLimitsBegin = jo.getInt(Profile.TIMELIMIT_BEGIN);
		}
		int timeLimitsEnd = 0;
		if (!jo.isNull(Profile.TIMELIMIT_END)) {
			timeLimitsEnd = jo.getInt(Profile.TIMELIMIT_END);
		}
		String timeLimitsTimeZone = "";
		if (!jo.isNull(Profile.TIMELIMIT_ZONE)) {
			timeLimitsTimeZone = jo.getString(Profile.TIMELIMIT_ZONE);
		}
		
		DateTimeLimits dtl = new DateTimeLimits.Builder(mCtx).expiryDate(expiryDate)
				.timeLimits(timeLimits)
				.timeLimitsBegin(timeLimitsBegin)
				.timeLimitsEnd(timeLimitsEnd)
				.timeZone(timeLimitsTimeZone)
				.build();
		mDateTimeLimits = dtl;
	}
	
}
