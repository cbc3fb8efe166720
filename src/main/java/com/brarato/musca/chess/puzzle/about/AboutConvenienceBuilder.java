/*
 * Builds the rows of the About screen with the material-about library: a title row with the app's
 * label and icon, a version row, and rows whose tap opens mail, a store page, the privacy policy
 * or the license dialog. Each public factory passes its text, subtext and icon to actionItem
 * together with an optional tap action. The actions run later on a tap and start their activities
 * from the context they captured when the row was built.
 */
package com.brarato.musca.chess.puzzle.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.pm.PackageInfoCompat;

import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem;
import com.danielstone.materialaboutlibrary.items.MaterialAboutItemOnClickAction;
import com.danielstone.materialaboutlibrary.items.MaterialAboutTitleItem;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.about.licenses.AttributionsPresenterUtils;
import com.brarato.musca.chess.puzzle.firebase.AppCenterUtils;
import com.brarato.musca.chess.puzzle.firebase.EventIdUtils;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.utils.Utils;

/**
 * Items of the About screen. Each factory returns one row; the rows with an action run it on a tap
 * and use the given context (the About activity) to start it.
 */
public class AboutConvenienceBuilder {

    /**
     * Store page listing all the developer's apps. Placeholder address, like the example package
     * names of the store links elsewhere.
     */
    public static final String OUR_APPS_URL = "https://play.google.com/store/apps/developer?id=Puzzles+Example";

    /**
     * Web page of the privacy policy. Placeholder address on the support mail's domain.
     */
    public static final String PRIVACY_POLICY_URL = "https://puzzles.example/privacy-policy";

    /**
     * Opens the address with ACTION_VIEW. Failures to open it are swallowed, as for the other store
     * links.
     */
    private static void openUrl(Context c, String url) {
        // Any failure to start the viewer, for example when no app handles the address, is
        // dropped, so a tap never crashes the About screen.
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    /**
     * A row with the icon, text and subtext; a tap runs the action, if there is one.
     */
    private static MaterialAboutActionItem actionItem(CharSequence text, CharSequence subText, Drawable icon,
                                                      MaterialAboutItemOnClickAction action) {
        // A null action leaves the row with nothing to do on a tap.
        return new MaterialAboutActionItem.Builder()
                .text(text)
                .subText(subText)
                .icon(icon)
                .setOnClickAction(action)
                .build();
    }

    /**
     * The app's icon and name (its application label).
     */
    public static MaterialAboutTitleItem createAppTitleItem(final Context c) {
        // Both values come from the package manager for this app's own ApplicationInfo.
        PackageManager packageManager = c.getPackageManager();
        ApplicationInfo applicationInfo = c.getApplicationInfo();
        return new MaterialAboutTitleItem.Builder()
                .text(packageManager.getApplicationLabel(applicationInfo))
                .icon(packageManager.getApplicationIcon(applicationInfo))
                .build();
    }

    /**
     * The version name of the installed package as subtext, followed by " (versionCode)" when
     * includeVersionCode is set. No action.
     */
    public static MaterialAboutActionItem createVersionActionItem(final Context c, Drawable icon, CharSequence text, boolean includeVersionCode) {
        // If the package cannot be found the subtext stays null and the row shows only its text.
        String versionName = null;
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            versionName = packageInfo.versionName;
            if (includeVersionCode) {
                // For example, version name 2.3 with code 45 gives "2.3 (45)"; the long form of
                // the version code is read through PackageInfoCompat.
                versionName = versionName + " (" + PackageInfoCompat.getLongVersionCode(packageInfo) + ")";
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return actionItem(text, versionName, icon, null);
    }

    /**
     * A tap offers the mail apps (in a chooser with chooserTitle) a new mail to email with the
     * subject. The address is shown as subtext only when showEmail is set.
     */
    public static MaterialAboutActionItem createEmailItem(final Context c, Drawable icon, CharSequence text, boolean showEmail,
                                                          final String email, final String emailSubject, final CharSequence chooserTitle) {
        // SENDTO with a mailto address limits the choice to mail apps. The address is also put
        // into EXTRA_EMAIL, and the subject is prefilled.
        return actionItem(text, showEmail ? email : null, icon, () -> {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            c.startActivity(Intent.createChooser(emailIntent, chooserTitle));
        });
    }

    /**
     * A tap opens the pro version's store page (Utils.visitProAppOnGooglePlay, which logs the
     * visit with the given analytics).
     */
    public static MaterialAboutActionItem createGoProAppItem(final Context c, final FirebaseAnalytics analytics, Drawable icon,
                                                             CharSequence text, CharSequence subText) {
        // The context and analytics are captured when the row is built and used only when it is
        // tapped.
        return actionItem(text, subText, icon, () -> Utils.visitProAppOnGooglePlay(analytics, c));
    }

    /**
     * A tap logs the our-apps visit and opens the store page of the developer's apps.
     */
    public static MaterialAboutActionItem createOurAppsItem(final Context c, final FirebaseAnalytics analytics, Drawable icon,
                                                            CharSequence text, CharSequence subText) {
        return actionItem(text, subText, icon, () -> {
            // The visit is logged to both analytics back ends before the store page is opened.
            FirebaseUtils.logEvent(analytics, EventIdUtils.OUR_APPS_EVENT_ID);
            AppCenterUtils.logTypicalEvent(EventIdUtils.OUR_APPS_EVENT_ID);
            openUrl(c, OUR_APPS_URL);
        });
    }

    /**
     * A tap opens the privacy policy's web page.
     */
    public static MaterialAboutActionItem createPrivacyPolicyItem(final Context c, Drawable icon, CharSequence text, CharSequence subText) {
        // Opens the privacy policy through openUrl, so a missing browser is ignored.
        return actionItem(text, subText, icon, () -> openUrl(c, PRIVACY_POLICY_URL));
    }

    /**
     * A tap shows the attributions of AttributionsPresenterUtils in a dialog titled with the
     * item's text.
     */
    public static MaterialAboutActionItem createOpenSourceLicensesItem(final Context c, Drawable icon, final CharSequence text, CharSequence subText) {
        // The attributions are gathered again on each tap, and the dialog takes the row's text as
        // its title.
        return actionItem(text, subText, icon, () -> AttributionsPresenterUtils.addAllAttributions(c).showDialog(String.valueOf(text)));
    }
}
