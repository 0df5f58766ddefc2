package com.caldefen.android.internal.vguard.engine;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A detected threat. Equal field values make equal threats, so a set holds each one once.
 */
public class Threat {
    private static final String TAG = "Threat";

    private final String threatClass;
    private final String threatName;
    private final String threatInfo;
    private final String packageName;

    public Threat(String threatClass, String threatName, String threatInfo) {
        this(threatClass, threatName, threatInfo, null);
    }

    public Threat(String threatClass, String threatName, String threatInfo, String packageName) {
        this.threatClass = threatClass;
        this.threatName = threatName;
        this.threatInfo = threatInfo;
        this.packageName = packageName;
    }

    /**
     * The threat the signature describes under key in its "others" object, or null when the
     * signature lacks it.
     */
    public static Threat loadThreatDetails(String key) {
        try {
            JSONObject o = Config.others.getJSONObject(key);
            return new Threat(o.getString("threat_class"), o.getString("threat_name"), o.getString("threat_info"));
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "no threat details for " + key, e);
            return null;
        }
    }

    /**
     * The display name of a threat class: the threat_name of the first signature entry ("others",
     * then "runtime") of that class, or the class itself when no entry has it.
     */
    public static String getThreatName(String threatClass) {
        for (JSONObject group : new JSONObject[]{Config.others, Config.runtime}) {
            if (group == null) {
                continue;
            }
            for (Iterator<String> keys = group.keys(); keys.hasNext(); ) {
                JSONObject o = group.optJSONObject(keys.next());
                if (o != null && o.has("threat_name") && o.optString("threat_class").equals(threatClass)) {
                    return o.optString("threat_name");
                }
            }
        }
        return threatClass;
    }

    public BasicThreatInfo getBasicInfo() {
        return new BasicThreatInfo(threatClass, threatName, threatInfo, packageName);
    }

    public String getThreatClass() {
        return threatClass;
    }

    public String getThreatName() {
        return threatName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Threat)) {
            return false;
        }
        Threat t = (Threat) o;
        return Objects.equals(threatClass, t.threatClass) && Objects.equals(threatName, t.threatName)
                && Objects.equals(threatInfo, t.threatInfo) && Objects.equals(packageName, t.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(threatClass, threatName, threatInfo, packageName);
    }
}
