package com.caldefen.android.vtap;

/**
 * Push notification service that issued the token given to pushNotificationRegister. The name
 * is sent to the PKI server as the registration's tokenType.
 */
public enum PNSType {
    /** Firebase Cloud Messaging. */
    FCM,
    /** Huawei Push Kit (HMS). */
    HMS
}
