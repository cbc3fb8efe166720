/*
 * Stand-in for the Snacky library (de.mateware.snacky): only the builder the app calls. build()
 * returns a material Snackbar with the text, colours, text sizes, max lines, duration, centred
 * text and action set on it. Own code written from the app's calls.
 */
package de.mateware.snacky;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public class Snacky {

    private Snacky() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the settings; nothing is applied before build(). A setting never made keeps the
     * Snackbar's own default.
     */
    public static class Builder {
        private View view;
        private CharSequence text;
        private Integer textColor;
        private Integer backgroundColor;
        private int textSizeUnit;
        private Float textSize;
        private int actionTextSizeUnit;
        private Float actionTextSize;
        private Integer maxLines;
        private boolean centerText;
        private int duration = Snackbar.LENGTH_SHORT;
        private CharSequence actionText;
        private View.OnClickListener actionClickListener;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setTextSize(int unit, float size) {
            this.textSizeUnit = unit;
            this.textSize = size;
            return this;
        }

        public Builder setActionTextSize(int unit, float size) {
            this.actionTextSizeUnit = unit;
            this.actionTextSize = size;
            return this;
        }

        public Builder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder centerText() {
            this.centerText = true;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setActionText(CharSequence actionText) {
            this.actionText = actionText;
            return this;
        }

        public Builder setActionClickListener(View.OnClickListener actionClickListener) {
            this.actionClickListener = actionClickListener;
            return this;
        }

        /**
         * Makes the Snackbar on the given view (material looks up its parent from there). The
         * action is added when an action text is set; a click runs the listener and, as with
         * every Snackbar action, dismisses the bar.
         */
        public Snackbar build() {
            final Snackbar snackbar = Snackbar.make(view, text == null ? "" : text, duration);
            final SnackbarContentLayout content =
                    (SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0);
            final TextView messageView = content.getMessageView();

            if (backgroundColor != null) {
                snackbar.setBackgroundTint(backgroundColor);
            }
            if (textColor != null) {
                snackbar.setTextColor(textColor);
            }
            if (textSize != null) {
                messageView.setTextSize(textSizeUnit, textSize);
            }
            if (maxLines != null) {
                snackbar.setTextMaxLines(maxLines);
            }
            if (centerText) {
                messageView.setGravity(Gravity.CENTER);
                messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
            if (actionText != null) {
                snackbar.setAction(actionText, actionClickListener != null ? actionClickListener : v -> {
                });
                final Button actionView = content.getActionView();
                if (actionTextSize != null) {
                    actionView.setTextSize(actionTextSizeUnit, actionTextSize);
                }
            }
            return snackbar;
        }
    }
}
