package com.qualetro.hybridplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start: runs the player in Robolectric, its Android host, on a landscape TV-sized
 * screen, against the backend that -Dhybridplayer.server names. It launches NativeDisplayActivity
 * with -Dwm_display_id and -Dwm_display_code as extras, runs the main looper in step with real
 * time for -Dseconds (60), prints the log and each intent that is started, launches activities of
 * this package that the current one starts (as Android would), and writes the current activity's
 * window to target/player-screen.png every 2 s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PlayerStart {
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private ActivityController<? extends Activity> current;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        launch(new Intent(RuntimeEnvironment.getApplication(), NativeDisplayActivity.class)
                .putExtra("wm_display_id", Integer.getInteger("wm_display_id", 0))
                .putExtra("wm_display_code", System.getProperty("wm_display_code", "")));
        long start = System.nanoTime(), shown = 0, nextShot = 0, end = Integer.getInteger("seconds", 60) * 1000L;
        while (shown < end && current != null) {
            Thread.sleep(20);
            long now = (System.nanoTime() - start) / 1_000_000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - shown));
            shown = now;
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("Intent started: " + intent.toUri(0));
                if (intent.getComponent() != null
                        && RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent().getPackageName())) {
                    launch(intent);
                }
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                if (controller.get().isFinishing()) leave(controller, true);
            }
            if (now >= nextShot && current != null) {
                screenshot(current.get().getWindow().getDecorView());
                nextShot = now + 2000;
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) leave(controller, true);
    }

    /**
     * Starts an activity of this package over the current one; CLEAR_TASK ends all that run, and
     * one that finished is ended by the run loop.
     */
    private void launch(Intent intent) throws ClassNotFoundException {
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (clearTask || controller == current) leave(controller, clearTask);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(type, intent).setup();
        running.add(current);
        System.out.println("Showing " + type.getSimpleName());
    }

    private void leave(ActivityController<? extends Activity> controller, boolean destroy) {
        if (controller == current) {
            controller.pause().stop();
            current = null;
        }
        if (destroy) {
            controller.destroy();
            running.remove(controller);
        }
    }

    private static void screenshot(View window) throws Exception {
        if (window.getWidth() <= 0 || window.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Written beside it and renamed, so that the picture is never seen half written.
        File part = new File("target/player-screen.png.part");
        try (OutputStream output = new FileOutputStream(part)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        Files.move(part.toPath(), Paths.get("target/player-screen.png"), StandardCopyOption.REPLACE_EXISTING);
    }
}
