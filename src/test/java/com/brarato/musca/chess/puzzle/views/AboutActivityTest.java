/*
 * Opens the About screen from the intent the screen switcher service sends for a plain host
 * activity, and checks the material-about-library cards in its recycler view. collectTexts walks a
 * view tree depth first and gathers the text of every TextView. cardTexts applies it to one card,
 * and row finds the child inside a card's first child whose texts contain a given string, which is
 * the view that takes the click. The tests check each card's texts in order, that the email row
 * starts a chooser around a SENDTO intent, and that the licences row opens a dialog that lists
 * each attributed project.
 */
package com.brarato.musca.chess.puzzle.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The About screen, started with the intent the main screen's drawer sends: its four cards and the
 * actions of the email and licences items.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private AboutActivity activity;
    private ViewGroup cards;

    @Before
    public void openAboutFromTheDrawer() {
        // A bare Activity is enough to host the call; the started intent is read back from its
        // shadow instead of being launched.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ChessPuzzleApplication.getScreenSwitcherService().showAbout(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Confirms that the switcher targets AboutActivity before that same intent is used to
        // build it.
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The id comes from the library's R class, because the library supplies this layout.
        cards = activity.findViewById(com.danielstone.materialaboutlibrary.R.id.mal_recyclerview);
    }

    /** The texts of the card's rows, in order. */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            // Empty and hidden TextViews are collected too, so the exact arrays asserted below
            // must include every TextView in a card.
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private String[] cardTexts(int card) {
        List<String> texts = new ArrayList<>();
        // A RecyclerView's children are its laid-out item views, so the index matches the card's
        // position only while every card above it is still laid out.
        collectTexts(cards.getChildAt(card), texts);
        return texts.toArray(new String[0]);
    }

    /** The row showing the text, which carries the item's click. */
    private View row(int card, String text) {
        // Each card's first child is cast to the ViewGroup that holds its item rows; a different
        // structure fails here with a ClassCastException.
        ViewGroup rows = (ViewGroup) ((ViewGroup) cards.getChildAt(card)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(rows.getChildAt(i), texts);
            if (texts.contains(text)) {
                return rows.getChildAt(i);
            }
        }
        // A missing row fails the test with the text that was searched for.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void showsInfoContactStoreAndLegalCards() {
        assertEquals(4, cards.getChildCount());
        // The first card is the app name, then the version row's label and its value.
        assertArrayEquals(new String[]{"Fun Chess Puzzles", "Version", "1.0"}, cardTexts(0));
        assertArrayEquals(new String[]{"Contact support"}, cardTexts(1));
        assertArrayEquals(new String[]{"Go Pro", "Our apps"}, cardTexts(2));
        assertArrayEquals(new String[]{"Privacy policy", "Open-source licenses"}, cardTexts(3));
    }

    @Test
    public void emailItemStartsAMailToSupport() {
        row(1, "Contact support").performClick();

        // The mail intent reaches the system wrapped in an ACTION_CHOOSER intent, under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@puzzles.example", mail.getDataString());
    }

    @Test
    public void licensesItemShowsTheAttributionsDialog() {
        row(3, "Open-source licenses").performClick();
        // Runs the posted work that shows the dialog, so the latest dialog is already showing when
        // it is read.
        ShadowLooper.idleMainLooper();

        // Takes the most recent framework AlertDialog the shadow recorded, which is the one the
        // click opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Open-source licenses", shadowOf(dialog).getTitle().toString());
        List<String> texts = new ArrayList<>();
        // The whole decor view is walked, and contains() needs one TextView whose text equals a
        // name exactly.
        collectTexts(dialog.getWindow().getDecorView(), texts);
        for (String name : new String[]{"Android Open Source Project", "AndroidX libraries", "Glide", "SV", "MPAndroidChart",
                "material-about-library", "AttributionPresenter", "Arasan chess engine", "Kosal"}) {
            assertTrue(name, texts.contains(name));
        }
    }
}
