package com.franmontiel.attributionpresenter.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AttributionPresenter: what is shown for one library or work: its name, copyright
 * notices, licences (name and text address) and website.
 */
public class Attribution {

    private final String name;
    private final List<String> copyrightNotices;
    private final List<String> licenseNames;
    private final List<String> licenseUrls;
    private final String website;

    private Attribution(Builder builder) {
        this.name = builder.name;
        this.copyrightNotices = builder.copyrightNotices;
        this.licenseNames = builder.licenseNames;
        this.licenseUrls = builder.licenseUrls;
        this.website = builder.website;
    }

    public String getName() {
        return name;
    }

    public List<String> getCopyrightNotices() {
        return copyrightNotices;
    }

    public List<String> getLicenseNames() {
        return licenseNames;
    }

    /**
     * Same order as getLicenseNames.
     */
    public List<String> getLicenseUrls() {
        return licenseUrls;
    }

    public String getWebsite() {
        return website;
    }

    public static class Builder {

        private final String name;
        private final List<String> copyrightNotices = new ArrayList<>();
        private final List<String> licenseNames = new ArrayList<>();
        private final List<String> licenseUrls = new ArrayList<>();
        private String website;

        public Builder(String name) {
            this.name = name;
        }

        public Builder addCopyrightNotice(String copyrightNotice) {
            copyrightNotices.add(copyrightNotice);
            return this;
        }

        public Builder addLicense(License license) {
            return addLicense(license.getLicenseName(), license.getLicenseUrl());
        }

        /**
         * A licence that is not a License constant: its name and the address of its text.
         */
        public Builder addLicense(String licenseName, String licenseTextUrl) {
            licenseNames.add(licenseName);
            licenseUrls.add(licenseTextUrl);
            return this;
        }

        public Builder setWebsite(String website) {
            this.website = website;
            return this;
        }

        public Attribution build() {
            return new Attribution(this);
        }
    }
}
