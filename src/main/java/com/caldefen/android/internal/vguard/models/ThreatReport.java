/*
 * Turns detected threats into JSON. Each BasicThreatInfo becomes an object holding threatTypeId,
 * info and name, and these objects go into a JSONArray in list order. ThreatReport itself is a
 * JSONObject subtype with private constructors, so the only way to get one is to parse a JSON
 * string through the String factory.
 */
package com.caldefen.android.internal.vguard.models;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThreatReport extends JSONObject {
	public static final String NAME = "name";

	public static final String INFO = "info";

	public static final String THREAT_TYPE_ID = "threatTypeId";

	public static final String DEVICE_TIMESTAMP = "deviceTimestamp";

	public static final String FIRST_LAUNCH = "firstLaunch";

	public static final String ACTIVATION_ID = "activationId";

	public static final String THREAT = "threat";

	public static final String THREATS = "threats";

	public static final String ACTIVATIONANDTHREATS = "activationandthreats";

	/**
	 * Returns a plain JSONArray, not a ThreatReport. An empty list gives an empty array.
	 */
	public static JSONArray createThreatReport(final List<BasicThreatInfo> detectedThreats) throws JSONException {

		return detectedThreatsToJSONArray(detectedThreats);
	}

	/**
	 * Parses through the JSONObject(String) constructor, which throws JSONException on malformed
	 * input.
	 */
	public static ThreatReport createThreatReport(final String json) throws JSONException {

		return new ThreatReport(json);
	}

	private static JSONArray detectedThreatsToJSONArray(final List<BasicThreatInfo> detectedThreats)
			throws JSONException {

		JSONArray data = new JSONArray();

		// A null list throws NullPointerException here.
		for (BasicThreatInfo i : detectedThreats) {
			JSONObject threat = new JSONObject();

			threat.put(THREAT_TYPE_ID, i.getThreatClass());

			threat.put(INFO, i.getThreatInfo());

			threat.put(NAME, i.getThreatName());

			// Appending keeps the array in the same order as detectedThreats.
			data.put(threat);
		}

		return data;
	}

	private ThreatReport() {
		super();
	}

	private ThreatReport(final String json) throws JSONException {
		super(json);
	}
}
