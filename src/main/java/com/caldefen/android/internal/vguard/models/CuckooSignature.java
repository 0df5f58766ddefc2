package com.caldefen.android.internal.vguard.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The claims of the cuckoo filter signature (CFS): its version, the filter of flagged package
 * names and the whitelist of packages that the filter matches by mistake.
 */
public class CuckooSignature {
    private String version;
    private CuckooFilterWrapper filter;
    private List<String> whitelist = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public CuckooFilterWrapper getFilter() {
        return filter;
    }

    public void setFilter(CuckooFilterWrapper filter) {
        this.filter = filter;
    }

    public List<String> getWhitelist() {
        return whitelist;
    }

    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
    }
}
