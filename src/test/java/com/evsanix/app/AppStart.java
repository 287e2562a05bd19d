/*
 * Launches the app's launcher activity under Robolectric and follows each activity it starts
 * within the package. It then renders the last one's window to a PNG and prints its visible texts.
 * Native graphics and a 960 by 540 dp landscape screen set how that window is drawn.
 */
package com.evsanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would, under Robolectric: launches the manifest's launcher activity,
 * follows each activity it starts, then saves the screen to target/app-start.png and prints its texts.
 * Run with the stubs up: {@code bash stubs/start.sh && mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = null;
        // The run lasts start.seconds (default 8) seconds; the loop also keeps going while an
        // intent is still waiting to be opened.
        long until = System.currentTimeMillis() + Long.getLong("start.seconds", 8) * 1000;
        while (intent != null || System.currentTimeMillis() < until) {
            if (intent != null) {
                ComponentName component = intent.getComponent();
                System.out.println("start: " + component.getClassName());
                current = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup().get();
            }
            // Advances the main looper by 100 ms of simulated time, while the real sleep gives
            // worker threads time to progress before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            intent = shadowOf(current).getNextStartedActivity();
            // Intents with no component, or with another package's component, are dropped, so a
            // browser view intent, say, is not followed and the current activity stays.
            if (intent != null && (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName()))) intent = null;
        }
        // The decor view's laid-out size sets the bitmap size; the PNG quality of 100 is ignored
        // because PNG is lossless.
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + current.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
        print(root);
    }

    /**
     * Walks the tree depth-first, skipping invisible and gone views with all their children, and
     * prints each non-empty TextView's text indented by two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
