/*
 * Supplies rows for a selection list, one per label, and each row shows the label, a picture and a
 * checkmark that is ticked only on the preselected index. Pictures come from the drawables array
 * when it is given, drawn over the dark-square color of the current board combo. Otherwise they
 * come from the bitmaps array, with no background set. The board combo is resolved once, in the
 * constructor, from the board preference, so a later change to that preference only shows up in a
 * new adapter.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.viewmodel.BoardBackgroundCombo;

public class ImageAndTextArrayAdapter extends BaseAdapter {

    private Context context;
    private CharSequence[] labels;
    private Drawable[] drawables;
    private Bitmap[] bitmaps;
    private int selectedIndex;
    private BoardBackgroundCombo boardCombo;

    /* Keep a copy of arguments for later */
    public ImageAndTextArrayAdapter(Context context,
                                    CharSequence[] labels,
                                    Drawable[] drawables,
                                    Bitmap[] bitmaps,
                                    int selectedIndex) {
        this.labels = labels;
        this.context = context;
        this.drawables = drawables;
        this.bitmaps = bitmaps;
        this.selectedIndex = selectedIndex;

        this.updateBoardCombo(context);
    }

    /**
     * Returns the stored board preference parsed as an int; a stored value that does not parse as
     * an int falls back to index 0.
     */
    private int readBoardTypeIndex(Context context) {
        int index;

        final String BOARD_TYPE_KEY = "pref_board";
        String boardType = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(BOARD_TYPE_KEY, context.getResources()
                        .getString(R.string.board_type_default));

        try {
            index = Integer.parseInt(boardType);
        } catch (NumberFormatException ignored) {
            index = 0;
        }

        return index;
    }

    private void updateBoardCombo(Context context) {
        int index = this.readBoardTypeIndex(context);
        BoardBackgroundCombo[] allValues = BoardBackgroundCombo.values();

        // The index wraps around the number of combos: with 7 combos, a stored 9 picks combo 2.
        this.boardCombo = allValues[index % allValues.length];
    }

    /**
     * Row count follows the labels, so the drawables or bitmaps array must have at least as many
     * entries.
     */
    @Override
    public int getCount() {
        /* The count is the number of labels */
        return this.labels.length;
    }

    @Override
    public Object getItem(int position) {
        /* The item is the index itself */
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // check for reusable view
        View rowView = convertView;
        // A recycled row already holds the three child views, so only a missing row is inflated.
        if (rowView == null) {
            //  Create a new View
            rowView = inflater.inflate(R.layout.image_and_text_row, null);
        }

        TextView textView = rowView.findViewById(R.id.list_text_element);
        ImageView imageView = rowView.findViewById(R.id.list_image_element);
        CheckedTextView checkView = rowView.findViewById(R.id.list_image_checkmark);

        // Populate with data
        textView.setText(labels[position]);

        // When drawables are present the bitmaps array is never read, and the other way round.
        if (drawables != null) {
            imageView.setBackgroundColor(this.boardCombo.getBlackSquareColor());
            imageView.setImageDrawable(drawables[position]);
        } else {
            imageView.setImageBitmap(bitmaps[position]);
        }

        // Only the row at selectedIndex is checked; an index outside the label range leaves every
        // row unchecked.
        checkView.setChecked(this.selectedIndex == position);

        return rowView;
    }
}
