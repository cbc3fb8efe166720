/*
 * Construction reads the entries and builds one preview bitmap per entry value. Once the
 * preference is attached, onSetInitialValue sets mValue, and showDialog builds a fresh dialog from
 * those arrays and the current value each time it opens. mEntries and mEntryValues are read at the
 * same index, so they must have the same length, and the bitmaps follow the order of mEntryValues.
 * setValue is the one place that writes both the field and the stored string.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.viewmodel.BoardBackgroundCombo;

/**
 * A list preference whose dialog shows one image-and-text row per entry and stores the chosen
 * entry value as a string. By default the entries come from android:entries and
 * android:entryValues, and each row shows a small board in the colours of the BoardBackgroundCombo
 * its value names. Subclasses override init to supply their own entries and drawables.
 */
public class CustomDialogPreference extends DialogPreference {

    /**
     * Labels, read at the index where a value is found in mEntryValues, so mEntries[i] labels
     * mEntryValues[i].
     */
    protected CharSequence[] mEntries;
    /**
     * The strings actually stored; findIndexOfValue searches them in order, so with duplicates the
     * first one wins.
     */
    protected CharSequence[] mEntryValues;
    /**
     * Row images. When null, the board previews are shown instead.
     */
    protected Drawable[] mDrawables;
    /**
     * The current value as last set by setValue. It is null until onSetInitialValue runs, and then
     * no row is checked.
     */
    protected String mValue;

    /**
     * One preview per entry value, built once in init and handed to the adapter of every dialog.
     */
    private Bitmap[] boardBitmaps;

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Because init is called from the constructor, an override in a subclass runs before that
        // subclass's own field initialisers.
        init(context, attrs);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Runs from the constructor, before the preference is attached, so persisted values cannot be
     * read here yet; onSetInitialValue sets mValue once attached.
     */
    public void init(Context context, AttributeSet attrs) {
        // The attribute ids must be in ascending order for obtainStyledAttributes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.entries, android.R.attr.entryValues});
        mEntries = typedArray.getTextArray(0);
        mEntryValues = typedArray.getTextArray(1);
        typedArray.recycle();

        // Must come after mEntryValues is read, because the number of bitmaps comes from its
        // length; the preference therefore needs android:entryValues.
        boardBitmaps = createBoardBitmaps(context);
    }

    /**
     * A 2 x 2 board per entry value: light squares top left and bottom right. A value that is not
     * a number uses the first combo, and larger values wrap around, as in
     * AbstractPuzzleActivityView.getBoardPreference.
     */
    private Bitmap[] createBoardBitmaps(Context context) {
        final BoardBackgroundCombo[] boardCombos = BoardBackgroundCombo.values();
        // 48 dp in pixels. At density 2 that is 96 px, so each square is 48 px.
        final int size = (int) Utils.getPixelsFromDP(context.getResources(), 48);
        final int half = size / 2;
        final Bitmap[] bitmaps = new Bitmap[mEntryValues.length];

        for (int i = 0; i < mEntryValues.length; i++) {
            // Stays 0 when the value does not parse as a number, which picks the first combo.
            int comboIndex = 0;
            try {
                comboIndex = Integer.parseInt(mEntryValues[i].toString());
            } catch (NumberFormatException ignored) {
            }
            // The modulo wraps larger indexes. With 4 combos, for example, the value 5 picks combo
            // 1.
            final BoardBackgroundCombo combo = boardCombos[comboIndex % boardCombos.length];

            final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            final Paint lightPaint = Utils.getTypicalPaint(combo.getWhiteSquareColor());
            final Paint darkPaint = Utils.getTypicalPaint(combo.getBlackSquareColor());
            // The four rects split the bitmap at half. With an odd size such as 97, half is 48, so
            // the right column and the bottom row are 49 px wide.
            canvas.drawRect(0, 0, half, half, lightPaint);
            canvas.drawRect(half, 0, size, half, darkPaint);
            canvas.drawRect(0, half, half, size, darkPaint);
            canvas.drawRect(half, half, size, size, lightPaint);
            bitmaps[i] = bitmap;
        }

        return bitmaps;
    }

    /**
     * @return the index of the value in mEntryValues, or -1 if it is not there
     */
    private int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            for (int i = 0; i < mEntryValues.length; i++) {
                // contentEquals compares the characters of any CharSequence, so plain and styled
                // resource values match alike.
                if (value.contentEquals(mEntryValues[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the label of the current value, or null when the value matches no entry
     */
    public CharSequence getEntry() {
        int index = findIndexOfValue(mValue);
        return index >= 0 ? mEntries[index] : null;
    }

    /**
     * Stores the value. The change reaches the settings screen through the shared preferences
     * listener, which updates the summary.
     */
    private void setValue(String value) {
        mValue = value;
        // persistString stores only when the preference is persistent; mValue is updated either
        // way.
        persistString(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The raw android:defaultValue string, handed later to onSetInitialValue when nothing is
        // stored yet.
        return a.getString(index);
    }

    /**
     * Called once attached: a stored value wins, otherwise android:defaultValue is stored.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // getPersistedString(mValue) falls back to the current field when nothing is stored. The
        // other branch casts, so android:defaultValue must be a string or absent.
        setValue(restorePersistedValue ? getPersistedString(mValue) : (String) defaultValue);
    }

    /**
     * Shows the entries as a single-choice list with the current one checked. Tapping a row
     * stores its value and closes the dialog; Cancel closes it without a change.
     */
    @Override
    public void showDialog(Bundle state) {
        Context context = getContext();
        // -1 when mValue matches no entry, and then every row is left unchecked.
        final int selectedIndex = findIndexOfValue(mValue);

        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogAnimationBoardBackground))
                .setTitle(getDialogTitle())
                .setSingleChoiceItems(new ImageAndTextArrayAdapter(context, mEntries, mDrawables, boardBitmaps, selectedIndex),
                        selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position of the tapped row, the same index into
                                // mEntryValues as into the adapter's arrays.
                                String value = mEntryValues[which].toString();
                                // A change listener that returns false vetoes the new value, yet
                                // the dialog still closes below.
                                if (callChangeListener(value)) {
                                    setValue(value);
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.cancel_text), null)
                .create();

        // state is non-null only when an open dialog is being restored; it must be applied before
        // show.
        if (state != null) {
            alertDialog.onRestoreInstanceState(state);
        }
        alertDialog.show();
    }
}
