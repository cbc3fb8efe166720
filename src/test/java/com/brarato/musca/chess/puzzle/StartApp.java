/*
 * Launches the puzzle screen under Robolectric with native graphics on a 360 by 640 dp
 * configuration. Before launching, it copies the engine file from stubs/engine into the app's
 * files directory, under the name the app runs. With the choreographer paused, the main looper is
 * moved forward in fixed steps, and the decor view is drawn into one reused bitmap at each step,
 * so drawing driven by frames advances only as the looper clock does. When the loop ends, the
 * visible texts of the view tree are printed and the last drawn frame is saved as a PNG.
 */
package com.brarato.musca.chess.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarato.musca.chess.puzzle.analyze.EngineManagementUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README), not a test: Robolectric, the app's host here, starts the
 * application and the manifest's launcher activity, lets the main looper settle, prints the
 * texts the screen shows and writes a picture of it to target/start-screen.png. The stand-in
 * engine of stubs/engine goes where the app installs its own engine first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String engine = EngineManagementUtils.getEngineAsShortExecutableCommand();
        File installed = new File(RuntimeEnvironment.getApplication().getFilesDir(), engine);
        // REPLACE_EXISTING overwrites a file left by an earlier run in the same files directory;
        // without it, Files.copy would throw FileAlreadyExistsException.
        Files.copy(new File("stubs/engine", engine).toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        installed.setExecutable(true);

        // The board redraws on every display frame: frames come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        // The engine is copied before the activity is built, so the file is already in place when
        // the screen comes up.
        PuzzleActivity activity = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        // This idle runs the work posted during setup, so the decor view is laid out before the
        // bitmap is sized from it; createBitmap rejects a width or height of zero.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The host draws the frames, so the board's animations run as on a display.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            root.draw(new Canvas(bitmap));
            Thread.sleep(20);
        }
        // Texts are printed after the draw loop, so they show the screen's final state, which
        // matches the saved picture.
        printTexts(root);
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target directory does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped together with all its
     * children, and empty TextViews are left out; subclasses such as Button print under their own
     * class name.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
