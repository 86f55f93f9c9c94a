/*
 * Runs the player's full-screen renderer. onCreate settles the pairing, launch extras first and
 * then the stored values, and builds a black root around a frame. That frame holds the scene, the
 * effect, an optional video and a message overlay. onCreate then applies the stored rotation,
 * starts a display-data load and starts a 15-second heartbeat. Network and file work runs on
 * worker threads through inBackground, and the Runnable each job returns is posted back to the
 * main handler. Remote commands arrive through accept from HybridRemoteControl, which polls only
 * between onStart and onStop. Health events and heartbeats go to PlayerHealthReporter, which
 * onDestroy closes.
 */
package com.qualetro.hybridplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The renderer: shows the paired display's scene with its effect, plays prepared videos, reports
 * its health and carries out the remote commands that HybridRemoteControl accepts.
 */
public final class NativeDisplayActivity extends Activity implements HybridRemoteControl.Host {
    private static final String TAG = "AcmeNativeDisplay";
    /**
     * DisplaySwitchActivity's test reads display_code and display_id from this same file name, so
     * these names must stay in step with that activity.
     */
    private static final String PREFS_NAME = "wemenu_native_tvbox";
    private static final String PREF_DISPLAY_CODE = "display_code";
    private static final String PREF_DISPLAY_ID = "display_id";
    private static final String PREF_ROTATION = "manual_rotation";
    /**
     * Passed through HybridRemoteControl.server before use, and load appends display_id and code
     * to it as query parameters.
     */
    private static final String DISPLAY_DATA_URL = "https://player.example/display_data.php";
    /**
     * Main-looper handler for the heartbeat, message hiding and worker results; onDestroy clears
     * everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the video and update downloads, and it only logs bytes read against the total.
     */
    private final HybridTransferIO.Progress progress =
            (read, total) -> Log.i(TAG, "Download " + read + " / " + total + " bytes");
    private SharedPreferences prefs;
    private FrameLayout frame;
    private View scene;
    private View effect;
    /** Not null only while a video plays. */
    private VideoView video;
    private TextView message;
    /**
     * showMessage posts this for timed messages and cancels any earlier pending copy first.
     */
    private final Runnable hideMessage = () -> message.setVisibility(View.GONE);
    /** True while a failure text shows. */
    private boolean failed;
    private String code;
    private int displayId;
    /**
     * Manual turn in degrees, stored under PREF_ROTATION; applyRotation turns it into the degrees
     * the frame actually uses.
     */
    private int rotation;
    private String versionName;
    private int versionCode;
    private PlayerHealthReporter health;
    private HybridRemoteControl remote;
    /**
     * Reports each 15 s and reschedules itself, so the single post in onCreate keeps it running
     * until onDestroy removes it. The state is "playing" whenever a video exists, even after a
     * failure, then "failed", then "showing".
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            health.report(displayId, code, playbackMode(),
                    video != null ? "playing" : failed ? "failed" : "showing", position(), -1);
            handler.postDelayed(this, 15_000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar and keeps the screen awake for as long as the renderer shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Extras that are given win and are stored; otherwise the stored pairing is used.
        Intent launch = getIntent();
        String extraCode = launch.getStringExtra("wm_display_code");
        // A missing extra becomes empty and spaces are trimmed, so " NEW " is stored as "NEW".
        extraCode = extraCode == null ? "" : extraCode.trim();
        // An id of 0 means the extra is absent; only positive ids are stored or used.
        int extraId = launch.getIntExtra("wm_display_id", 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (!extraCode.isEmpty()) editor.putString(PREF_DISPLAY_CODE, extraCode);
        if (extraId > 0) editor.putInt(PREF_DISPLAY_ID, extraId);
        editor.apply();
        // Example: no code extra and a stored "DEMO" gives code "DEMO"; both empty leaves code
        // empty, and load then shows the failure text.
        code = extraCode.isEmpty() ? prefs.getString(PREF_DISPLAY_CODE, "").trim() : extraCode;
        displayId = extraId > 0 ? extraId : prefs.getInt(PREF_DISPLAY_ID, 0);
        rotation = prefs.getInt(PREF_ROTATION, 0);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            // If the lookup throws, versionName becomes empty and versionCode keeps its default 0.
            versionCode = info.versionCode;
        } catch (Exception error) {
            versionName = "";
        }

        // The root fills the window, while the frame inside it is resized and rotated by
        // applyRotation.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        message = new TextView(this);
        message.setTextColor(Color.WHITE);
        message.setTextSize(24);
        message.setGravity(Gravity.CENTER);
        message.setBackgroundColor(Color.argb(170, 0, 0, 0));
        message.setVisibility(View.GONE);
        // Added first; show inserts the scene at 0 and the effect at 1, and playVideo inserts
        // before it, so the message stays on top.
        frame.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(frame);
        setContentView(root);
        // Needs frame, so it must follow the view setup.
        applyRotation();

        // health and remote must exist before load and the heartbeat, because showFailure and the
        // heartbeat call health.
        health = new PlayerHealthReporter(this, versionName, versionCode);
        remote = new HybridRemoteControl(prefs, this, versionName, versionCode);
        // Set by DisplaySwitchActivity when it hands over to a fresh renderer.
        if (launch.getBooleanExtra("wm_seamless_handoff", false)) {
            health.event(displayId, code, "display_switched", null);
        }
        load(false);
        handler.post(heartbeat);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling for commands runs only while the activity is started.
        remote.start();
    }

    @Override
    protected void onStop() {
        remote.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the heartbeat, a pending message hide and any worker results already posted, so
        // none of them run on the destroyed views.
        handler.removeCallbacksAndMessages(null);
        stopVideo();
        health.close();
        super.onDestroy();
    }

    /**
     * Fetches the display data on a worker, stores it as display_ID.json in the cache folder and
     * shows it; when that fails, the stored copy shows, and without one the failure text.
     */
    private void load(boolean clearCache) {
        // Without a full pairing the failure text shows at once and no request is made.
        if (code.isEmpty() || displayId <= 0) {
            showFailure("display_data_failed", "Kein Display gekoppelt",
                    getString(R.string.hybrid_display_data_failure_detail));
            return;
        }
        // Copied to locals so the worker uses the pairing as it was at call time.
        int id = displayId;
        String pairing = code;
        // One stored copy per display, e.g. display_7.json for id 7.
        File stored = new File(getCacheDir(), "display_" + id + ".json");
        // A null event means errors escaping this job, such as an unreadable stored copy, are only
        // logged and the screen stays as it was.
        inBackground(null, () -> {
            // Deletes every plain file in the cache folder, including video.mp4 and the stored
            // copy, so a failed fetch afterwards falls through to the failure text.
            if (clearCache) {
                File[] files = getCacheDir().listFiles();
                if (files != null) for (File file : files) file.delete();
            }
            try {
                // Example: id 7 and code DEMO give "?display_id=7&code=DEMO"; the code is
                // URI-encoded.
                String text = HybridTransferIO.readJsonText(HybridRemoteControl.server(DISPLAY_DATA_URL)
                        + "?display_id=" + id + "&code=" + Uri.encode(pairing));
                JSONObject data = new JSONObject(text);
                // A reply with ok false or missing counts as a failure and goes to the stored
                // copy.
                if (!data.optBoolean("ok")) throw new IOException("Anzeigedaten abgelehnt");
                // Written only after the ok check, so a rejected reply never replaces the stored
                // copy.
                HybridTransferIO.writeAtomic(stored, text.getBytes(StandardCharsets.UTF_8));
                return () -> show(data);
            } catch (Exception error) {
                Log.w(TAG, "Display data not loaded: " + error);
                if (stored.isFile()) {
                    // Reads the whole stored file; its length is cast to int.
                    byte[] bytes = new byte[(int) stored.length()];
                    try (DataInputStream input = new DataInputStream(new FileInputStream(stored))) {
                        input.readFully(bytes);
                    }
                    JSONObject data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    return () -> show(data);
                }
                // String.valueOf turns a null exception message into "null".
                return () -> showFailure("display_data_failed", String.valueOf(error.getMessage()),
                        getString(R.string.hybrid_display_data_failure_detail));
            }
        });
    }

