/*
 * Carries a threat's class, name, info and package to the host app as a Parcelable, with
 * fixed-order parcel writing and reading.
 */
package com.caldefen.android.internal.vguard.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The threat as the host app sees it, in the SCAN_COMPLETE_RESULT list of the SCAN_COMPLETE
 * broadcast.
 */
public class BasicThreatInfo implements Parcelable {
    private final String threatClass;
    private final String threatName;
    private final String threatInfo;
    private final String threatPackage;

    public BasicThreatInfo(String threatClass, String threatName, String threatInfo, String threatPackage) {
        this.threatClass = threatClass;
        this.threatName = threatName;
        this.threatInfo = threatInfo;
        this.threatPackage = threatPackage;
    }

    public String getThreatClass() {
        return threatClass;
    }

    public String getThreatName() {
        return threatName;
    }

    public String getThreatInfo() {
        return threatInfo;
    }

    public String getThreatPackage() {
        return threatPackage;
    }

    @Override
    public String toString() {
        return "BasicThreatInfo{threatClass='" + threatClass + "', threatName='" + threatName
                + "', threatInfo='" + threatInfo + "', threatPackage='" + threatPackage + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four strings are written in this order; createFromParcel reads them back in the same
        // order, so any change must be made to both.
        dest.writeString(threatClass);
        dest.writeString(threatName);
        dest.writeString(threatInfo);
        dest.writeString(threatPackage);
    }

    public static final Creator<BasicThreatInfo> CREATOR = new Creator<BasicThreatInfo>() {
        @Override
        public BasicThreatInfo createFromParcel(Parcel in) {
            // Each readString call consumes the next string, so the argument order here matches
            // the constructor's and writeToParcel's.
            return new BasicThreatInfo(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public BasicThreatInfo[] newArray(int size) {
            return new BasicThreatInfo[size];
        }
    };
}
