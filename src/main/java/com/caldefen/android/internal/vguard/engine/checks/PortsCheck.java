/*
 * Flags listening ports reported by the native checker as threats. check() first records whether
 * the Wi-Fi hotspot is on. It then splits the native string into "@"-separated records of three
 * ":"-separated fields, where the middle field is the port. processToken gives class "5000" to a
 * fixed set of ports and class "2000" to 22, 23 and every other port, but skips 67, 53 and 547
 * while the hotspot is on. The threat name and info prefix come from the "PortsCheck" entry of
 * Config.others, read once in the constructor.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class PortsCheck implements Check {

    private final Context mCtx;
    private final NativeThreatsChecker mNativeThreatsChecker;

    private static final String KEY = "PortsCheck";

    /**
     * Set at the start of each check() so every processToken call in that scan uses one hotspot
     * reading instead of querying the Wi-Fi service per port.
     */
    private boolean isHotspotEnabled;
    
    /**
     * Both stay null if the config entry or either key is missing, because the constructor only
     * logs the JSONException.
     */
    private String mThreatName;
    private String mThreatInfo;
    /**
     * The getWifiApState result that counts as the hotspot being on; any other state reads as off.
     */
    private static final int AP_STATE_ENABLED = 13;

    public PortsCheck(final Context ctx, final NativeThreatsChecker nativeThreatsChecker) {
    	mNativeThreatsChecker = nativeThreatsChecker;
        this.mCtx = ctx;

        try {
            JSONObject portsCheckMetaInfo = Config.others.getJSONObject(KEY);
            mThreatName = portsCheckMetaInfo.getString("threat_name");
            mThreatInfo = portsCheckMetaInfo.getString("threat_info");
        } catch (JSONException e) {
            Log.e(KEY, KEY, e);
        }
    }

    @Override
    public List<Threat> check() {
        // Must run before the loop, because processToken reads the cached flag.
        isHotspotEnabled = isHotspotEnabled();
        double startTime = Utility.startWatch();
        Config.dbHandler.addLog(Config.troubleshootingId, "scan level 3: " + KEY, true);
        final List<Threat> threats = new ArrayList<>();
    	String ports = mNativeThreatsChecker.listPortUsing(mCtx);
    	// A null result gives an empty list and skips the duration log below.
    	if (ports == null) {
    		return threats;
    	}
    	Log.i(KEY, "ports: " + ports);
    	// For example, "a:8888:b@c:22:d" gives the records "a:8888:b" and "c:22:d", which become
    	// threats of class "5000" and "2000".
    	String[] tokenizedThreats = ports.split("@");
    	Log.i(KEY, "num process: " + tokenizedThreats.length);
    	Threat threat;
    	for (String s : tokenizedThreats) {
    		Log.i(KEY, s);
    		s = s.trim();
    		// Empty records, such as those left by a leading or trailing "@", are skipped.
    		if (s.length() > 0) {
    			String[] tokens = s.split(":");
				threat = processToken(tokens);
				if (threat != null) {
					threats.add(threat);
				}
    		}
    	}
        Utility.stopWatch(startTime, "L3 Ports check duration; ");
        return threats;
    }

    public boolean isHotspotEnabled() {
        try {
            WifiManager wifiMgr = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The method is found by reflection and forced accessible; any lookup or invoke
            // failure is logged and treated as hotspot off.
            Method mtd = wifiMgr.getClass().getDeclaredMethod("getWifiApState");
            mtd.setAccessible(true);
            int actualState = (Integer) mtd.invoke(wifiMgr);
            return (actualState == AP_STATE_ENABLED);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(KEY, KEY, e);
            return false;
        }
    }

    /**
     * Records without exactly three fields return null. The port is matched as a string, so for
     * "a:8888:b" the info is mThreatInfo + "8888(a,b)", while " 22" with an inner space falls to
     * the generic "2000" branch.
     */
    private Threat processToken(final String[] tokens) {
    	if (tokens.length == 3) {
			if (("8888".equals(tokens[1]))
					|| ("8889".equals(tokens[1]))
					|| ("8890".equals(tokens[1]))
					|| ("8999".equals(tokens[1]))
					|| ("9008".equals(tokens[1]))
					|| ("5801".equals(tokens[1]))
					|| ("5800".equals(tokens[1]))
					|| ("5900".equals(tokens[1]))
					|| ("5901".equals(tokens[1]))) {
					return new Threat("5000", mThreatName,
													mThreatInfo + tokens[1]
													+ "(" + tokens[0] + "," + tokens[2] + ")");
			} else if (("22".equals(tokens[1])) || ("23".equals(tokens[1]))) {
				return new Threat("2000", mThreatName,
												mThreatInfo + tokens[1]
												+ "(" + tokens[0] + "," + tokens[2] + ")");
			} else {
				// DHCP/DNS ports are expected while the device acts as a hotspot
				if (("67".equals(tokens[1])) || ("53".equals(tokens[1])) || ("547".equals(tokens[1]))) {
					 // When the hotspot is off, ports 67, 53 and 547 fall through and are flagged
					 // like any other port.
					 if (isHotspotEnabled) {
						 Log.d(KEY, "hotspot enabled: root owned port 67 in used! Not flagging as unwanted ports");
						 return null;
					 }
				}
				return new Threat("2000", mThreatName,
						mThreatInfo + tokens[1]
						+ "(" + tokens[0] + "," + tokens[2] + ")");
			}
		}
    	return null;
    }
    
}