    private void show(JSONObject data) {
        frame.removeView(scene);
        frame.removeView(effect);
        // optJSONObject gives null when a key is missing, and the views receive that as is.
        scene = new CompiledSceneView(this, data.optJSONObject("scene"));
        effect = new SceneEffectView(this, data.optJSONObject("effect"));
        // A FrameLayout's default layout params fill it.
        frame.addView(scene, 0);
        frame.addView(effect, 1);
        // Only failure text is cleared; a timed info message keeps its own timer.
        if (failed) {
            failed = false;
            message.setVisibility(View.GONE);
        }
    }

    /** Shows text until the next scene, and queues the failure as a health event. */
    private void showFailure(String event, String reason, String text) {
        Log.w(TAG, event + ": " + reason);
        // A duration of 0 leaves the text up until show or another message replaces it.
        showMessage(text, 0);
        // Set after showMessage, because showMessage clears the flag.
        failed = true;
        health.event(displayId, code, event, PlayerHealthReporter.details(reason, position(), -1));
    }

    /** A duration of 0 keeps the text until it is replaced. */
    private void showMessage(String text, long durationMs) {
        // Cancels an older hide so it cannot hide the new text early.
        handler.removeCallbacks(hideMessage);
        // Any new message clears the failure state, so the heartbeat says "showing" after, for
        // example, show_menu.
        failed = false;
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        if (durationMs > 0) handler.postDelayed(hideMessage, durationMs);
    }

