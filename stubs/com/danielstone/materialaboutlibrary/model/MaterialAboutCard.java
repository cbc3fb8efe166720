package com.danielstone.materialaboutlibrary.model;

import com.danielstone.materialaboutlibrary.items.MaterialAboutItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for material-about-library: a card of the about screen, an optional title over its
 * items in the order they were added.
 */
public class MaterialAboutCard {

    private final CharSequence title;
    private final List<MaterialAboutItem> items;

    private MaterialAboutCard(Builder builder) {
        this.title = builder.title;
        this.items = builder.items;
    }

    public CharSequence getTitle() {
        return title;
    }

    public List<MaterialAboutItem> getItems() {
        return items;
    }

    public static class Builder {

        private CharSequence title;
        private final List<MaterialAboutItem> items = new ArrayList<>();

        /**
         * Shown over the items; a card without one shows its items only.
         */
        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder addItem(MaterialAboutItem item) {
            items.add(item);
            return this;
        }

        public MaterialAboutCard build() {
            return new MaterialAboutCard(this);
        }
    }
}
