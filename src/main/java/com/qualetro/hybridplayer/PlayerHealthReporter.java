/*
 * Keeps a persistent queue of diagnostic events in SharedPreferences and posts them as JSON, with
 * a heartbeat describing player state, to a telemetry endpoint. event appends entries after
 * trimming the queue to its newest 499 and to 30 days. report, limited to one attempt a minute and
 * one run at a time, runs on a single worker thread a heartbeat send followed by up to 8 further
 * sends that drain the backlog. send removes from the queue only the event ids the server lists as
 * accepted, and losing or regaining the server is itself queued as an event, tracked by
 * serverLost.
 */
package com.qualetro.hybridplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayerHealthReporter {
    private static final String ENDPOINT = "https://telemetry.example/api/player_health.php";
    /**
     * Upper bound on queued entries: event keeps the newest 499 and appends one.
     */
    private static final int QUEUE_LIMIT = 500;

    private final SharedPreferences prefs;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set while a report run is queued or running, so at most one run is in flight.
     */
    private final AtomicBoolean sending = new AtomicBoolean(false);
    private final String deviceId;
    private final String version;
    private final int versionCode;
    /**
     * Starts a full minute in the past so the first report passes the throttle even right after
     * boot, since elapsedRealtime is never negative.
     */
    private long lastAttemptMs = -60_000L;
    /**
     * Read and written only inside the worker's tasks, and the worker is a single thread.
     */
    private boolean serverLost;

    /**
     * The device id is a random UUID stored once and reused on later starts; it is sent as
     * device_id in every payload.
     */
    PlayerHealthReporter(Context context, String version, int versionCode) {
        prefs = context.getApplicationContext().getSharedPreferences("wemenu_player_health", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        deviceId = id;
        this.version = version;
        this.versionCode = versionCode;
    }

    /**
     * Each call parses a fresh copy of the stored array, or returns an empty one when the stored
     * string is not valid JSON, so changes persist only through putString.
     */
    private synchronized JSONArray queue() {
        try {
            return new JSONArray(prefs.getString("events", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Drops events without a positive display id or a non-empty code. Malformed entries, entries
     * older than 30 days and those beyond the newest 499 are discarded before the new one is
     * appended; the method is synchronized so concurrent callers do not overwrite each other's
     * appends.
     */
    synchronized void event(int displayId, String pairingCode, String type, JSONObject details) {
        if (displayId <= 0 || pairingCode == null || pairingCode.isEmpty()) return;
        try {
            JSONArray current = queue();
            JSONArray next = new JSONArray();
            // 30 days is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, beyond int range, hence the
            // long literal.
            long cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
            // E.g. with 600 queued entries start is 101, keeping indices 101 to 599, 499 entries,
            // so adding one gives 500.
            int start = Math.max(0, current.length() - (QUEUE_LIMIT - 1));
            for (int index = start; index < current.length(); index++) {
                JSONObject item = current.optJSONObject(index);
                if (item != null && item.optJSONObject("event") != null
                        && item.getJSONObject("event").optLong("at_ms") >= cutoff) next.put(item);
            }
            JSONObject eventObject = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("type", type)
                    .put("at_ms", System.currentTimeMillis())
                    .put("details", details == null ? new JSONObject() : details);
            next.put(new JSONObject().put("display", displayId).put("code", pairingCode).put("event", eventObject));
            prefs.edit().putString("events", next.toString()).apply();
            // Set whenever the count trim above had to drop entries; report later turns the flag
            // into a queue_overflow event.
            if (current.length() >= QUEUE_LIMIT) {
                prefs.edit().putBoolean("overflow", true).apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A negative frameAgeMs, as the calls here pass for none, leaves out frame_age_ms.
     */
    static JSONObject details(String reason, long positionMs, long frameAgeMs) {
        JSONObject details = new JSONObject();
        try {
            details.put("reason", reason).put("position_ms", positionMs);
            if (frameAgeMs >= 0) {
                details.put("frame_age_ms", frameAgeMs);
            }
        } catch (Exception ignored) {
        }
        return details;
    }

    void report(
            int displayId,
            String pairingCode,
            String mode,
            String state,
            long positionMs,
            long videoFrameAgeMs
    ) {
        if (displayId <= 0 || pairingCode == null || pairingCode.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        // Within 60 s of the last attempt, or while a run is in flight, the call returns without
        // sending; lastAttemptMs advances even if the run later fails, so a retry also waits a
        // minute.
        if (now - lastAttemptMs < 60_000L || !sending.compareAndSet(false, true)) return;
        lastAttemptMs = now;
        worker.execute(() -> {
            try {
                // Queued before the heartbeat so the overflow notice goes out in the same send.
                if (prefs.getBoolean("overflow", false)) {
                    event(displayId, pairingCode, "queue_overflow", details("Älteste Diagnoseeinträge verworfen", 0, -1));
                    prefs.edit().putBoolean("overflow", false).apply();
                }
                // A failing heartbeat throws to the outer catch, which is what marks the server as
                // lost.
                send(displayId, pairingCode, true, mode, state, positionMs, videoFrameAgeMs);
                if (serverLost) {
                    event(displayId, pairingCode, "connection_restored", null);
                    serverLost = false;
                }
                // Up to 8 backlog sends per run, each carrying up to 25 events for the display and
                // code of the first entry whose display and code the server has not refused in
                // this run.
                Set<String> refused = new HashSet<>();
                for (int sent = 0; sent < 8; sent++) {
                    JSONObject item = null;
                    JSONArray backlog = queue();
                    for (int index = 0; index < backlog.length() && item == null; index++) {
                        JSONObject entry = backlog.optJSONObject(index);
                        if (entry != null && !refused.contains(pair(entry))) item = entry;
                    }
                    // Stops once the queue is empty or every remaining entry belongs to a refused
                    // pair.
                    if (item == null) break;
                    try {
                        // Backlog sends use fixed mode and state values, position 0 and no frame
                        // age, with heartbeat false.
                        send(item.getInt("display"), item.getString("code"), false, "display", "not_monitored", 0, -1);
                    } catch (Exception ignored) {
                        // A failing backlog entry does not count as a lost connection
                        return;
                    }
                    // An entry still queued was not accepted, so its display and code wait for the
                    // next run.
                    if (queue().toString().contains(item.getJSONObject("event").getString("id"))) refused.add(pair(item));
                }
            } catch (Exception ignored) {
                // Only the first failure after a success queues an event, so a long outage
                // produces one connection_lost entry, not one per minute.
                if (!serverLost) {
                    event(displayId, pairingCode, "connection_lost", details("Server nicht erreichbar; Video kann lokal weiterlaufen", positionMs, videoFrameAgeMs));
                    serverLost = true;
                }
            } finally {
                // Cleared in finally so a failed or early-returned run does not block later
                // reports.
                sending.set(false);
            }
        });
    }

    /** The display and code of a queue entry, as one key. */
    private static String pair(JSONObject entry) {
        // E.g. display 7 with code AB12 gives 7/AB12.
        return entry.optInt("display") + "/" + entry.optString("code");
    }

    /**
     * Posts up to 25 queued events for this display and code, oldest first; the response must be
     * 200 with ok true, and only ids in its accepted array leave the queue, so the rest are resent
     * later.
     */
    private void send(
            int displayId,
            String pairingCode,
            boolean heartbeat,
            String mode,
            String state,
            long positionMs,
            long videoFrameAgeMs
    ) throws Exception {
        JSONArray events = new JSONArray();
        JSONArray current = queue();
        for (int index = 0; index < current.length() && events.length() < 25; index++) {
            JSONObject item = current.optJSONObject(index);
            if (item != null && item.optInt("display") == displayId && pairingCode.equals(item.optString("code"))) {
                events.put(item.getJSONObject("event"));
            }
        }
        JSONObject payload = new JSONObject()
                .put("display_id", displayId)
                .put("code", pairingCode)
                .put("device_id", deviceId)
                .put("package", "com.qualetro.hybridplayer")
                .put("app_version", version)
                .put("version_code", versionCode)
                .put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
                .put("heartbeat", heartbeat)
                .put("mode", mode)
                .put("state", state)
                .put("position_ms", Math.max(0L, positionMs))
                .put("events", events);
        if (videoFrameAgeMs >= 0) payload.put("frame_age_ms", videoFrameAgeMs);
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(HybridRemoteControl.server(ENDPOINT)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Sends the body with a fixed Content-Length instead of buffering or chunking it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Telemetry not accepted");
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the response at 64 KiB; a larger body aborts the send and nothing is
                    // removed from the queue.
                    if (response.size() + read > 65_536) throw new IOException("Telemetry response too large");
                    response.write(buffer, 0, read);
                }
            }
            JSONObject responseObject = new JSONObject(response.toString("UTF-8"));
            if (!responseObject.optBoolean("ok")) throw new IOException("Telemetry failed");
            JSONArray accepted = responseObject.optJSONArray("accepted");
            Set<String> acceptedIds = new HashSet<>();
            if (accepted != null) for (int index = 0; index < accepted.length(); index++) acceptedIds.add(accepted.optString(index));
            // The queue is re-read under the lock because event may have appended entries during
            // the request; filtering by id keeps those new entries.
            synchronized (this) {
                JSONArray kept = new JSONArray();
                JSONArray currentQueue = queue();
                for (int index = 0; index < currentQueue.length(); index++) {
                    JSONObject item = currentQueue.optJSONObject(index);
                    if (item != null && !acceptedIds.contains(item.getJSONObject("event").optString("id"))) kept.put(item);
                }
                prefs.edit().putString("events", kept.toString()).apply();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stops new runs; a run already queued still completes.
     */
    void close() {
        worker.shutdown();
    }
}
