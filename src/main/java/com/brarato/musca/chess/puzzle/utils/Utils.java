/*
 * Gathers static helpers: byte joining, thread and EventBus wrappers, unit and paint helpers for
 * drawing, dialog and snackbar builders, toolbar setup and one preference read. Nothing is kept
 * between calls. Each paint, bitmap or dialog is a new object that the caller owns, and the dialog
 * builders return unshown dialogs for the caller to show. Several helpers swallow every exception,
 * so their callers never see failures from them.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.extended.model.PgnGameHeader;
import com.brarato.musca.chess.puzzle.firebase.AppCenterUtils;
import com.brarato.musca.chess.puzzle.firebase.EventIdUtils;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.views.settings.SettingsActivity;

import org.greenrobot.eventbus.EventBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Static helpers shared by the screens and services.
 */
public class Utils {

    /**
     * The position a game starts from when its headers carry no FEN.
     */
    private static final String STANDARD_STARTING_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * Store page of the paid edition, the same one ConsentUtils.openProVersionStore opens.
     */
    private static final String PRO_APP_STORE_URI = "market://details?id=com.example.chesspuzzle.pro";

    public static byte[] concat(byte[] first, byte[] second) {
        // Sized to hold both arrays: the bytes of first go to the front and those of second
        // follow, so [1, 2] and [3] give [1, 2, 3]. Neither input is changed.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Sleeps without throwing. An interrupt only ends the sleep early; the interrupt flag is not
     * set again, so callers that sleep in a loop do not spin.
     */
    public static void sleepAWhile(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * One worker per available processor.
     */
    public static int getExecutorThreads() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static void shutdownExecutor(ExecutorService executor) {
        // Accepts no new tasks but lets queued ones finish, and returns without waiting for them.
        executor.shutdown();
    }

    public static void shutdownExecutorNow(ExecutorService executor) {
        // Interrupts running tasks and drops the queued ones, again without waiting.
        executor.shutdownNow();
    }

    /**
     * Posts on the default EventBus. A failure while posting, including one thrown by a
     * subscriber called on this thread, is swallowed.
     */
    public static void postQuietly(Object event) {
        try {
            EventBus.getDefault().post(event);
        } catch (Exception ignored) {
        }
    }

    /**
     * Safe to call from each of onCreate, onStart and onResume.
     */
    public static void registerEventBusIfNotRegistered(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        // The check is needed because EventBus.register throws when the subscriber is already
        // registered.
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }

    public static void unregisterBus(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        // The guard makes a second unregister, or one made before any register, do nothing.
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }

    /**
     * Rounds half up and always prints the given number of decimals with a '.' separator, so
     * 1500 with 1 decimal gives "1500.0".
     */
    public static String decimalFloatToString(float value, int decimals) {
        // Float.toString gives the shortest decimal that reads back as the float, so rounding
        // works on that text and not on the float's binary expansion. For example, 2.45f with 1
        // decimal gives "2.5".
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Labels a week by its first day, in the default locale's week, as "dd MMM" in English. For
     * example any time in the week starting Monday 3 June gives "03 Jun" where weeks start on
     * Monday.
     */
    public static String getWeekAsString(Long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        // Moves to the first day of the same week. The time of day is kept, but the day-and-month
        // format hides it.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * @param month the zero-based Calendar.MONTH, so 0 gives "Jan" and 11 gives "Dec"
     */
    public static String getMonthAsString(Integer month) {
        // The fixed English locale keeps the labels the same on every device.
        return new DateFormatSymbols(Locale.ENGLISH).getShortMonths()[month];
    }

    public static double degreesToRadians(float degrees) {
        return Math.toRadians(degrees);
    }

    /**
     * True for an http or https URL, in any case.
     */
    public static boolean isWebResource(String location) {
        return StringUtilities.startsWithIgnoreCase(location, "http://")
                || StringUtilities.startsWithIgnoreCase(location, "https://");
    }

    /**
     * The game's FEN header, or the standard starting position when the header is missing or
     * empty.
     */
    public static String getStartingFenOfGame(PgnGameHeader header) {
        String fen = header.getFenHeader();
        return StringUtilities.isNotEmpty(fen) ? fen : STANDARD_STARTING_FEN;
    }

    public static float getPixelsFromDP(Resources resources, float dp) {
        // applyDimension multiplies by the display density, so 48 dp at density 2.0 is 96 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static int getPixelsFromDPInt(Resources resources, int dp) {
        // The cast truncates: 3 dp at density 1.5 is 4.5 and is returned as 4.
        return (int) getPixelsFromDP(resources, dp);
    }

    public static float convertSpToPixels(Resources resources, float sp) {
        // Uses the scaled density, so the result also follows the user's font size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    /**
     * A new anti-aliased paint with default colour, used to measure and draw text.
     */
    public static Paint getTypicalPaintNoColor() {
        return new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * A new anti-aliased fill paint of the given colour.
     */
    public static Paint getTypicalPaint(int color) {
        Paint paint = getTypicalPaintNoColor();
        paint.setStyle(Paint.Style.FILL);
        // Colour set last, on a paint no other caller shares.
        paint.setColor(color);
        return paint;
    }

    /**
     * A new paint for drawing scaled bitmaps smoothly. Callers change its alpha, so each call
     * returns its own instance.
     */
    public static Paint getQualityDrawImagePaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    /**
     * Sets the paint's text size to the largest size at which the text's bounds fit within
     * maxWidth * widthRatio by maxHeight * heightRatio, and leaves those bounds in textBounds.
     */
    public static void determineMaxTextSize(Paint paint, String text, float maxWidth, float maxHeight,
                                            Rect textBounds, float widthRatio, float heightRatio) {
        // The allowed box is a fraction of the given space. For example, 200 x 100 with ratios 0.8
        // and 0.5 leaves 160 x 50.
        final float allowedWidth = maxWidth * widthRatio;
        final float allowedHeight = maxHeight * heightRatio;

        // Binary search on the size. Glyphs such as lowercase letters can be much shorter than the
        // text size, so the upper end starts well above the allowed height.
        float low = 1f;
        // In that example high starts at 200. The max with 1 keeps the range above low even when
        // the allowed height is zero or less.
        float high = Math.max(allowedHeight, 1f) * 4f;
        // Each round halves the range, so 24 rounds shrink it to under a millionth of its start.
        for (int i = 0; i < 24; i++) {
            float middle = (low + high) / 2f;
            paint.setTextSize(middle);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // low only ever moves to a size that fits, and high to one that does not; if nothing
            // fits, low stays at 1.
            if (textBounds.width() <= allowedWidth && textBounds.height() <= allowedHeight) {
                low = middle;
            } else {
                high = middle;
            }
        }

        // Measuring again at low is needed because the last probe may have been a size that did
        // not fit, leaving its bounds in textBounds.
        paint.setTextSize(low);
        paint.getTextBounds(text, 0, text.length(), textBounds);
    }

    /**
     * Decodes the configuration's best resource for the size and scales it to size x size.
     */
    public static Bitmap loadBestFitImage(Resources resources, SquareResourceScreenConfig config, int size) {
        // decodeResource can scale the image by screen density, so the decoded size is checked
        // rather than assumed.
        Bitmap decoded = BitmapFactory.decodeResource(resources, config.getBestMatchResourceId(size));
        // An exact match is returned as it is, with no copy.
        if (decoded.getWidth() == size && decoded.getHeight() == size) {
            return decoded;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, size, size, true);
        // Recycling here relies on the size check above: createScaledBitmap made a new bitmap, so
        // the one recycled is never the one returned.
        decoded.recycle();
        return scaled;
    }

    /**
     * An unshown dialog without a title whose content is the given layout.
     */
    public static Dialog constructDialog(Context context, int layoutId, int themeId) {
        Dialog dialog = new Dialog(context, themeId);
        // requestWindowFeature must come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        return dialog;
    }

    /**
     * An unshown, non-cancelable spinning progress dialog with the message.
     */
    public static Dialog constructGenericProgressDialog(Context context, int themeId, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context, themeId);
        // Indeterminate shows a spinner with no percentage. Because it cannot be cancelled, Back
        // does not close it and the caller must dismiss it.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    /**
     * Dismisses the dialog if there is one. Any failure, such as a dialog whose window is gone, is
     * swallowed, so it can be called from any thread and more than once.
     */
    public static void closeDialogSafely(DialogInterface dialog) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An unshown message dialog with one OK button.
     */
    public static AlertDialog createSimpleDialogWithText(Context context, String message,
                                                         DialogInterface.OnClickListener okListener) {
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogAnimationWithoutExit))
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok_text), okListener)
                .create();
    }

    /**
     * An unshown dialog that only its two buttons close: OK confirms the move, Cancel takes it
     * back.
     */
    public static AlertDialog createSimpleDialogWithTextConfirmMove(Context context, String message,
                                                                    DialogInterface.OnClickListener confirmListener,
                                                                    DialogInterface.OnClickListener undoListener) {
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogAnimationWithoutExit))
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok_text), confirmListener)
                .setNegativeButton(context.getString(R.string.cancel_text), undoListener)
                .create();
    }

    /**
     * An unshown short snackbar on the anchor's window with the given text colour.
     */
    public static Snackbar createSnackBar(int textColor, String text, View anchor) {
        Snackbar snackbar = Snackbar.make(anchor, text, Snackbar.LENGTH_SHORT);
        snackbar.setTextColor(textColor);
        return snackbar;
    }

    /**
     * Shows a snackbar on the activity's view with the given id. The duration is a Snackbar
     * duration; 0 is Snackbar.LENGTH_LONG.
     */
    public static void showSnackBar(Activity activity, int duration, String message, int parentViewId) {
        // The id must name a view in the activity's current layout, because Snackbar.make needs a
        // view to find its parent.
        Snackbar.make(activity.findViewById(parentViewId), message, duration).show();
    }

    public static void hideKeyboard(Context context, View... views) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (View view : views) {
            // Each view's own window token is used; a view not attached to a window has no token
            // and hides nothing.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Makes the layout's toolbar (id toolbar) the action bar, with the title and an up arrow that
     * finishes the activity. Call after setContentView.
     */
    public static void initAndroidToolbarWithText(final AppCompatActivity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The listener finishes the activity directly instead of going through
        // onOptionsItemSelected.
        setToolbarProperties(activity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        }, title, toolbar);
    }

    /**
     * Makes the toolbar the action bar with the title and the up arrow shown. The up listener, when
     * given, replaces the action bar's own handling, which sends android.R.id.home to the options
     * menu.
     */
    public static void setToolbarProperties(AppCompatActivity activity, View.OnClickListener upListener,
                                            String title, Toolbar toolbar) {
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // The toolbar must not be null, because the action bar read back here comes from it.
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (upListener != null) {
            toolbar.setNavigationOnClickListener(upListener);
        }
    }

    /**
     * Hides the up arrow that setToolbarProperties showed.
     */
    public static void disableGoUpForAbout(AppCompatActivity activity, Toolbar toolbar) {
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Clearing the icon as well removes the arrow that the toolbar draws itself.
        toolbar.setNavigationIcon(null);
    }

    /**
     * Logs the visit and opens the paid edition's page in the store app. A device without a store
     * app shows nothing.
     */
    public static void visitProAppOnGooglePlay(FirebaseAnalytics firebaseAnalytics, Context context) {
        // Both analytics services log the same event id before the store is opened, so the visit
        // is counted even when no app handles the intent.
        FirebaseUtils.logEvent(firebaseAnalytics, EventIdUtils.PRO_VERSION_EVENT_ID);
        AppCenterUtils.logTypicalEvent(EventIdUtils.PRO_VERSION_EVENT_ID);
        try {
            // A missing handler makes startActivity throw ActivityNotFoundException, which lands
            // in this catch.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRO_APP_STORE_URI)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Whether legal-move dots are shown; on unless turned off in the settings.
     */
    public static boolean getLegalMovesPreferenceValue(Context context) {
        // The default of true applies until the user changes the setting, and again whenever the
        // key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SettingsActivity.PREF_LEGAL_MOVES, true);
    }
}
