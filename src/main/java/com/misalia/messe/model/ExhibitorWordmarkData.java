/*
 * Holds two URL strings, a logo URL and a link URL, which are set and read through plain accessors
 * with no checks.
 */
package com.misalia.messe.model;

public class ExhibitorWordmarkData {
    private String mLinkUrl;
    private String mLogoUrl;

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        mLogoUrl = logoUrl;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        mLinkUrl = linkUrl;
    }
}
