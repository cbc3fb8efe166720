/*
 * Cancels the toast last given to setToast when run, ignoring any exception, and then drops the
 * reference so later runs do nothing.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.widget.Toast;

public class ToastKillerRunnable implements Runnable {
    private Toast toast;

    @Override
    public void run() {
        try{
            if (toast != null)
                toast.cancel();
        } catch (Exception ex){
        } finally {
            toast = null;
        }
    }

    public void setToast(Toast toast ){
        this.toast = toast;
    }
}
