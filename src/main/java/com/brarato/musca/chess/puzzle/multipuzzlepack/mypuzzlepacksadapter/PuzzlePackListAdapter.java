/*
 * Binds a list of PuzzlePackItem objects to RecyclerView rows, one row per item, and sends two
 * kinds of row taps to callbacks given at construction. onCreateViewHolder inflates the row layout
 * and passes both listeners to a view holder. The holder looks up its child views once and wires
 * the checkbox and the menu button. onBindViewHolder then fills those views from the item at the
 * bound position. The list is kept by reference, so changes the caller makes to it show up in
 * getItemCount and the next bind. Callbacks get an adapter position, which callers turn back into
 * an item with getItemAtPosition.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.multipuzzlepack.billing.BillingProducts;
import com.brarato.musca.chess.puzzle.multipuzzlepack.icon.ChangeablePackageIcon;

import java.util.ArrayList;

public class PuzzlePackListAdapter extends RecyclerView.Adapter<PuzzlePackListAdapter.PuzzlePackRecyclerViewHolder> {
    private MyClickListener clickListener;
    private UseAsPuzzleSourceListener useAsPuzzleSourceListener;
    private ArrayList<PuzzlePackItem> items;
    /**
     * Caches the row's child views so binding does no repeated lookups; the context is kept to
     * resolve string resources during onBindViewHolder.
     */
    public static class PuzzlePackRecyclerViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView name;
        public AppCompatTextView numberOfPuzzles;
        public AppCompatTextView difficulty;
        public AppCompatCheckBox useAsPuzzleSource;
        public AppCompatImageView iconLeft;
        private Context context;
        public PuzzlePackRecyclerViewHolder(View view, MyClickListener listener, UseAsPuzzleSourceListener useAsPuzzleSourceListener, Context context) {
            super(view);
            this.iconLeft = view.findViewById(R.id.puzzle_pack_icon);
            this.name = view.findViewById(R.id.puzzle_pack_name);
            this.numberOfPuzzles = view.findViewById(R.id.puzzle_pack_nr_puzzles);
            this.difficulty = view.findViewById(R.id.puzzle_pack_difficulty);
            this.useAsPuzzleSource = view.findViewById(R.id.puzzle_pack_use_as_puzzle_source);
            useAsPuzzleSource.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not when the row was bound, so
                    // it follows rows that have moved since. The checked value is the box's state
                    // after the click.
                    useAsPuzzleSourceListener.onItemClick(getAdapterPosition(), useAsPuzzleSource.isChecked());
                }
            });
            AppCompatImageView packMenuButton = view.findViewById(R.id.pack_menu);
            packMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped button view is passed along with the position, so the listener
                    // has both the row and the view that was pressed.
                    listener.onItemClick(getAdapterPosition(), packMenuButton);
                }
            });
            this.context = context;
        }
    }

    /**
     * Receives the adapter position and the checkbox state after the tap.
     */
    public interface UseAsPuzzleSourceListener {
        void onItemClick(int position, boolean checked);
    }
    /**
     * Receives the adapter position and the pack menu button that was tapped.
     */
    public interface MyClickListener {
        void onItemClick(int position, View view);
    }

    public PuzzlePackListAdapter(ArrayList<PuzzlePackItem> data, MyClickListener myClickListener, UseAsPuzzleSourceListener useAsPuzzleSourceListener) {
        this.items = data;
        this.clickListener = myClickListener;
        this.useAsPuzzleSourceListener = useAsPuzzleSourceListener;
    }

    private String getDifficultyText(Context context, PuzzlePackItem item) {
        return context.getString(R.string.puzzle_pack_difficulty, item.getDifficulty());
    }

    /**
     * Only a count of exactly 1 uses the singular resource; any other count, including 0, goes to
     * multiple_puzzles as text, e.g. 25 is passed as "25".
     */
    private String getPuzzleCountText(Context context, PuzzlePackItem item) {
        int puzzleCount = item.getPuzzleCount();
        if (puzzleCount == 1)
            return context.getString(R.string.one_puzzle);
        else
            return context.getString(R.string.multiple_puzzles, String.valueOf(puzzleCount));
    }

    /**
     * For premium items the friendly name is passed to
     * BillingProducts.getPremiumPuzzlePackNameBasedOnSku and its result is shown; other items show
     * the friendly name unchanged.
     */
    public static String getNameText(PuzzlePackItem item) {
        if (item.isPremium()) {
            return BillingProducts.getPremiumPuzzlePackNameBasedOnSku(item.getFriendlyName());
        } else {
            return item.getFriendlyName();
        }
    }
    @Override
    public PuzzlePackRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Inflating against the parent with attachToRoot false applies the parent's layout params
        // without adding the view, because RecyclerView attaches rows itself.
        View v = LayoutInflater.from(context)
                .inflate(R.layout.my_puzzle_packs_vertical_list_row, parent, false);
        return new PuzzlePackRecyclerViewHolder(v, clickListener, useAsPuzzleSourceListener, context);
    }

    @Override
    public void onBindViewHolder(PuzzlePackRecyclerViewHolder holder, int position) {
        // Any exception while binding, such as a position past the end of the list, is swallowed.
        // Views set before the failure keep their new values and the rest keep what the recycled
        // holder last showed.
        try {
            PuzzlePackItem item = items.get(position);
            // The icon is chosen from the row position, not from the item's data.
            holder.iconLeft.setImageResource(new ChangeablePackageIcon().getNextDrawableId(position));
            holder.name.setText(getNameText(item));
            try {
                // Both branches set the left drawable explicitly because holders are recycled;
                // without the clearing call a regular row could keep the star from an earlier
                // premium item.
                if (item.isPremium()) {
                    holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star, 0, 0, 0);
                } else {
                    holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } catch (Exception exc) {
                // The premium marker is not critical. Discard any errors.
            }
            holder.numberOfPuzzles.setText(getPuzzleCountText(holder.context, item));
            holder.difficulty.setText(getDifficultyText(holder.context, item));
            // setChecked does not fire the click listener, so binding never calls
            // useAsPuzzleSourceListener; only user taps do.
            holder.useAsPuzzleSource.setChecked(item.isUseAsPuzzleSource());
        } catch (Exception e) {
            // No elements in items
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null instead of throwing for an out-of-range position such as -1, so callers must
     * check the result.
     */
    public PuzzlePackItem getItemAtPosition(int position) {
        try {
            return items.get(position);
        }
        catch (Exception e) {
            return null;
        }

    }

}
