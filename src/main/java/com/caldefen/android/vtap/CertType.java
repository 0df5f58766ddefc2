package com.caldefen.android.vtap;

/**
 * Certificate selected by VTapInterface.getCert.
 */
public enum CertType {
    /** Authentication (ASP) certificate, stored under authCertId. */
    CERT_TYPE_ASP,
    /** Secure messaging (SMP, vMessage) certificate, stored under vMessageCertId. */
    CERT_TYPE_SMP
}
