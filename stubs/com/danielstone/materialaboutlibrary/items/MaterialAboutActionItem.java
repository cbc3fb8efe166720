package com.danielstone.materialaboutlibrary.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for material-about-library: a row with an icon, a text and a subtext, which runs its
 * action (if it has one) when tapped.
 */
public class MaterialAboutActionItem extends MaterialAboutItem {

    private final CharSequence text;
    private final CharSequence subText;
    private final Drawable icon;
    private final MaterialAboutItemOnClickAction onClickAction;

    private MaterialAboutActionItem(Builder builder) {
        this.text = builder.text;
        this.subText = builder.subText;
        this.icon = builder.icon;
        this.onClickAction = builder.onClickAction;
    }

    @Override
    public View createView(Context context) {
        return createRow(context, icon, 24, text, 16, subText, onClickAction);
    }

    public static class Builder {

        private CharSequence text;
        private CharSequence subText;
        private Drawable icon;
        private MaterialAboutItemOnClickAction onClickAction;

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * The smaller text under the text; null shows none.
         */
        public Builder subText(CharSequence subText) {
            this.subText = subText;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setOnClickAction(MaterialAboutItemOnClickAction onClickAction) {
            this.onClickAction = onClickAction;
            return this;
        }

        public MaterialAboutActionItem build() {
            return new MaterialAboutActionItem(this);
        }
    }
}
