/*
 * Plain data holder for one troubleshoot log entry: an id, a troubleshooting id, the OS and SDK
 * versions, the log text and a timestamp. VTapTroubleShootHandler.addTraceLog builds one per
 * message with the four-argument constructor and passes it to VTapDBHandler.addLog. The fields are
 * package-private, so code in this package can read them directly as well as through the getters.
 */
package com.caldefen.android.vtap.troubleshoot;

/**
 * This object representation model, defines the layout structure for the related localized columns within the
 * SQLiteDatabase.
 *
 */


public class VTapTroubleShoot {
    /**
     * Stays 0 unless set through the six-argument constructor or setId, because the shorter
     * constructors never assign it.
     */
    int id;
    /**
     * Left null by the four-argument constructor, which is the one addTraceLog uses.
     */
    String troubleshooting_id;
    String sdkVer;
    String osVer;
    String log;
    String timestamp;

    // Empty constructor
    public VTapTroubleShoot() {
    }

    // constructor
    public VTapTroubleShoot(int id, String troubleshooting_id, String osVer, String sdkVer, String log, String timestamp) {
        this.id = id;
        this.troubleshooting_id = troubleshooting_id;
        this.osVer = osVer;
        this.sdkVer = sdkVer;
        this.log = log;
        this.timestamp = timestamp;
    }

    /**
     * Leaves id at its default of 0.
     */
    public VTapTroubleShoot(String troubleshooting_id, String osVer, String sdkVer, String log, String timestamp) {
        this.troubleshooting_id = troubleshooting_id;
        this.osVer = osVer;
        this.sdkVer = sdkVer;
        this.log = log;
        this.timestamp = timestamp;
    }

    /**
     * Parameters take osVer before sdkVer, the reverse of the field order; both are Strings, so
     * swapped arguments still compile.
     */
    public VTapTroubleShoot(String osVer, String sdkVer, String log, String timestamp) {
        this.osVer = osVer;
        this.sdkVer = sdkVer;
        this.log = log;
        this.timestamp = timestamp;
    }

    // getting ID
    public int getId() {
        return this.id;
    }

    // setting id
    public void setId(int id) {
        this.id = id;
    }

    // getting OS version
    public String getOsVer() {
        return this.osVer;
    }

    // setting OS version
    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    // getting SDK version
    public String getSdkVer() {
        return this.sdkVer;
    }

    // setting SDK version
    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    public String getTroubleshooting_id() {
        return this.troubleshooting_id;
    }

    public void setTroubleshooting_id(String troubleshooting_id) {
        this.troubleshooting_id = troubleshooting_id;
    }

    public String getLog() {
        return this.log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
