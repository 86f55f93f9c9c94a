/*
 * Checks smaller player parts under Robolectric with native graphics, so views draw real pixels.
 * It covers CompiledSceneView scaling a 100-unit design onto a 200-pixel bitmap, SceneEffectView
 * drawing only when enabled and inside its visible time, DisplayRotation arithmetic, two helper
 * calls on a library class, and PlayerHealthReporter's event queue, heartbeats and lost-server
 * record.
 */
package com.qualetro.hybridplayer;

import static com.qualetro.hybridplayer.TestServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaParser;
import android.os.Looper;
import android.view.View;

import androidx.media3.ui.DefaultTimeBar;
import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerPartsTest {
    @Rule public TestServer server = new TestServer();

    private static Bitmap draw(View view, int width, int height) {
        // Exact measure specs force the requested size, which layout and draw then use.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts pixels exactly equal to the given color.
     */
    private static int count(Bitmap bitmap, int color) {
        int found = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) found++;
        return found;
    }

    @Test
    public void compiledSceneDrawsFillBorderAndTextAtTheDesignScale() throws Exception {
        JSONObject scene = new JSONObject("{\"design_width\":100,\"design_height\":100,\"nodes\":["
                + "{\"box\":{\"x\":10,\"y\":10,\"width\":40,\"height\":40},\"paint\":{\"background_color\":\"#ff0000\"}},"
                + "{\"box\":{\"x\":60,\"y\":60,\"width\":30,\"height\":30},\"paint\":{\"border_top\":"
                + "{\"width\":4,\"color\":\"rgb(0,0,255)\",\"style\":\"solid\"}}},"
                + "{\"box\":{\"x\":0,\"y\":60,\"width\":50,\"height\":40},\"paint\":{\"color\":\"#00ff00\",\"font_size\":30},"
                + "\"text\":\"MM\"}]}");
        // Scale 2: the red box at 10..50 covers 20..100, so (60,60) and (95,95) are red and
        // (105,105) is empty.
        Bitmap bitmap = draw(new CompiledSceneView(RuntimeEnvironment.getApplication(), scene), 200, 200);
        assertEquals(Color.RED, bitmap.getPixel(60, 60));
        assertEquals(Color.RED, bitmap.getPixel(95, 95));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(105, 105));
        // The top border at design y 60, 4 units thick, covers pixel rows 120..128 and columns
        // 120..180, so (150,120) is blue and (150,130) is empty.
        assertEquals(Color.BLUE, bitmap.getPixel(150, 120));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(150, 130));
        // The text box maps to x 0..100 and y 120..200; more than 100 strongly green pixels there
        // count as drawn text.
        int text = 0;
        for (int y = 120; y < 200; y++)
            for (int x = 0; x < 100; x++)
                if (Color.green(bitmap.getPixel(x, y)) > 200 && Color.red(bitmap.getPixel(x, y)) < 50) text++;
        assertTrue("text pixels: " + text, text > 100);
    }

    @Test
    public void sceneEffectDrawsParticlesOnlyWhenEnabledAndInTheVisiblePartOfItsCycle() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String snow = "{\"enabled\":true,\"type\":\"snow\",\"opacity\":100,\"intensity\":100";
        SceneEffectView shown = new SceneEffectView(activity, new JSONObject(snow + "}"));
        SceneEffectView disabled = new SceneEffectView(activity, new JSONObject(snow.replace("true", "false") + "}"));
        SceneEffectView cycled = new SceneEffectView(activity, new JSONObject(
                snow + ",\"duration_seconds\":1,\"interval_seconds\":10}"));
        activity.setContentView(cycled);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cycled.isAttachedToWindow());
        // After 1.1 s the 1-second duration has passed inside the 10-second interval, so the
        // cycled effect must draw nothing.
        Thread.sleep(1100);
        assertEquals(200 * 200, count(draw(cycled, 200, 200), Color.TRANSPARENT));
        assertEquals(200 * 200, count(draw(disabled, 200, 200), Color.TRANSPARENT));
        assertTrue(count(draw(shown, 200, 200), Color.TRANSPARENT) < 200 * 200);
    }

    @Test
    public void displayRotationWrapsAndTurnsLandscapeScreens() {
        assertEquals(270, DisplayRotation.turn(0, -90));
        assertEquals(0, DisplayRotation.turn(270, 90));
        // On a 1920 by 1080 screen a manual 90 gives 0 and 180 stays 180; on 1080 by 1920, 90
        // stays 90 and -360 gives 90.
        assertEquals(0, DisplayRotation.systemDegrees(90, 1920, 1080));
        assertEquals(90, DisplayRotation.systemDegrees(90, 1080, 1920));
        assertEquals(90, DisplayRotation.systemDegrees(-360, 1080, 1920));
        assertEquals(180, DisplayRotation.systemDegrees(180, 1920, 1080));
    }

    @Test
    public void traceHelpersReadThroughAnInputReaderAndSetExclusionRects() throws Exception {
        byte[] source = {1, 2, 3, 4, 5};
        // Copies from source at its current position and returns fewer bytes than asked near the
        // end; getLength reports 5.
        MediaParser.InputReader reader = new MediaParser.InputReader() {
            int position;
            @Override public int read(byte[] buffer, int offset, int length) {
                int count = Math.min(length, source.length - position);
                System.arraycopy(source, position, buffer, offset, count);
                position += count;
                return count;
            }
            @Override public long getPosition() { return position; }
            @Override public long getLength() { return source.length; }
        };
        byte[] buffer = new byte[6];
        assertEquals(3, Trace$$ExternalSyntheticApiModelOutline0.m(Trace$$ExternalSyntheticApiModelOutline0.m((Object) reader), buffer, 1, 3));
        // Three bytes land at offsets 1 to 3 and the other slots stay zero.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 0, 0}, buffer);
        assertEquals(5, Trace$$ExternalSyntheticApiModelOutline0.m(reader));
        DefaultTimeBar timeBar = new DefaultTimeBar(RuntimeEnvironment.getApplication());
        List<Rect> rects = Collections.singletonList(new Rect(0, 0, 10, 10));
        Trace$$ExternalSyntheticApiModelOutline0.m(timeBar, rects);
        assertEquals(rects, timeBar.getSystemGestureExclusionRects());
    }

    /**
     * Reads the queued events stored under "events", with an empty array as the default.
     */
    private static JSONArray queue(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString("events", "[]"));
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
    }

    @Test
    public void healthReportCarriesQueuedEventsRemovesAcceptedOnesAndRecordsALostServerOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("wemenu_player_health", 0);
        PlayerHealthReporter reporter = new PlayerHealthReporter(context, "1.0", 1);
        reporter.event(7, "DEMO", "first", PlayerHealthReporter.details("why", 5, -1));
        reporter.event(7, "DEMO", "second", null);
        // Display id 0: this event must never appear in a request.
        reporter.event(0, "DEMO", "dropped", null);
        reporter.event(8, "EIGHT", "other display", null);
        String firstId = queue(prefs).getJSONObject(0).getJSONObject("event").getString("id");
        try {
            String path = "/api/player_health.php";
            server.reply(path, 200, "application/json", "{\"ok\":true,\"accepted\":[\"" + firstId + "\"]}");
            // The server accepts only the first event, so "second" stays queued.
            reporter.report(7, "DEMO", "display", "showing", 0, -1);
            await(() -> server.count(path) > 0);
            String heartbeat = server.requests.get(0);
            assertTrue(heartbeat, heartbeat.contains("\"heartbeat\":true") && heartbeat.contains("\"state\":\"showing\""));
            assertTrue(heartbeat, heartbeat.contains("\"first\"") && heartbeat.contains("\"second\"")
                    && !heartbeat.contains("dropped"));
            // The server keeps refusing "second": display 7's backlog goes once, then display 8's.
            await(() -> server.count("\"display_id\":8") > 0);
            assertEquals(1, server.requests.stream().filter(request -> request.contains("\"display_id\":7")
                    && request.contains("\"heartbeat\":false")).count());
            assertEquals("second", queue(prefs).getJSONObject(0).getJSONObject("event").getString("type"));

            // A report is skipped while the previous one still runs, so each is retried until it
            // is seen.
            server.reply(path, 500, "application/json", "{}");
            // The looper advances 61 s before each attempt, and report is repeated until the
            // server has seen the expected number of failed reports.
            for (int attempt = 1; attempt <= 2; attempt++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
                int failures = attempt;
                await(() -> {
                    reporter.report(7, "DEMO", "display", "failed", 0, -1);
                    return server.count("\"state\":\"failed\"") >= failures;
                });
            }
            server.reply(path, 200, "application/json", "{\"ok\":true,\"accepted\":[]}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            await(() -> {
                reporter.report(7, "DEMO", "display", "showing", 0, -1);
                return server.count("\"state\":\"showing\"") > 1;
            });
            String last = server.requests.stream().filter(request -> request.contains("\"state\":\"showing\""))
                    .reduce((first, second) -> second).get();
            // Splitting with limit -1 counts occurrences, so exactly one connection_lost goes with
            // the report after the failures.
            assertEquals(last, 1, last.split("connection_lost", -1).length - 1);
        } finally {
            reporter.close();
        }
    }
}
