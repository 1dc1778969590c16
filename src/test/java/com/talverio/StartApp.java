/*
 * Launches the app's first screen through launch() and hands it to show(), which advances the main
 * looper, prints the text of every shown TextView in tree order and draws the whole window into a
 * PNG named after the screen. A second screen, named main, is shown only after login() when the
 * account system property is set. Each screen is captured once, after a fixed amount of waiting.
 */
package com.talverio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way the host does: the launcher activity with the stand-ins up (README, "Start").
 * Prints the visible text of each window and saves a PNG of it under target/. With -Daccount=... and
 * -Dpassword=..., it logs in and shows the main screen too. Not run by the plain test command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JobTest {
    @Test
    public void start() throws Exception {
        show("login", launch());
        // Without the account property only login.png is written; a missing password property
        // falls back to an empty string.
        String account = System.getProperty("account");
        if (account != null) {
            show("main", login(account, System.getProperty("password", "")));
        }
    }

    /**
     * Each round advances the Robolectric clock by 150 ms and then sleeps 100 ms of real time, so
     * 20 rounds give about 3 s of screen time and 2 s for work on other threads.
     */
    private static void show(String name, Activity activity) throws Exception {
        // let the screen's network replies arrive and its timers (the splash) run
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("==== " + activity.getClass().getSimpleName() + " ====\n" + text);
        // A window that was never laid out has zero width or height, and Bitmap.createBitmap
        // rejects a zero size, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /**
     * Depth-first in child order, so text comes out top to bottom as the layout nests it.
     * isShown() is false when the view or any ancestor is not visible, so the whole hidden subtree
     * is skipped. Empty TextViews add no blank lines.
     */
    private static void collectText(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
