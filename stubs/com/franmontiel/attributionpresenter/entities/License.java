package com.franmontiel.attributionpresenter.entities;

/**
 * Stand-in for AttributionPresenter: a licence known by name, with the address of its text.
 */
public enum License {

    APACHE("Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0");

    private final String licenseName;
    private final String licenseUrl;

    License(String licenseName, String licenseUrl) {
        this.licenseName = licenseName;
        this.licenseUrl = licenseUrl;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }
}
