/*
 * Drawer toggle that can defer one action until the drawer has fully closed. setRunnable stores
 * it, storing another before the close replaces it, and onDrawerClosed runs it after the standard
 * close handling.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.app.Activity;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class RunnableActionBarDrawerToggle extends ActionBarDrawerToggle {

    private Runnable pendingRunnable;

    public RunnableActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        try {
            if (pendingRunnable != null) {
                pendingRunnable.run();
                // Clearing after the run makes each stored action fire once; a later close with
                // nothing set does nothing.
                pendingRunnable = null;
            }
        } catch (Exception ignored) {

        }
    }

    public void setRunnable(Runnable runnable) {
        this.pendingRunnable = runnable;
    }
}
