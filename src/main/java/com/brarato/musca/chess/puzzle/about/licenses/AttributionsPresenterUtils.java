package com.brarato.musca.chess.puzzle.about.licenses;

import android.content.Context;

import com.franmontiel.attributionpresenter.AttributionPresenter;
import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.Library;
import com.franmontiel.attributionpresenter.entities.License;
import com.brarato.musca.chess.puzzle.R;

/**
 * Stateless holder of static factories; addAllAttributions is the only public member, so callers
 * need nothing else.
 */
public class AttributionsPresenterUtils {

    /**
     * Credit for the Android platform under the built-in Apache licence, with all three strings
     * read from resources.
     */
    private static Attribution createAndroidAttribution(Context context) {
        return createAttribution(
                context.getString(R.string.license_android_title),
                context.getString(R.string.license_android_copyright),
                License.APACHE,
                context.getString(R.string.license_android_website)
        );
    }

    /**
     * Each addAttributions call appends one credit, so the presenter receives them in exactly this
     * sequence; reordering or removing a line changes what the built presenter holds. The context
     * is used both by the builder and to read every resource string, so it must be able to resolve
     * the app's resources.
     */
    public static AttributionPresenter addAllAttributions(Context context) {
        return new AttributionPresenter.Builder(context)
                .addAttributions(createAndroidAttribution(context))
                .addAttributions(createAndroidSupportAttribution(context))
                .addAttributions(Library.GLIDE)
                .addAttributions(createSvAttribution(context))
                .addAttributions(createMpcAttribution(context))
                .addAttributions(createMaterialAboutAttribution(context))
                .addAttributions(createApAttribution(context))
                .addAttributions(createArasanAttribution(context))
                .addAttributions(createCreativeCommonsAttribution(context))
                .build();
    }

    /**
     * Support library credit, built the same way as the platform credit.
     */
    private static Attribution createAndroidSupportAttribution(Context context) {
        return createAttribution(
                context.getString(R.string.license_android_support_title),
                context.getString(R.string.license_android_support_copyright),
                License.APACHE,
                context.getString(R.string.license_android_support_website));
    }

    /**
     * Unlike the Apache credits, the licence here is given as the literal name "MIT License" plus
     * a resource-held URL for its text, not as a built-in licence constant.
     */
    private static Attribution createArasanAttribution(Context context) {
        return new Attribution.Builder(context.getString(R.string.license_arasan_title))
                .addCopyrightNotice(context.getString(R.string.license_arasan_copyright))
                .addLicense("MIT License",
                        context.getString(R.string.license_arasan_license_text_website))
                .setWebsite(context.getString(R.string.license_arasan_website))
                .build();
    }

    /**
     * Apache credit read from the ap resource keys.
     */
    private static Attribution createApAttribution(Context context) {
        return createAttribution(
                context.getString(R.string.license_ap_title),
                context.getString(R.string.license_ap_copyright),
                License.APACHE,
                context.getString(R.string.license_ap_website));
    }

    private static Attribution createAttribution(String libraryName, String copyrightDetail, License licenseType, String website) {
        return new Attribution.Builder(libraryName)
                .addCopyrightNotice(copyrightDetail)
                .addLicense(licenseType)
                .setWebsite(website)
                .build();
    }

    /**
     * Credit for content under a Creative Commons licence. As with the MIT entry, the licence is a
     * display name plus a link to its text, and the strings come from the kosal resource keys.
     */
    private static Attribution createCreativeCommonsAttribution(Context context) {
        return new Attribution.Builder(context.getString(R.string.license_kosal_title))
                .addCopyrightNotice(context.getString(R.string.license_kosal_copyright))
                .addLicense("Creative Commons Attribution 4.0 International Public License",
                        context.getString(R.string.license_kosal_license_text_website))
                .setWebsite(context.getString(R.string.license_kosal_website))
                .build();
    }

    /**
     * Apache credit read from the material_about resource keys.
     */
    private static Attribution createMaterialAboutAttribution(Context context) {
        return createAttribution(
                context.getString(R.string.license_material_about_title),
                context.getString(R.string.license_material_about_copyright),
                License.APACHE,
                context.getString(R.string.license_material_about_website));
    }

    /**
     * Apache credit read from the mpc resource keys.
     */
    private static Attribution createMpcAttribution(Context context) {
        return createAttribution(
                context.getString(R.string.license_mpc_title),
                context.getString(R.string.license_mpc_copyright),
                License.APACHE,
                context.getString(R.string.license_mpc_website));
    }

    /**
     * Apache credit read from the sv resource keys.
     */
    private static Attribution createSvAttribution(Context context) {
        return createAttribution(
                context.getString(R.string.license_sv_title),
                context.getString(R.string.license_sv_copyright),
                License.APACHE,
                context.getString(R.string.license_sv_website));
    }
}
