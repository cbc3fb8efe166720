/*
 * Dialog preference that shows a one-message dialog in one of two modes, chosen in the constructor
 * by whether the message text contains the app-name constant. The plain mode offers OK and Cancel,
 * and OK logs an event and writes a fresh default Glicko-2 rating through UpdateRatingTask. The
 * app-name mode offers rate and decline buttons, and rate logs an event and opens the store
 * listing. showDialog builds its own AlertDialog around the view from onCreateDialogView and keeps
 * it in a field, so getDialog returns it. Each button handler catches and ignores any Exception.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.firebase.AppCenterUtils;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.services.delegation.UpdateRatingTask;
import com.brarato.musca.chess.puzzle.services.dto.RatingEntity;
import com.brarato.musca.chess.puzzle.services.glicko2rating.Glicko2Rating;
import com.brarato.musca.chess.puzzle.views.settings.SettingsActivity;

import java.util.concurrent.atomic.AtomicReference;

public class MessageDialogPreference extends DialogPreference {

    public static final String MARKET_DETAILS_ID_COM_LUCIAN_MUSCA_CHESS_PUZZLE = "market://details?id=com.example.chesspuzzle";

    public static final String FUN_CHESS_PUZZLES = "Fun Chess Puzzles";

    /**
     * Kept from the constructor and used for views, strings and the SettingsActivity check in the
     * listeners.
     */
    private Context context;


    private String dialogMessage;
    private Dialog dialog;

    private TextView messageView;

    private AlertDialog.Builder dialogBuilder;
    /**
     * True when the message contains the app-name constant; it selects both the layout in
     * onCreateDialogView and the buttons in showDialog.
     */
    private boolean isAppNameMessage;


    public MessageDialogPreference(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // A dialogMessage attribute given as a resource reference resolves through getString; a
        // literal string gives the 0 default here and is read as is.
        int dialogMessageRef = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
        if (dialogMessageRef == 0) {
            dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        } else {
            dialogMessage = this.context.getString(dialogMessageRef);
        }

        isAppNameMessage = dialogMessage.contains(FUN_CHESS_PUZZLES);
    }

    /**
     * Adds a full-width line holding a single space, used to leave a small-text gap above and
     * below the message.
     */
    private void addSpacer(LinearLayout rootLayout) {
        TextView spacer = new TextView(context);
        spacer.setPadding(0, 0, 0, 0);
        spacer.setText(" ");
        spacer.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Small);
        rootLayout.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * @return The dialog that will be shown if anything.
     */
    @Override
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing to be done here
    }

    /**
     * Creates the content view for the dialog.
     */
    @Override
    protected View onCreateDialogView() {

        int textPadding = 10;
        int padding = 30;

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(6, 6, 6, 6);

        addSpacer(rootLayout);

        // Plain messages are centered with raw pixel padding; the app-name message is left-aligned
        // with 15 dp side padding converted to pixels, so its margin scales with screen density.
        if (!isAppNameMessage) {
            messageView = new TextView(context);
            messageView.setPadding(padding, textPadding, padding, textPadding);
            messageView.setGravity(Gravity.CENTER_HORIZONTAL);
            messageView.setText(dialogMessage);
            messageView.setTextAppearance(getContext(), android.R.style.TextAppearance_DialogWindowTitle);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayout.addView(messageView, textParams);
        } else {
            messageView = new TextView(context);
            padding = (int) Utils.getPixelsFromDP(context.getResources(), 15);
            messageView.setPadding(padding, textPadding, padding, textPadding);
            messageView.setGravity(Gravity.LEFT);
            messageView.setText(dialogMessage);
            messageView.setTextAppearance(getContext(), android.R.style.TextAppearance_DialogWindowTitle);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayout.addView(messageView, textParams);
        }

        addSpacer(rootLayout);

        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return rootLayout;
    }

    /**
     * Does nothing here.
     *
     * @see android.content.DialogInterface.OnDismissListener#onDismiss(DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Shows the dialog associated with this Preference.
     */
    @Override
    public void showDialog(Bundle state) {
        Context context = getContext();

        if (!isAppNameMessage) {
            // Both branches use the same themed builder; only the button labels and their
            // listeners differ.
            dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogAnimationBoardBackground))
                .setPositiveButton(context.getResources().getString(R.string.ok_text), new CustomOnOkClickListener())
                .setNegativeButton(context.getResources().getString(R.string.cancel_text), new CustomOnCancelClickListener());

        } else {
            dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogAnimationBoardBackground))
                .setPositiveButton(context.getResources().getString(R.string.rate_yes_app_text), new CustomOnYesClickListener())
                .setNegativeButton(context.getResources().getString(R.string.rate_no_text), new CustomOnNoClickListener());

        }

        // The view is bound before the dialog is created and before it is attached with setView
        // below.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
        } else {
            dialogBuilder.setMessage(getDialogMessage());
        }

        // Lets subclasses adjust the builder after the buttons are set and before create.
        onPrepareDialogBuilder(dialogBuilder);

        AlertDialog alertDialog = dialogBuilder.create();
        // Stored before show, so getDialog returns this instance from here on.
        dialog = alertDialog;
        if (contentView != null) {
            // Zero spacing lets the custom layout's own padding decide the margins.
            alertDialog.setView(contentView, 0, 0, 0, 0);
        }
        // Window features must be requested before the dialog's content is set, so this comes
        // before show.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (state != null) {
            // A non-null state bundle restores the dialog's saved state before it appears.
            alertDialog.onRestoreInstanceState(state);
        }
        // Dismissal is routed to this preference's onDismiss, which does nothing.
        alertDialog.setOnDismissListener(this);
        alertDialog.show();
    }

    private class CustomOnOkClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                logEvent("reset_elo");

                Glicko2Rating glicko2Rating = new Glicko2Rating();

                // Builds the stored rating from a new Glicko2Rating's initial rating, deviation
                // and volatility, stamped with the current time in milliseconds.
                RatingEntity defaultRatingGlicko2 = new RatingEntity(glicko2Rating.rating, glicko2Rating.ratingDeviation, glicko2Rating.volatility, System.currentTimeMillis());

                // run is called directly, so the update finishes on the clicking thread before the
                // dialog is dismissed.
                new UpdateRatingTask(new AtomicReference<Context>(context), defaultRatingGlicko2)
                    .run();

                dialog.dismiss();

            } catch (Exception ignored) {
            }
        }

        private void logEvent(String event) {
            // Events are logged only when the preference's context is the settings activity, whose
            // firebaseAnalytics field is passed along; in any other context nothing is logged.
            if (context instanceof SettingsActivity) {
                FirebaseUtils.logEvent(((SettingsActivity) context).firebaseAnalytics, event);
                AppCenterUtils.logTypicalEvent(event);
            }
        }
    }

    private class CustomOnCancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {

            }
        }
    }

    private class CustomOnYesClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                logEvent("rate_app");

                openStoreListing();

                dialog.dismiss();
            } catch (Exception ignored) {

            }
        }

        private void logEvent(String event) {
            if (context instanceof SettingsActivity) {
                FirebaseUtils.logEvent(((SettingsActivity) context).firebaseAnalytics, event);
                AppCenterUtils.logTypicalEvent(event);
            }
        }

        /**
         * Opens the listing through an ACTION_VIEW intent on the market URI. A failure, such as no
         * app handling the intent, is ignored, and the caller still dismisses the dialog.
         */
        private void openStoreListing() {
            try {
                Uri uri = Uri.parse(MARKET_DETAILS_ID_COM_LUCIAN_MUSCA_CHESS_PUZZLE);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(goToMarket);
            } catch (Exception ignored) {
            }
        }
    }

    private class CustomOnNoClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {

            }
        }
    }
}
