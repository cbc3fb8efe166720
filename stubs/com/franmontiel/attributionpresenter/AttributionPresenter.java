package com.franmontiel.attributionpresenter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.Library;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AttributionPresenter: shows a list of attributions in a dialog, each with its name,
 * copyright notices, licences and website (the addresses are links).
 */
public class AttributionPresenter {

    private final Context context;
    private final List<Attribution> attributions;

    private AttributionPresenter(Context context, List<Attribution> attributions) {
        this.context = context;
        this.attributions = attributions;
    }

    private int dp(float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    private void addText(LinearLayout layout, String text, float size, boolean bold, int topPadding) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        textView.setPadding(0, dp(topPadding), 0, 0);
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        layout.addView(textView);
    }

    /**
     * Shows the dialog with the given title and returns it.
     */
    public AlertDialog showDialog(String title) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(24), dp(8), dp(24), dp(8));
        for (Attribution attribution : attributions) {
            addText(layout, attribution.getName(), 16, true, 16);
            for (String copyrightNotice : attribution.getCopyrightNotices()) {
                addText(layout, copyrightNotice, 13, false, 4);
            }
            for (int i = 0; i < attribution.getLicenseNames().size(); i++) {
                addText(layout, attribution.getLicenseNames().get(i) + "\n" + attribution.getLicenseUrls().get(i), 13, false, 4);
            }
            if (attribution.getWebsite() != null) {
                addText(layout, attribution.getWebsite(), 13, false, 4);
            }
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static class Builder {

        private final Context context;
        private final List<Attribution> attributions = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addAttributions(Attribution... attributions) {
            for (Attribution attribution : attributions) {
                this.attributions.add(attribution);
            }
            return this;
        }

        public Builder addAttributions(Library... libraries) {
            for (Library library : libraries) {
                this.attributions.add(library.getAttribution());
            }
            return this;
        }

        public AttributionPresenter build() {
            return new AttributionPresenter(context, attributions);
        }
    }
}
