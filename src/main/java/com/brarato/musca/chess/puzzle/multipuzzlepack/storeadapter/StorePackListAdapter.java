/*
 * Shows store packs in a RecyclerView, one row per StorePackItem, each with a buy button.
 * onCreateViewHolder inflates the row and passes the BuyListener to the holder, which wires the
 * button to report its current adapter position. onBindViewHolder copies name, puzzle count,
 * difficulty, description and price from the item into the row's views. The list is the caller's
 * own instance, so later changes reach getItemCount and binding, though RecyclerView must still be
 * notified before rows redraw.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.storeadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.brarato.musca.chess.puzzle.R;

import java.util.ArrayList;

public class StorePackListAdapter extends RecyclerView.Adapter<StorePackListAdapter.StorePackRecyclerViewHolder> {
    private BuyListener buyListener;
    private ArrayList<StorePackItem> items;

    public interface BuyListener {
        void onBuyClicked(int position);
    }

    public static class StorePackRecyclerViewHolder extends RecyclerView.ViewHolder  {
        public AppCompatTextView storePackName;
        public AppCompatTextView storePackNumberOfPuzzles;
        public AppCompatTextView storePackDifficulty;
        public AppCompatTextView storePackDescription;
        public AppCompatButton storePackBuy;
        /**
         * Kept so onBindViewHolder can resolve string resources for this row.
         */
        private Context context;

        public StorePackRecyclerViewHolder(View view, BuyListener listener, Context context) {
            super(view);
            this.storePackName = view.findViewById(R.id.store_pack_name);
            this.storePackNumberOfPuzzles = view.findViewById(R.id.store_pack_nr_puzzles);
            this.storePackDifficulty = view.findViewById(R.id.store_pack_difficulty);
            this.storePackDescription = view.findViewById(R.id.store_pack_description);
            this.storePackBuy = view.findViewById(R.id.store_buy_button);
            storePackBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it reflects the row's current place;
                    // callers map it to an item with getItemAtPosition.
                    listener.onBuyClicked(getAdapterPosition());
                }
            });
            this.context = context;
        }
    }

    public StorePackListAdapter(ArrayList<StorePackItem> data, BuyListener buyListener) {
        this.items = data;
        this.buyListener = buyListener;
    }

    /**
     * Only exactly 1 uses the singular resource; 0 and every other count use multiple_puzzles with
     * the number as text.
     */
    private String getPuzzleCountText(Context context, int puzzleCount) {
        if (puzzleCount == 1)
            return context.getString(R.string.one_puzzle);
        else
            return context.getString(R.string.multiple_puzzles, String.valueOf(puzzleCount));
    }

    private String getDifficultyText(Context context, String difficulty) {
        // The difficulty string is inserted as-is into the puzzle_pack_difficulty format.
        return context.getString(R.string.puzzle_pack_difficulty, difficulty);
    }

    private String getNameText(StorePackItem item) {
        return item.getName();
    }

    private String getDescriptionText(StorePackItem item) {
        return item.getDescription();
    }

    @Override
    public StorePackRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context)
                .inflate(R.layout.store_puzzle_packs_vertical_list_row, parent, false);

        return new StorePackRecyclerViewHolder(v, buyListener, context);
    }

    @Override
    public void onBindViewHolder(StorePackRecyclerViewHolder holder, int position) {
        // Exceptions during binding, such as an out-of-range position, are caught. Views not yet
        // set keep whatever the recycled holder showed before.
        try {
            StorePackItem item = items.get(position);
            holder.storePackName.setText(item.getName());
            holder.storePackNumberOfPuzzles.setText(getNameText(item));
            holder.storePackNumberOfPuzzles.setText(getPuzzleCountText(holder.context, item.getPuzzleCount()));
            holder.storePackDifficulty.setText(getDifficultyText(holder.context, item.getDifficulty()));
            holder.storePackDescription.setText(getDescriptionText(item));
            // The buy button shows the formatted price instead of a fixed label.
            holder.storePackBuy.setText(item.getPrice());
        } catch (Exception e) {
            // No elements in items
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null for an out-of-range position, including -1, so callers must check the result.
     */
    public StorePackItem getItemAtPosition(int position) {
        try {
            return items.get(position);
        }
        catch (Exception e) {
            return null;
        }

    }

}
