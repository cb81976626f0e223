// Stand-in for ironSource's AdInfo: which test ad a callback is about.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
    private final String adUnit;

    public AdInfo(String adUnit) {
        this.adUnit = adUnit;
    }

    @Override
    public String toString() {
        return "AdInfo{" + adUnit + ", local test ad}";
    }
}
