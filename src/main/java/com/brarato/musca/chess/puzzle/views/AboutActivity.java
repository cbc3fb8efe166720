/*
 * Builds the app's About screen on top of MaterialAboutActivity, which asks getMaterialAboutList
 * for its content and getActivityTitle for its title. Four cards are put together from items made
 * by AboutConvenienceBuilder, each with an icon from loadDrawable and a label from string
 * resources: app info, support contact, store links and legal pages. onCreate first runs the
 * library's setup, then gets the analytics instance that the store items receive, then restyles
 * the library's own toolbar.
 */
package com.brarato.musca.chess.puzzle.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.danielstone.materialaboutlibrary.MaterialAboutActivity;
import com.danielstone.materialaboutlibrary.model.MaterialAboutCard;
import com.danielstone.materialaboutlibrary.model.MaterialAboutList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.about.AboutConvenienceBuilder;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.utils.Utils;

public class AboutActivity extends MaterialAboutActivity
{
    /**
     * Assigned by initAnalytics during onCreate; of all the cards, only the store card's items are
     * handed this instance.
     */
    private FirebaseAnalytics analytics;

    /**
     * Resolves a drawable resource for an item icon through ContextCompat, using this activity as
     * the context.
     */
    private Drawable loadDrawable(int resId) { return ContextCompat.getDrawable(this, resId); }

    private MaterialAboutCard buildStoreCard()
    {
        MaterialAboutCard.Builder builderCard = new MaterialAboutCard.Builder();

        builderCard.addItem(AboutConvenienceBuilder.createGoProAppItem(this,analytics, loadDrawable(R.drawable.go_pro), getString(R.string.go_pro),null));

        builderCard.addItem(AboutConvenienceBuilder.createOurAppsItem(this,analytics, loadDrawable(R.drawable.our_apps), getString(R.string.our_apps),null));

        return builderCard.build();
    }

    /**
     * Contact card with a single email item, built from the support address, a subject line and
     * the prompt text; its boolean argument is passed as false.
     */
    private MaterialAboutCard buildContactCard()
    {
        MaterialAboutCard.Builder builderCard = new MaterialAboutCard.Builder();

        builderCard.addItem(AboutConvenienceBuilder.createEmailItem(this,
                loadDrawable(R.drawable.email),
                getString(R.string.contact_support),
                false,
                "support@puzzles.example",
                "Fun Chess Puzzles Free","Send Email..."));

        return builderCard.build();
    }

    /**
     * Legal card: the privacy policy item first, then the open source licenses item, each with a
     * null last argument.
     */
    private MaterialAboutCard buildLegalCard()
    {
        MaterialAboutCard.Builder builderCard = new MaterialAboutCard.Builder();

        builderCard.addItem(AboutConvenienceBuilder.createPrivacyPolicyItem(this,loadDrawable(R.drawable.privacy), getString(R.string.about_privacy),null));

        builderCard.addItem(AboutConvenienceBuilder.createOpenSourceLicensesItem(this,loadDrawable(R.drawable.licenses), getString(R.string.licenses),null));

        return builderCard.build();
    }

    /**
     * Info card: the app title item first, then the version item labelled by about_version, with
     * false as its last argument.
     */
    private MaterialAboutCard buildInfoCard()
    {
        MaterialAboutCard.Builder builderCard = new MaterialAboutCard.Builder();

        builderCard.addItem(AboutConvenienceBuilder.createAppTitleItem(this));

        builderCard.addItem(AboutConvenienceBuilder.createVersionActionItem(this,loadDrawable(R.drawable.info), getString(R.string.about_version),false));

        return  builderCard.build();
    }

    private void initAnalytics() {this.analytics = FirebaseUtils.getFirebaseAnalyticsInstance(this);}

    /**
     * Takes the toolbar that the library's layout provides under mal_toolbar, gives it the About
     * title through Utils, then hands it to Utils.disableGoUpForAbout.
     */
    private void setupToolbar()
    {
        // Any error while setting up the toolbar is ignored
        try
        {
            Toolbar toolbarAbout = findViewById(com.danielstone.materialaboutlibrary.R.id.mal_toolbar);
            Utils.setToolbarProperties(this,null,getString(R.string.mal_title_about),toolbarAbout );
            Utils.disableGoUpForAbout(this,toolbarAbout);
        }
        catch (java.lang.Exception ignore)
        {

        }
    }

    /**
     * Returns the same mal_title_about string that setupToolbar puts on the toolbar, so the
     * activity and the toolbar carry one title.
     */
    @Override
    protected CharSequence getActivityTitle()
    {
        return getString(R.string.mal_title_about);
    }

    /**
     * The order of addCard calls is the order of the cards on screen, top to bottom: info,
     * contact, store, legal; each call builds new card objects.
     */
    @Override
    protected MaterialAboutList getMaterialAboutList(Context c)
    {
        return new MaterialAboutList.Builder()
                .addCard(buildInfoCard())
                .addCard(buildContactCard())
                .addCard(buildStoreCard())
                .addCard(buildLegalCard())
                .build();
    }

    /**
     * findViewById in setupToolbar depends on the view hierarchy that the library sets up in
     * super.onCreate, so that call comes first.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initAnalytics();
        setupToolbar();
    }
}
