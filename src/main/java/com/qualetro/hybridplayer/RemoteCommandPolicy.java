/*
 * Classifies a remote command by id format, repetition of the last id, time window and name,
 * returning one Decision without side effects.
 */
package com.qualetro.hybridplayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class RemoteCommandPolicy {
    enum Decision { ACCEPT, DUPLICATE, EXPIRED, INVALID, UNSUPPORTED }

    private static final Set<String> COMMANDS = new HashSet<>(Arrays.asList(
            "reload", "show_menu", "show_settings", "show_rotation", "show_display", "reconnect",
            "disconnect", "clear_cache_reload", "close_app", "check_update",
            "orientation_landscape", "orientation_portrait", "rotate_right", "rotate_left",
            "video_prepare", "video_play", "switch_display"));

    private RemoteCommandPolicy() {}

    static Decision evaluate(String commandId, String last, String command, long createdAt, long expiresAt, long now) {
        // Ids are 1 to 96 ASCII letters, digits or hyphens; null or anything else is INVALID
        // before the duplicate check.
        if (commandId == null || !commandId.matches("[A-Za-z0-9-]{1,96}")) return Decision.INVALID;
        if (commandId.equals(last)) return Decision.DUPLICATE;
        // Times share now's unit: creation up to 30 ahead of now, not yet expired, lifetime at
        // most 120. E.g. created 1000, now 1050, expires 1100 passes; expires 1200 is EXPIRED.
        if (createdAt <= 0 || now <= 0 || createdAt > now + 30 || expiresAt < now || expiresAt > createdAt + 120) return Decision.EXPIRED;
        return COMMANDS.contains(command) ? Decision.ACCEPT : Decision.UNSUPPORTED;
    }
}
