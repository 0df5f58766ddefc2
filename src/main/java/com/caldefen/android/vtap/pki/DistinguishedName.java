/*
 * Holds the subject fields of a certificate signing request, apart from the common name, and
 * renders them together with a caller-supplied common name as one comma-separated string.
 * toString(commonName) passes each attribute to append in a fixed order. append skips null or
 * empty values and backslash-escapes special characters. The setters can be called in any order
 * before rendering.
 */
package com.caldefen.android.vtap.pki;

/**
 * Subject fields for a PKI function's certificate signing request. The common name is not kept
 * here; the caller supplies it (user id, device id or token serial) when the subject is built.
 */
public class DistinguishedName {

    private String country;
    private String stateName;
    private String localityName;
    private String organizationName;
    private String organizationUnit;
    private String emailAddress;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getLocalityName() {
        return localityName;
    }

    public void setLocalityName(String localityName) {
        this.localityName = localityName;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(String organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * The subject as an RFC 4514 string, e.g.
     * "CN=alice,OU=IT,O=Acme,L=Singapore,ST=Singapore,C=SG,EMAILADDRESS=alice@acme.com". Empty
     * fields are left out and special characters are escaped.
     */
    public String toString(String commonName) {
        // A null or empty commonName drops CN, so the string then begins with the first non-empty
        // field.
        StringBuilder dn = new StringBuilder();
        append(dn, "CN", commonName);
        append(dn, "OU", organizationUnit);
        append(dn, "O", organizationName);
        append(dn, "L", localityName);
        append(dn, "ST", stateName);
        append(dn, "C", country);
        append(dn, "EMAILADDRESS", emailAddress);
        return dn.toString();
    }

    private static void append(StringBuilder dn, String type, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        // The comma goes only between entries, so skipped fields never leave a leading or doubled
        // comma.
        if (dn.length() > 0) {
            dn.append(',');
        }
        dn.append(type).append('=');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A leading space or '#', or a trailing space, is escaped only at that position. For
            // example, " a#" becomes "\ a#", and a lone " " is escaped once.
            boolean edge = (i == 0 && (c == ' ' || c == '#')) || (i == value.length() - 1 && c == ' ');
            // These characters are escaped wherever they appear. For example, "R&D, Asia" becomes
            // "R&D\, Asia".
            if (edge || ",+\"\\<>;=".indexOf(c) >= 0) {
                dn.append('\\');
            }
            dn.append(c);
        }
    }
}
