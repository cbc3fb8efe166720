/*
 * Shares the current puzzle as a JPEG through the system share chooser. The board bitmap from the
 * puzzle view is written to the share-image file given by ExternalStorageService, then exposed as
 * a FileProvider content URI with a temporary read grant. If saving fails, the chooser still
 * opens, but the intent then carries no text, subject, title or stream.
 */
package com.brarato.musca.chess.puzzle.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.views.AbstractPuzzleActivityView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareService {

    public static final String EXTRA_TEXT = "Fun Chess Puzzles Free";
    public static final String PUZZLE_FROM_FUN_CHESS_PUZZLE_APP = "Chess Puzzle";
    public static final String FILE_PROVIDER_SUFFIX = ".provider";
    public void shareChessPuzzle(Context context, AbstractPuzzleActivityView puzzleView) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);

        // Only a saved image gets the stream, text and read grant attached.
        if (saveShareImage(context, puzzleView)) {
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_TEXT, EXTRA_TEXT);
            share.putExtra(Intent.EXTRA_SUBJECT, PUZZLE_FROM_FUN_CHESS_PUZZLE_APP);
            share.putExtra(Intent.EXTRA_TITLE, PUZZLE_FROM_FUN_CHESS_PUZZLE_APP);

            String provider = getFileProviderAuthority();
            // getUriForFile throws IllegalArgumentException when the file's folder isn't covered
            // by the provider's configured paths.
            Uri imageFile = FileProvider.getUriForFile(context, provider, ChessPuzzleApplication.getExternalStorageService().getShareImageFile(context));
            share.putExtra(Intent.EXTRA_STREAM, imageFile);
        }

        share.setType("image/*");

        context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.buttonShare) + "…"));
    }

    /**
     * Returns false only when the file can't be opened. The bitmap is recycled either way, so it
     * can't be drawn again afterwards.
     */
    private boolean saveShareImage(Context context, AbstractPuzzleActivityView puzzle) {
        File file = ChessPuzzleApplication.getExternalStorageService().getShareImageFile(context);

        FileOutputStream fileOutputStream = null;
        Bitmap jpg = puzzle.drawBoardForShare();
        try {
            fileOutputStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting.
            jpg.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (IOException e) {
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {

                }
            }

            if(jpg!=null){
                try {
                    jpg.recycle();
                    System.gc();
                } catch(Exception e) {

                }
            }
        }

        return true;
    }

        /**
         * Must match the authority declared for the FileProvider, or getUriForFile fails.
         */
        private String getFileProviderAuthority() {
            return "com.brarato.musca.chess.puzzle.provider";
        }

}