    /** The frame turns by the system degrees, its width and height swapped at 90 and 270. */
    private void applyRotation() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example from the tests: a portrait screen of 1080 by 1920 with rotation 90 yields 90.
        // The frame then becomes 1920 by 1080, is centered and is turned 90 degrees, so it covers
        // the screen.
        int degrees = DisplayRotation.systemDegrees(rotation, metrics.widthPixels, metrics.heightPixels);
        boolean swap = degrees == 90 || degrees == 270;
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                swap ? metrics.heightPixels : metrics.widthPixels,
                swap ? metrics.widthPixels : metrics.heightPixels, Gravity.CENTER));
        frame.setRotation(degrees);
    }

    /**
     * Runs work on a worker thread and the Runnable it returns back on the main thread; a failure
     * becomes the given health event, or is only logged without one.
     */
    private void inBackground(String failureEvent, Callable<Runnable> work) {
        // Each call starts its own thread, so several jobs can run at the same time.
        new Thread(() -> {
            Runnable then;
            try {
                then = work.call();
            } catch (Exception error) {
                Log.w(TAG, "Background work failed: " + error);
                // With a null event this Runnable does nothing, so a failure leaves only the log
                // line.
                then = () -> {
                    if (failureEvent != null) health.event(displayId, code, failureEvent,
                            PlayerHealthReporter.details(String.valueOf(error.getMessage()), position(), -1));
                };
            }
            // The result runs on the main thread after anything already posted there.
            handler.post(then);
        }, "acme-display-worker").start();
    }

    private void playVideo() {
        // The same file that video_prepare downloads into and that clear_cache_reload deletes.
        File file = new File(getCacheDir(), "video.mp4");
        if (!file.isFile()) {
            // Missing file: a 10-second note instead of a player.
            showMessage(getString(R.string.hybrid_video_state_unavailable), 10_000);
            return;
        }
        // Replaces any running video rather than stacking a second one.
        stopVideo();
        video = new VideoView(this);
        // Inserted at the message's index, so the video covers the scene and effect while the
        // message stays visible above it.
        frame.addView(video, frame.indexOfChild(message));
        video.setOnPreparedListener(player -> player.setLooping(true));
        video.setOnErrorListener((player, what, extra) -> {
            stopVideo();
            showFailure("video_failed", "Videofehler " + what + "/" + extra,
                    getString(R.string.hybrid_video_render_failed));
            // Returning true marks the error as handled by this listener.
            return true;
        });
        video.setVideoPath(file.getPath());
        video.start();
    }

    private void stopVideo() {
        // Allows calls when nothing plays, as onDestroy and playVideo make.
        if (video == null) return;
        video.stopPlayback();
        frame.removeView(video);
        // Clearing the field switches playbackMode back to "display" and position to 0.
        video = null;
    }

    private long position() {
        // Negative player positions are reported as 0.
        return video == null ? 0 : Math.max(0, video.getCurrentPosition());
    }

    private void turn(int delta) {
        // Wraps around: 0 turned by -90 gives 270, and 270 turned by 90 gives 0.
        rotation = DisplayRotation.turn(rotation, delta);
        // Stored first, so the turn survives a restart.
        prefs.edit().putInt(PREF_ROTATION, rotation).apply();
        applyRotation();
    }

    @Override public int displayId() { return displayId; }
    @Override public String displayCode() { return code; }

    @Override
    public boolean online() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as offline.
        return network != null && network.isConnected();
    }

    @Override public String playbackMode() { return video != null ? "video" : "display"; }
    @Override public String fetch(String url) throws Exception { return HybridTransferIO.readJsonText(url); }

    @Override
    public void accept(String command, JSONObject payload) {
        Log.i(TAG, "Remote command " + command + " " + payload);
        // Example: "Display 7 · Code DEMO".
        String display = "Display " + displayId + " · Code " + code;
        switch (command) {
            case "reload": load(false); break;
            case "clear_cache_reload": load(true); break;
            // Restarts polling and loads the data again without clearing the cache.
            case "reconnect": remote.stop(); remote.start(); load(false); break;
            case "disconnect":
                remote.stop();
                // After this, a launch without extras has no pairing and shows "Kein Display
                // gekoppelt".
                prefs.edit().remove(PREF_DISPLAY_CODE).remove(PREF_DISPLAY_ID).apply();
                finish();
                break;
            case "close_app": finish(); break;
            case "rotate_right": turn(90); break;
            case "rotate_left": turn(-90); break;
            // Requested orientation is separate from the manual rotation and is not stored.
            case "orientation_landscape": setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
            case "orientation_portrait": setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
            case "show_menu":
                // Example: "Display 7 · Code DEMO\nDrehung 0°\nVersion 1.0".
                showMessage(display + "\nDrehung " + rotation + "°\nVersion " + versionName, 10_000);
                break;
            case "show_display": showMessage(display, 10_000); break;
            case "show_rotation": showMessage("Drehung " + rotation + "°", 10_000); break;
            case "show_settings":
                startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "switch_display":
                // This renderer does not finish here; it passes its own pid so
                // DisplaySwitchActivity can store the new pairing and later start a fresh
                // renderer. A missing display_id gives 0.
                startActivity(new Intent(this, DisplaySwitchActivity.class)
                        .putExtra("wm_display_code", payload.optString("display_code"))
                        .putExtra("wm_display_id", payload.optInt("display_id"))
                        .putExtra("wm_renderer_pid", android.os.Process.myPid()));
                break;
            case "video_prepare": {
                String url = payload.optString("url");
                // Missing bytes or sha256 give 0 and empty, and both are passed to download
                // unchanged.
                long bytes = payload.optLong("bytes");
                String sha256 = payload.optString("sha256");
                File target = new File(getCacheDir(), "video.mp4");
                inBackground("video_failed", () -> {
                    // Per the transfer test, a size or hash mismatch throws and keeps the old
                    // file; the throw becomes a video_failed event.
                    HybridTransferIO.download(url, target, 1, bytes, sha256, progress);
                    return () -> Log.i(TAG, "Video prepared: " + target.length() + " bytes");
                });
                break;
            }
            // Plays whatever video.mp4 holds at this moment.
            case "video_play": playVideo(); break;
            case "check_update": {
                String url = payload.optString("url");
                File target = new File(getCacheDir(), "update.apk");
                inBackground("update_failed", () -> {
                    // Downloaded without size or hash, unlike the video.
                    HybridTransferIO.download(url, target, 1, progress);
                    return () -> startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FileProvider.getUriForFile(this, "com.qualetro.hybridplayer.files", target),
                                    "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
                });
                break;
            }
            // Unknown command names do nothing here.
            default: break;
        }
    }
}
