/*
 * Drives NativeDisplayActivity under Robolectric against a local test server that serves display
 * data, remote commands and downloads. Each test starts the renderer paired through launch extras
 * and waits with await for worker results to reach the main thread. It then checks the views,
 * stored preferences, health events and started intents that each command produces.
 */
package com.qualetro.hybridplayer;

import static com.qualetro.hybridplayer.TestServer.await;
import static com.qualetro.hybridplayer.TestServer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeDisplayActivityTest {
    private static final String JSON = "application/json";
    private static final String DATA = "{\"ok\":true,\"scene\":{\"nodes\":[]},\"effect\":{\"enabled\":false}}";
    @Rule public TestServer server = new TestServer();

    private NativeDisplayActivity start(int id, String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeDisplayActivity.class)
                .putExtra("wm_display_id", id).putExtra("wm_display_code", code);
        // setup runs create, start and resume, so loading, heartbeat and command polling begin.
        return Robolectric.buildActivity(NativeDisplayActivity.class, intent).setup().get();
    }

    private static String message(NativeDisplayActivity activity) {
        // The first TextView in the tree is the renderer's message overlay.
        return find(activity.getWindow().getDecorView(), TextView.class).getText().toString();
    }

    @Test
    public void showsFetchedDataThenTheStoredCopyElseTheFailureText() throws Exception {
        NativeDisplayActivity fetched = shown();
        assertNotNull(find(fetched.getWindow().getDecorView(), SceneEffectView.class));
        // Exactly one request used the encoded pairing in its query.
        assertEquals(1, server.count("/display_data.php?display_id=7&code=DEMO"));
        assertTrue(new File(fetched.getCacheDir(), "display_7.json").isFile());

        // Later fetches fail: display 7 falls back to its stored display_7.json, while display 8
        // has no copy and shows the failure detail.
        server.reply("/display_data.php", 500, JSON, "{}");
        NativeDisplayActivity stored = start(7, "DEMO");
        await(() -> find(stored.getWindow().getDecorView(), CompiledSceneView.class) != null);

        NativeDisplayActivity none = start(8, "OTHER");
        await(() -> message(none).equals(none.getString(R.string.hybrid_display_data_failure_detail)));
    }

    /**
     * Builds a command reply; issued_at, expires_at and server_time are whole seconds.
     */
    private static String command(String id, String name, long issuedAt, long expiresAt, long now) {
        return "{\"ok\":true,\"has_command\":true,\"command_id\":\"" + id + "\",\"command\":\"" + name
                + "\",\"payload\":{},\"issued_at\":" + issuedAt + ",\"expires_at\":" + expiresAt
                + ",\"server_time\":" + now + "}";
    }

    @Test
    public void remoteControlRecordsAcceptedAndUnsupportedAndDropsDuplicateExpiredAndInvalid() throws Exception {
        String path = "/display_remote_command.php";
        server.reply("/display_data.php", 200, JSON, DATA);
        NativeDisplayActivity activity = start(7, "DEMO");
        server.reply(path, 200, JSON, command("c-1", "show_display", 1000, 1060, 1000));
        await(() -> server.count("last_command_id=c-1&last_command_status=accepted") > 0);
        assertTrue(server.requests.stream().anyMatch(request -> request.startsWith(path + "?display_id=7&code=DEMO")));
        server.reply(path, 200, JSON, command("c-2", "dance", 1000, 1060, 1000));
        await(() -> server.count("last_command_id=c-2&last_command_status=unsupported") > 0);
        // Each reply must be dropped: c-2 repeats the last id, c-3 expires 121 s after issue, c-4
        // arrives at 1061 after its 1060 expiry, c-5 is issued 31 s ahead of server time, and "c
        // 6" holds a space.
        for (String reply : new String[] {command("c-2", "show_rotation", 1000, 1060, 1000),
                command("c-3", "show_rotation", 1000, 1121, 1000), command("c-4", "show_rotation", 1000, 1060, 1061),
                command("c-5", "show_rotation", 1031, 1060, 1000), command("c 6", "show_rotation", 1000, 1060, 1000)}) {
            server.reply(path, 200, JSON, reply);
            long polls = server.count(path);
            // Two further polls ensure the reply was seen and answered before the check.
            await(() -> server.count(path) >= polls + 2);
            // The latest poll still reports c-2 as unsupported, so none of the replies above was
            // accepted.
            assertTrue(server.requests.get(server.requests.size() - 1)
                    .contains("last_command_id=c-2&last_command_status=unsupported"));
        }
        // The last handled id is stored per display, under hybrid_remote_last_7 for display 7.
        assertEquals("c-2", activity.getSharedPreferences("wemenu_native_tvbox", 0).getString("hybrid_remote_last_7", ""));
    }

    private NativeDisplayActivity shown() throws Exception {
        server.reply("/display_data.php", 200, JSON, DATA);
        NativeDisplayActivity activity = start(7, "DEMO");
        await(() -> find(activity.getWindow().getDecorView(), CompiledSceneView.class) != null);
        return activity;
    }

    @Test
    public void reloadFetchesAgainAndClearCacheReloadEmptiesTheCacheFirst() throws Exception {
        NativeDisplayActivity activity = shown();
        File old = new File(activity.getCacheDir(), "old.bin");
        assertTrue(old.createNewFile());
        activity.accept("reload", new JSONObject());
        await(() -> server.count("/display_data.php") == 2);
        // A plain reload leaves other cache files alone.
        assertTrue(old.exists());
        activity.accept("clear_cache_reload", new JSONObject());
        // clear_cache_reload deletes old.bin and then writes display_7.json again on the third
        // fetch.
        await(() -> server.count("/display_data.php") == 3 && !old.exists()
                && new File(activity.getCacheDir(), "display_7.json").isFile());
    }

    @Test
    public void rotateAndOrientationCommandsTurnTheStoredRotationAndTheFrame() throws Exception {
        NativeDisplayActivity activity = shown();
        // The frame is found as the message overlay's parent.
        View frame = (View) find(activity.getWindow().getDecorView(), TextView.class).getParent();
        activity.accept("rotate_right", new JSONObject());
        assertEquals(90, activity.getSharedPreferences("wemenu_native_tvbox", 0).getInt("manual_rotation", 0));
        assertEquals(90f, frame.getRotation(), 0f);
        // At 90 degrees the frame's width takes the screen height.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, frame.getLayoutParams().width);
        activity.accept("rotate_left", new JSONObject());
        // Two left turns from 90 go through 0 and wrap to 270.
        activity.accept("rotate_left", new JSONObject());
        assertEquals(270, activity.getSharedPreferences("wemenu_native_tvbox", 0).getInt("manual_rotation", 0));
        assertEquals(270f, frame.getRotation(), 0f);
        activity.accept("orientation_portrait", new JSONObject());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void showCommandsPutTheirTextInTheMessageViewAndOpenTheSettings() throws Exception {
        NativeDisplayActivity activity = shown();
        activity.accept("show_menu", new JSONObject());
        // The version name here is 1.0.
        assertEquals("Display 7 · Code DEMO\nDrehung 0°\nVersion 1.0", message(activity));
        activity.accept("show_display", new JSONObject());
        assertEquals("Display 7 · Code DEMO", message(activity));
        activity.accept("rotate_right", new JSONObject());
        activity.accept("show_rotation", new JSONObject());
        assertEquals("Drehung 90°", message(activity));
        activity.accept("show_settings", new JSONObject());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void switchDisplayHandsOverToTheSwitchActivityWithTheRendererPid() throws Exception {
        NativeDisplayActivity activity = shown();
        activity.accept("switch_display", new JSONObject("{\"display_code\":\"NEXT\",\"display_id\":9}"));
        Intent handoff = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplaySwitchActivity.class.getName(), handoff.getComponent().getClassName());
        assertEquals("NEXT", handoff.getStringExtra("wm_display_code"));
        assertEquals(9, handoff.getIntExtra("wm_display_id", 0));
        assertEquals(Process.myPid(), handoff.getIntExtra("wm_renderer_pid", 0));
    }

    @Test
    public void videoPreparedWithTheRightHashPlaysAndOtherwiseNothingDoes() throws Exception {
        NativeDisplayActivity activity = shown();
        File video = new File(activity.getCacheDir(), "video.mp4");
        activity.accept("video_play", new JSONObject());
        // Playing before any download shows the unavailable note.
        assertEquals(activity.getString(R.string.hybrid_video_state_unavailable), message(activity));
        server.reply("/video.mp4", 200, "video/mp4", "video-bytes");
        // A digest these 11 bytes do not match, so the download fails and video_failed is queued.
        String sha256 = "5d0f8b1d3e3bcf1b2b1b0a6f5b3d7d4ec5d7c30d0e8c7f1a5e8ab6a8e6b0c5a1";
        JSONObject payload = new JSONObject().put("url", server.url() + "/video.mp4").put("bytes", 11).put("sha256", sha256);
        activity.accept("video_prepare", payload);
        await(() -> activity.getSharedPreferences("wemenu_player_health", 0).getString("events", "").contains("video_failed"));
        // A rejected download leaves no video file.
        assertFalse(video.exists());
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The real SHA-256 as 64 lowercase hex digits; %064x keeps leading zeros.
        payload.put("sha256", String.format("%064x", new BigInteger(1, digest.digest("video-bytes".getBytes(StandardCharsets.UTF_8)))));
        activity.accept("video_prepare", payload);
        await(video::isFile);
        activity.accept("video_play", new JSONObject());
        // Playing a prepared file adds a VideoView and switches playbackMode to "video".
        assertNotNull(find(activity.getWindow().getDecorView(), VideoView.class));
        assertEquals("video", activity.playbackMode());
    }

    @Test
    public void checkUpdateHandsTheDownloadToTheInstallerThroughTheFileProvider() throws Exception {
        NativeDisplayActivity activity = shown();
        server.reply("/update.apk", 200, "application/octet-stream", "apk-bytes");
        activity.accept("check_update", new JSONObject().put("url", server.url() + "/update.apk"));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the FileProvider URI for cache/update.apk.
        assertEquals("content://com.qualetro.hybridplayer.files/cache/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void disconnectForgetsThePairingAndFinishesAsCloseAppDoes() throws Exception {
        NativeDisplayActivity activity = shown();
        activity.accept("disconnect", new JSONObject());
        assertFalse(activity.getSharedPreferences("wemenu_native_tvbox", 0).contains("display_code"));
        assertFalse(activity.getSharedPreferences("wemenu_native_tvbox", 0).contains("display_id"));
        assertTrue(activity.isFinishing());
        // A second renderer is started because the first is finishing.
        NativeDisplayActivity closed = shown();
        closed.accept("close_app", new JSONObject());
        assertTrue(closed.isFinishing());
    }
}
