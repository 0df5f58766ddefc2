/*
 * Holds eight string values that Gson reads from or writes to JSON. Each field is bound to a
 * snake_case key through @SerializedName and has a plain getter and setter, with no checks and no
 * derived state.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills these fields by reflection, so any key missing from the JSON leaves its field null,
 * and every getter may then return null.
 */
public class AppInfoModel {

    @SerializedName("app_signatory_hash")
    private String appSignatoryHash;

    @SerializedName("ta_pki_ver")
    private String taPkiVer;

    @SerializedName("ta_otp_ver")
    private String taOtpVer;

    @SerializedName("vos_firmware_ver")
    private String vosFirmwareVer;

    @SerializedName("vos_processor_ver")
    private String vosProcessorVer;

    @SerializedName("vtap_ver")
    private String vtapVer;

    @SerializedName("vg_ver")
    private String vgVer;

    @SerializedName("app_bundle_id")
    private String appBundleId;

    public String getAppSignatoryHash() {
        return appSignatoryHash;
    }

    /**
     * Setters store the value as given, with no null or format check. Gson's default serialization
     * leaves out fields that are null.
     */
    public void setAppSignatoryHash(String appSignatoryHash) {
        this.appSignatoryHash = appSignatoryHash;
    }

    public String getTaPkiVer() {
        return taPkiVer;
    }

    public void setTaPkiVer(String taPkiVer) {
        this.taPkiVer = taPkiVer;
    }

    public String getTaOtpVer() {
        return taOtpVer;
    }

    public void setTaOtpVer(String taOtpVer) {
        this.taOtpVer = taOtpVer;
    }

    public String getVosFirmwareVer() {
        return vosFirmwareVer;
    }

    public void setVosFirmwareVer(String vosFirmwareVer) {
        this.vosFirmwareVer = vosFirmwareVer;
    }

    public String getVosProcessorVer() {
        return vosProcessorVer;
    }

    public void setVosProcessorVer(String vosProcessorVer) {
        this.vosProcessorVer = vosProcessorVer;
    }

    public String getVtapVer() {
        return vtapVer;
    }

    public void setVtapVer(String vtapVer) {
        this.vtapVer = vtapVer;
    }

    public String getVgVer() {
        return vgVer;
    }

    public void setVgVer(String vgVer) {
        this.vgVer = vgVer;
    }

    public String getAppBundleId() {
        return appBundleId;
    }

    public void setAppBundleId(String appBundleId) {
        this.appBundleId = appBundleId;
    }
}
