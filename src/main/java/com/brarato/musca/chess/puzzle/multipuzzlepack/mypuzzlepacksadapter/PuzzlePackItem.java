/*
 * Plain mutable holder for one row in the puzzle pack list, filled in field by field by
 * MyPuzzlePacksPresenter.getAllPuzzlePacks. Nothing is validated, and unset fields keep Java
 * defaults: false, 0 or null.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter;

public class PuzzlePackItem {

    private boolean defaultPuzzlePack;
    private boolean premium;
    /**
     * Last path segment of the pack's resource file; the presenter uses it to sort, to compare
     * packs and to find the current puzzle's pack.
     */
    private String friendlyName;
    private String difficulty;
    private int puzzleCount;
    /**
     * Full resource path that removal deletes as a whole.
     */
    private String puzzleRootFolder;
    private String price;
    /**
     * Mirrors the active flag in the pack's metadata when the list is built.
     */
    private boolean useAsPuzzleSource;

    public String getDifficulty() {
        return difficulty;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getPrice() {
        return price;
    }

    public int getPuzzleCount() {
        return puzzleCount;
    }

    public String getPuzzleRootFolder() {
        return puzzleRootFolder;
    }

    public boolean isDefaultPuzzlePack() {
        return defaultPuzzlePack;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isUseAsPuzzleSource() {
        return useAsPuzzleSource;
    }

    public void setDefaultPuzzlePack(boolean defaultPuzzlePack) {
        this.defaultPuzzlePack = defaultPuzzlePack;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPuzzleCount(int puzzleCount) {
        this.puzzleCount = puzzleCount;
    }

    public void setPuzzleRootFolder(String puzzleRootFolder) {
        this.puzzleRootFolder = puzzleRootFolder;
    }

    public void setUseAsPuzzleSource(boolean useAsPuzzleSource) {
        this.useAsPuzzleSource = useAsPuzzleSource;
    }
}
