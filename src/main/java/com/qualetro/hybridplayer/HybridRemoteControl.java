/*
 * Polls a remote-command endpoint from a main-looper timer while started. Each poll, when a
 * display id and code exist and the host is online, sends the last handled command id and status,
 * fetches on a worker thread and returns to the main thread with the reply. A reply counts only if
 * the controller is still active, no start or stop happened meanwhile, and the display is
 * unchanged. RemoteCommandPolicy then decides, and the saved command id must commit before
 * Host.accept runs. The next poll follows 2 s after a reply, or 2.5 s when the preconditions fail.
 */
package com.qualetro.hybridplayer;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Polls the server for remote commands addressed to the paired display and
 * hands accepted ones to the host.
 */
final class HybridRemoteControl {
    private static final String URL = "https://player.example/display_remote_command.php";

    /**
     * fetch is called on the worker thread, while accept and the identity getters are called on
     * the main thread.
     */
    interface Host {
        int displayId();
        String displayCode();
        boolean online();
        String playbackMode();
        String fetch(String url) throws Exception;
        void accept(String command, JSONObject payload);
    }

    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::pollOnce;
    private final SharedPreferences prefs;
    private final Host host;
    /**
     * Generated once and saved in the preferences, so later instances sharing those preferences
     * send the same id.
     */
    private final String clientId;
    private final String version;
    private final long versionCode;
    private boolean active;
    /**
     * Set while a request is outstanding, so a poll that fires meanwhile only reschedules.
     */
    private boolean inFlight;
    /**
     * Incremented by start and stop; a reply that carries an older generation is ignored.
     */
    private int generation;

    HybridRemoteControl(SharedPreferences prefs, Host host, String version, long versionCode) {
        this.prefs = prefs;
        this.host = host;
        this.version = version;
        this.versionCode = versionCode;
        String id = prefs.getString("hybrid_remote_client_id", "");
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("hybrid_remote_client_id", id).commit();
        }
        clientId = id;
    }

    /**
     * The system property hybridplayer.server, read at each request, replaces the scheme and host
     * of url when set; the path stays.
     */
    static String server(String url) {
        String server = System.getProperty("hybridplayer.server", "");
        return server.isEmpty() ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    void start() { active = true; generation++; schedule(0); }
    /**
     * A reply arriving after stop finds active false, so it is ignored and schedules nothing.
     */
    void stop() { active = false; generation++; timer.removeCallbacksAndMessages(null); }

    private void schedule(long delay) {
        if (!active) return;
        // Removing first keeps at most one poll pending.
        timer.removeCallbacks(poll);
        timer.postDelayed(poll, delay);
    }

    private void pollOnce() {
        int id = host.displayId(); String code = host.displayCode();
        if (!active || inFlight || id <= 0 || code == null || code.isEmpty() || !host.online()) {
            schedule(2500); return;
        }
        int myGeneration = generation;
        // The cursor is stored per display id, for example hybrid_remote_last_7 and
        // hybrid_remote_last_7_status, so each display keeps its own last command.
        String key = "hybrid_remote_last_" + id;
        String since = prefs.getString(key, "");
        String lastStatus = prefs.getString(key + "_status", "");
        // since and last_command_id carry the same stored id, and t adds the current time to each
        // URL.
        String url = Uri.parse(server(URL)).buildUpon()
                .appendQueryParameter("display_id", String.valueOf(id))
                .appendQueryParameter("code", code)
                .appendQueryParameter("since", since)
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("client_version", version)
                .appendQueryParameter("client_version_code", String.valueOf(versionCode))
                .appendQueryParameter("playback_mode", host.playbackMode())
                .appendQueryParameter("last_command_id", since)
                .appendQueryParameter("last_command_status", lastStatus)
                .appendQueryParameter("t", String.valueOf(System.currentTimeMillis()))
                .build().toString();
        inFlight = true;
        new Thread(() -> {
            JSONObject response = null;
            // Any fetch or JSON failure leaves the response null, which the handler treats as no
            // command.
            try { response = new JSONObject(host.fetch(url)); } catch (Exception ignored) { }
            final JSONObject decoded = response;
            timer.post(() -> {
                inFlight = false;
                if (active && myGeneration == generation && id == host.displayId()
                        && code.equals(host.displayCode()) && decoded != null
                        && decoded.optBoolean("ok") && decoded.optBoolean("has_command")) {
                    String commandId = decoded.optString("command_id", "");
                    String command = decoded.optString("command", "");
                    String previous = prefs.getString(key, "");
                    RemoteCommandPolicy.Decision decision = RemoteCommandPolicy.evaluate(
                            commandId, previous, command, decoded.optLong("issued_at"),
                            decoded.optLong("expires_at"), decoded.optLong("server_time"));
                    // Only ACCEPT and UNSUPPORTED store the new id and status; other decisions
                    // leave the cursor unchanged. accept runs only when commit() reports success,
                    // so a command whose id was not saved is never executed.
                    if ((decision == RemoteCommandPolicy.Decision.ACCEPT
                            || decision == RemoteCommandPolicy.Decision.UNSUPPORTED)
                            && prefs.edit().putString(key, commandId)
                            .putString(key + "_status", decision == RemoteCommandPolicy.Decision.ACCEPT
                                    ? "accepted" : "unsupported").commit()
                            && decision == RemoteCommandPolicy.Decision.ACCEPT) {
                        JSONObject payload = decoded.optJSONObject("payload");
                        // A missing payload becomes an empty object. A RuntimeException from the
                        // host changes the status to failed and leaves the stored id in place.
                        try { host.accept(command, payload == null ? new JSONObject() : payload); }
                        catch (RuntimeException ignored) {
                            prefs.edit().putString(key + "_status", "failed").apply();
                        }
                    }
                }
                // Every reply, whether handled or not, queues the next poll 2 s later.
                schedule(2000);
            });
        }, "acme-remote-control").start();
    }
}
