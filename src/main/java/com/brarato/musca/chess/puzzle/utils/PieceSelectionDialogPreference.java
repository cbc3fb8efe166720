/*
 * Sets up the shared dialog preference for choosing a chess piece set. init fills the entries,
 * their values and a preview picture per set, then picks the current value from the persisted
 * string or from the default index resource.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brarato.musca.chess.puzzle.R;

public class PieceSelectionDialogPreference extends CustomDialogPreference {

    public PieceSelectionDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public PieceSelectionDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Drawable loadDrawable(Context context, final int id) {
        return context.getDrawable(id);
    }

    private void loadPieceDrawables(Context context) {
        // The array is sized to the entries and the previews are assigned by position, so slot n
        // must match the nth chess-set entry.
        mDrawables = new Drawable[mEntries.length];

        mDrawables[0] = loadDrawable(context, R.drawable.t1_wn);
        mDrawables[1] = loadDrawable(context, R.drawable.t2_wn);
        mDrawables[2] = loadDrawable(context, R.drawable.t3_wn);
        mDrawables[3] = loadDrawable(context, R.drawable.t4_wn);
        mDrawables[4] = loadDrawable(context, R.drawable.t5_wn);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        Resources resources = context.getResources();

        mEntries = resources.getTextArray(R.array.chess_set_types);
        mEntryValues = resources.getTextArray(R.array.chess_set_types_values);

        loadPieceDrawables(context);

        String persistedString = getPersistedString("pref_chess_set");

        if (!StringUtilities.isNotEmpty(persistedString)) {
            // The default resource holds an index into the values array, not a value itself: a
            // default of "2" selects the third entry value.
            mValue =
                mEntryValues[Integer.parseInt(
                    resources.getString(R.string.chess_set_type_default)
                )].toString();
        } else {
            mValue = persistedString;
        }
    }
}
