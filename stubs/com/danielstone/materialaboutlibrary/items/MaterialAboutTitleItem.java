package com.danielstone.materialaboutlibrary.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for material-about-library: the heading row of an about screen, a large icon with a
 * large text, such as the app's icon and name.
 */
public class MaterialAboutTitleItem extends MaterialAboutItem {

    private final CharSequence text;
    private final Drawable icon;

    private MaterialAboutTitleItem(Builder builder) {
        this.text = builder.text;
        this.icon = builder.icon;
    }

    @Override
    public View createView(Context context) {
        return createRow(context, icon, 48, text, 20, null, null);
    }

    public static class Builder {

        private CharSequence text;
        private Drawable icon;

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public MaterialAboutTitleItem build() {
            return new MaterialAboutTitleItem(this);
        }
    }
}
