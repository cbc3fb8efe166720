/*
 * Fixed set of board colour schemes. Each pairs the light and dark square colours with a
 * background and a text colour for labels and a colour for marking legal moves. Values are packed
 * ARGB ints from android.graphics.Color, exposed only through getters.
 */
package com.brarato.musca.chess.puzzle.viewmodel;

import android.graphics.Color;

public enum BoardBackgroundCombo {


    /**
     * Argument order: light squares, dark squares, label background, label text, legal-move
     * marker. The marker is the only translucent colour, at alpha 220 of 255 (about 86% opaque).
     * Every combo uses white label text, and STANDARD and MAGENTA share the same marker.
     */
    COMBO_STANDARD          (Color.rgb(248, 221, 184), Color.rgb(205, 114, 59),   Color.rgb(107, 24, 24),   Color.WHITE,  Color.argb(220,   0, 153,  76)),
    COMBO_AQUA              (Color.rgb(238, 238, 238), Color.rgb(121, 134, 203),  Color.rgb( 63, 81, 181),  Color.WHITE,   Color.argb(220, 26, 35, 126)),
    COMBO_BLUE              (Color.WHITE,              Color.rgb(158, 207, 236),  Color.rgb( 13, 71, 161),  Color.WHITE,   Color.argb(220, 13, 71, 161)),
    COMBO_MODERN            (Color.rgb(232, 231, 235), Color.rgb(  0, 130,  65),  Color.rgb( 89, 54, 39),  Color.WHITE, Color.argb(220, 255, 109, 87)),
    COMBO_TURQUOISE         (Color.rgb(230, 247, 230), Color.rgb( 90, 170,  173), Color.rgb( 93, 64, 55),  Color.WHITE, Color.argb(220, 244, 92, 10)),
    COMBO_GREEN             (Color.rgb(230, 243, 222), Color.rgb(115, 150,  82),  Color.rgb( 89, 54, 39), Color.WHITE, Color.argb(220, 185, 27, 79)),
    COMBO_GRAY              (Color.rgb(222, 228, 222), Color.rgb(133, 130, 133),  Color.rgb( 55, 71, 79), Color.WHITE, Color.argb(220, 0, 137, 123)),
    COMBO_MAGENTA           (Color.rgb(224, 213, 234), Color.rgb(149, 122, 176),  Color.rgb( 53, 43, 79), Color.WHITE, Color.argb(220, 0, 153, 76));

    private final int whiteSquareColor;
    private final int blackSquareColor;
    private final int labelBgColor;
    private final int labelFgColor;
    private final int colorLegalMoves;

    /**
     * All five colours are final, so each combo is immutable once the enum is initialised.
     */
    private BoardBackgroundCombo(int whiteSquareColor, int blackSquareColor, int labelBgColor, int labelFgColor, int colorLegalMoves){
        this.whiteSquareColor = whiteSquareColor;
        this.blackSquareColor = blackSquareColor;
        this.labelBgColor = labelBgColor;
        this.labelFgColor = labelFgColor;
        this.colorLegalMoves = colorLegalMoves;
    }

    public int getBlackSquareColor() {
        return blackSquareColor;
    }

    public int getColorLegalMoves() {
        return colorLegalMoves;
    }

    public int getLabelBgColor() {
        return labelBgColor;
    }

    public int getLabelFgColor() {
        return labelFgColor;
    }

    public int getWhiteSquareColor() {
        return whiteSquareColor;
    }
}
