/*
 * Starts the app the way a launcher would and records what its first real screen shows. It builds
 * SplashActivity, lets its delayed start fire, then builds whatever activity it started, reusing
 * that same intent. Background loading gets time to settle before the decor view is drawn to a
 * PNG. The screen's visible text and WebView URLs are printed, and so is any further activity the
 * top screen opened.
 */
package net.obdefen.myojiFamilyTree2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of a start (README): launches SplashActivity as a launcher would, follows it to
 * the top screen, saves target/top-screen.png and prints what the screen shows. The app's server
 * (the stand-in) must already be listening on 127.0.0.1:8089.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One second of looper time lets the splash screen's delayed start run; if none was
        // started, next is null and the test fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // asSubclass throws ClassCastException if the started component is not an Activity.
        Class<? extends Activity> topClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity top = Robolectric.buildActivity(topClass, next).setup().get();
        // Fifty rounds advance the looper 5 seconds in total, and the 20 ms real sleeps give
        // background threads time to post their results.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The qualifiers give 360 x 640 dp at xhdpi (2 px per dp), so the screenshot is 720 x 1280
        // px.
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/top-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + next.getComponent().getShortClassName() + ", title: " + top.getActionBar().getTitle());
        print(root);
        Intent started = shadowOf(top).getNextStartedActivity();
        if (started != null) {
            System.out.println("It then opened " + started.getComponent().getShortClassName());
        }
        System.out.println("Screenshot: target/top-screen.png");
    }

    /**
     * Walks the tree depth-first, skipping any view that is not VISIBLE together with all its
     * children; it prints TextViews, including their subclasses, only when they have text, and
     * prints WebViews with their current URL.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  WebView: " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
