/*
 * Supplies the two tabs of the puzzle pack screen: position 0 is a MyPuzzlePacksFragment given the
 * current pack name, and position 1 is a StorePuzzlePacksFragment. Titles come from TAB_TITLES,
 * whose length also sets the page count.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.fragments;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brarato.musca.chess.puzzle.R;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The order must match the positions in getItem, because getPageTitle indexes this array
     * directly by position.
     */
    private static final int[] TAB_TITLES = new int[]{R.string.tab_my_puzzle_packs, R.string.tab_store_puzzle_packs};
    private final Context context;
    private final String currentPuzzlePack;

    public SectionsPagerAdapter(Context context, FragmentManager fm, String currentPuzzlePack) {
        super(fm);
        this.context = context;
        this.currentPuzzlePack = currentPuzzlePack;
    }

    @Override
    public int getCount() {
        // Show 2 total pages.
        return TAB_TITLES.length;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        final int MY_PUZZLE_PACK_FRAGMENT = 0;
        final int STORE_PUZZLE_PACK_FRAGMENT = 1;

        // Any position other than 0 or 1 falls back to the my-packs page.
        switch (position) {
            case MY_PUZZLE_PACK_FRAGMENT:
                return MyPuzzlePacksFragment.newInstance(currentPuzzlePack);
            case STORE_PUZZLE_PACK_FRAGMENT:
                return StorePuzzlePacksFragment.newInstance();
            default:
                return MyPuzzlePacksFragment.newInstance(currentPuzzlePack);
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // There is no fallback here as there is in getItem: a position outside 0 to 1 throws
        // ArrayIndexOutOfBoundsException.
        return context.getResources().getString(TAB_TITLES[position]);
    }
}
