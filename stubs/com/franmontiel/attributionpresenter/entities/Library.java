package com.franmontiel.attributionpresenter.entities;

/**
 * Stand-in for AttributionPresenter: ready-made attributions of well-known libraries.
 */
public enum Library {

    GLIDE(new Attribution.Builder("Glide")
            .addCopyrightNotice("Copyright 2014 Google, Inc. All rights reserved.")
            .addLicense("BSD, part MIT and Apache 2.0", "https://github.com/bumptech/glide/blob/master/LICENSE")
            .setWebsite("https://github.com/bumptech/glide")
            .build());

    private final Attribution attribution;

    Library(Attribution attribution) {
        this.attribution = attribution;
    }

    public Attribution getAttribution() {
        return attribution;
    }
}
