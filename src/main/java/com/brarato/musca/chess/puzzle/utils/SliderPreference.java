/*
 * Dialog preference that edits an int with a seek bar. The constructor reads the message, unit
 * suffix, default and maximum from Android-namespace attributes and loads the starting progress.
 * showDialog builds an AlertDialog around the view from onCreateDialogView, which makes this class
 * the seek bar listener so the label tracks the bar. When persisting is on, OK copies the bar
 * position into progress and stores it; Cancel leaves both untouched, and either button clears the
 * dialog field. Values are stored zero-based, and the label shows them plus one.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.brarato.musca.chess.puzzle.R;

public class SliderPreference extends
    DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private Context context;

    private TextView titleView;
    private TextView valueView;
    private AppCompatSeekBar seekBar;

    /**
     * progress is the zero-based stored value, valueOffset is added only for display, and max is
     * the seek bar's upper bound.
     */
    private int defaultValue, max, progress, valueOffset;
    private String unitSuffix;

    private String dialogMessage;
    private Dialog dialog;


    private AlertDialog.Builder dialogBuilder;


    public SliderPreference(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        int dialogMessageRef = attrs
            .getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
        if (dialogMessageRef == 0) {
            dialogMessage = attrs
                .getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        } else {
            dialogMessage = this.context.getString(dialogMessageRef);
        }

        // The android:text attribute is reused as the unit suffix and resolved like the message: a
        // resource reference through getString, otherwise the literal. It stays null when the
        // attribute is absent.
        int textRef = attrs
            .getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (textRef == 0) {
            unitSuffix = attrs
                .getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        } else {
            unitSuffix = this.context.getString(textRef);
        }

        defaultValue = attrs
            .getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        // Without an android:max attribute the bar ranges from 0 to 100, shown as 1 to 101.
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        valueOffset = 1;

        // Starts from the persisted int when persisting is on, falling back to the attribute
        // default.
        progress = shouldPersist() ? getPersistedInt(defaultValue) : defaultValue;
    }

    /**
     * @return The dialog that will be shown if anything.
     */
    @Override
    public Dialog getDialog() {
        return dialog;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Reapplies max and progress, so a setMax or setProgress made while the dialog was closed
        // reaches the bar.
        seekBar.setMax(max);
        seekBar.setProgress(progress);
    }

    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing to be done here
    }

    @Override
    protected View onCreateDialogView() {

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(6, 6, 6, 20);

        titleView = new TextView(context);
        titleView.setPadding(30, 10, 30, 25);
        // Without a message the title view stays empty but is still added, so its padding leaves a
        // gap at the top.
        if (dialogMessage != null) {
            titleView.setText(dialogMessage);
            titleView.setTextAppearance(getContext(),
                android.R.style.TextAppearance_DialogWindowTitle);
        }
        rootLayout.addView(titleView);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextAppearance(getContext(),
            android.R.style.TextAppearance_DialogWindowTitle);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        valueView.setPadding(0, 0, 0, 10);
        rootLayout.addView(valueView, params);

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context,
            android.R.style.Widget_Holo_SeekBar);
        seekBar = new AppCompatSeekBar(contextThemeWrapper);
        // The listener is set before the max and progress below, so a progress change they cause
        // can fill the value label.
        seekBar.setOnSeekBarChangeListener(this);

        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(seekBar, seekBarParams);

        // Re-reads the stored value each time the dialog opens, so a value persisted by OK is what
        // the bar shows next time.
        if (shouldPersist()) {
            progress = getPersistedInt(defaultValue);
        }

        seekBar.setMax(max);
        seekBar.setProgress(progress);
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
     * Implements {@link SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)}.
     */
    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        // Adds the offset before display: progress 4 with suffix "moves" reads "5 moves"; without
        // a suffix only the number is shown.
        String t = String.valueOf(newValue + valueOffset);
        valueView.setText(unitSuffix == null ? t : t.concat(" " + unitSuffix));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        if (restoreValue) {
            // On restore, the persisted int is used, falling back to the attribute default, and
            // with persisting off progress resets to 0. Otherwise the default passed in is taken
            // as an Integer.
            progress = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        } else {
            progress = (Integer) defaultValue;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    /**
     * Implements {@link SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)}.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    /**
     * Changes only the field; the bar picks it up when the dialog view is next created or bound.
     */
    public void setMax(int max) {
        this.max = max;
    }

    /**
     * Updates a bar that already exists but does not persist; a later OK stores whatever the bar
     * shows then.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    /**
     * Shows the dialog associated with this Preference.
     */
    @Override
    public void showDialog(Bundle state) {
        Context context = getContext();
        dialogBuilder = new AlertDialog.Builder(
            new ContextThemeWrapper(context, R.style.DialogAnimationBoardBackground))
            .setPositiveButton(context.getResources().getString(R.string.ok_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // With persisting off, OK only dismisses and the bar position is
                            // dropped.
                            if (shouldPersist()) {
                                progress = seekBar.getProgress();
                                persistInt(progress);
                                // The change listener runs after the value is already stored, so
                                // its return value does not undo the write.
                                callChangeListener(progress);
                            }
                            dialog.dismiss();
                        } catch (Exception ignored) {
                        } finally {
                            // Cleared in finally, so getDialog returns null after either button,
                            // even if a step threw.
                            SliderPreference.this.dialog = null;
                        }
                    }
                })
            .setNegativeButton(context.getResources().getString(R.string.cancel_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {

                        } finally {
                            SliderPreference.this.dialog = null;
                        }
                    }
                });

        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
        } else {
            dialogBuilder.setMessage(getDialogMessage());
        }

        onPrepareDialogBuilder(dialogBuilder);

        AlertDialog alertDialog = dialogBuilder.create();
        // Set before show, so getDialog returns the open dialog until a button clears it.
        dialog = alertDialog;
        if (contentView != null) {
            alertDialog.setView(contentView, 0, 0, 0, 0);
        }
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (state != null) {
            alertDialog.onRestoreInstanceState(state);
        }
        alertDialog.setOnDismissListener(this);
        alertDialog.show();
    }

}
