/*
 * Maps an offset to one of six closed-package drawable ids, cycling through the colours in order.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.icon;

import com.brarato.musca.chess.puzzle.R;

import java.util.Random;

public class ChangeablePackageIcon {
    private static int[] drawableIds = {
        R.drawable.package_closed_amber,
        R.drawable.package_closed_cyan,
        R.drawable.package_closed_green,
        R.drawable.package_closed_lightblue,
        R.drawable.package_closed_orange,
        R.drawable.package_closed_teal
    };
    private final Random random = new Random();

    public int getNextDrawableId(int offset) {
        // Offset 7 gives 7 % 6 = 1, the cyan icon; a negative offset throws.
        return drawableIds[offset % drawableIds.length];
    }
}
