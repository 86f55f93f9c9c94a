/*
 * Fetches JSON text over HTTP, and writes downloaded files and byte arrays through a temporary
 * .part file in the target's directory that replaces the target only after it is complete and
 * checked. A download runs through requireSuccess, a content-type and length check, an HTML sniff
 * and verify before activate moves the file into place; writeAtomic shares only activate. activate
 * is static synchronized, so replacements from different threads do not interleave their backup
 * and rename steps. Bodies that look like web pages, or JSON where a file is expected, raise
 * InvalidDataResponseException rather than a plain IOException.
 */
package com.qualetro.hybridplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class HybridTransferIO {
    /**
     * Called with the bytes read so far and the Content-Length total, which is -1 when the header
     * is missing or unparseable.
     */
    interface Progress {
        void update(long read, long total);
    }

    /**
     * Raised when a successful response carries a web page or non-JSON text, or, for downloads, a
     * JSON or HTML body instead of file data.
     */
    static final class InvalidDataResponseException extends IOException {
        InvalidDataResponseException() {
            super("Der Server liefert momentan keine gültigen Daten.");
        }
    }

    /**
     * Returns the whole body decoded as UTF-8 with surrounding whitespace and one leading
     * byte-order mark stripped; a body that then does not start with { or [, including an empty
     * one, raises InvalidDataResponseException. The connection is disconnected on every path.
     */
    static String readJsonText(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000); connection.setReadTimeout(25_000); connection.setRequestProperty("Accept", "application/json");
        try { requireSuccess(connection); try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[32_768]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            // trim removes only characters up to U+0020, so a decoded byte-order mark U+FEFF
            // survives it and is cut separately, then trimmed again.
            String text = output.toString("UTF-8").trim(); if (text.startsWith("\uFEFF")) text = text.substring(1).trim();
            if (!text.startsWith("{") && !text.startsWith("[")) throw new InvalidDataResponseException(); return text;
        }} finally { connection.disconnect(); }
    }

    /**
     * Uses expectedBytes 0 and an empty hash, so verify skips the exact-size and SHA-256 checks
     * and only minimumBytes and the Content-Length match apply.
     */
    static void download(String url, File target, long minimumBytes, Progress progress) throws IOException {
        download(url, target, minimumBytes, 0L, "", progress);
    }

    /**
     * The temp file is created beside target so the final rename stays within one directory; any
     * exception leaves target untouched by the body, and the finally block deletes the temp file.
     */
    static void download(String url, File target, long minimumBytes, long expectedBytes, String expectedSha256, Progress progress) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Download-Verzeichnis konnte nicht erstellt werden.");
        File partial = File.createTempFile("wm-download-", ".part", parent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(15_000); connection.setReadTimeout(60_000);
        requireSuccess(connection);
        String type = connection.getContentType();
        // Only the lower-cased media type prefix is compared, so a header such as text/HTML;
        // charset=utf-8 is rejected as well.
        if (type != null && (type.toLowerCase(Locale.US).startsWith("text/html") || type.toLowerCase(Locale.US).startsWith("application/xhtml+xml") || type.toLowerCase(Locale.US).startsWith("application/json")))
            throw new InvalidDataResponseException();
        // The first update reports 0 bytes before any data arrives; total stays -1 when unknown.
        long total = contentLength(connection); if (progress != null) progress.update(0, total);
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
            byte[] buffer = new byte[131_072]; long read = 0, lastProgress = 0; int count;
            while ((count = input.read(buffer)) != -1) { output.write(buffer, 0, count); read += count; long now = System.currentTimeMillis();
                // Updates are throttled to one per 250 ms, plus one when read reaches a known
                // total so the final count is reported; lastProgress starting at 0 makes the first
                // chunk report at once.
                if (progress != null && (now - lastProgress >= 250 || (total > 0 && read >= total))) { progress.update(read, total); lastProgress = now; } }
            // Flushes the file data to the device before the file can be renamed over target.
            output.getFD().sync();
        }
        // With a known total the size must match exactly, e.g. total 1000 and 998 bytes on disk
        // fails even with minimumBytes 500; with total -1 only minimumBytes applies.
        if (partial.length() < minimumBytes || (total >= 0 && partial.length() != total)) throw new IOException("Der Download ist unvollständig.");
        // Sniffed from the content because the type check above passes when the header is missing
        // or names another type.
        if (isHtmlFile(partial)) throw new InvalidDataResponseException();
            // Non-IO failures from verify, such as a missing SHA-256 algorithm, become a generic
            // integrity IOException.
            try { verify(partial, minimumBytes, expectedBytes, expectedSha256); }
            catch (IOException error) { throw error; }
            catch (Exception error) { throw new IOException("Integritätsprüfung der Datei fehlgeschlagen."); }
        activate(partial, target);
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful activate the temp file has been renamed away, so this deletes
            // only what a failure left behind.
            if (partial.exists()) partial.delete();
        }
    }

    /**
     * Writes data to a temp file beside target, syncs it and hands it to activate, so target is
     * replaced only once the full data is on disk; the temp file is deleted on failure.
     */
    static void writeAtomic(File target, byte[] data) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cache-Verzeichnis konnte nicht erstellt werden.");
        File partial = File.createTempFile("wm-cache-", ".part", parent);
        try {
            try (FileOutputStream output = new FileOutputStream(partial)) {
                output.write(data);
                output.getFD().sync();
            }
            activate(partial, target);
        } finally {
            if (partial.exists()) partial.delete();
        }
    }

    /**
     * Tries a direct rename first; where renameTo cannot replace an existing file, the old
     * destination moves to a backup name, the new file is renamed in, and on failure the backup is
     * moved back. If that also fails, the backup file stays on disk and the message says so.
     */
    private static synchronized void activate(File partial, File destination) throws IOException {
        if (destination.exists() && !destination.isFile()) throw new IOException("Das Cache-Ziel ist keine Datei.");
        if (partial.renameTo(destination)) return;
        if (!destination.isFile()) throw new IOException("Datei konnte nicht aktiviert werden.");
        // createTempFile reserves a unique name; the file it creates is deleted at once so
        // destination can be renamed onto that name.
        File backup = File.createTempFile("wm-previous-", ".backup", destination.getAbsoluteFile().getParentFile());
        if (!backup.delete() || !destination.renameTo(backup))
            throw new IOException("Vorhandene Datei konnte nicht gesichert werden.");
        if (partial.renameTo(destination)) {
            backup.delete();
            return;
        }
        if (backup.renameTo(destination)) {
            throw new IOException("Datei konnte nicht aktiviert werden; vorherige Datei wiederhergestellt.");
        }
        throw new IOException("Datei konnte nicht aktiviert werden; Sicherungsdatei bleibt erhalten.");
    }

    /**
     * Requires a regular file of at least minimumBytes, exactly expectedBytes when that is
     * positive, and not starting like HTML; a null or blank expectedSha256 skips hashing,
     * otherwise the hex digest is compared case-insensitively with the trimmed value.
     */
    static void verify(File file, long minimumBytes, long expectedBytes, String expectedSha256) throws Exception {
        if (!file.isFile() || file.length() < minimumBytes || (expectedBytes > 0L && file.length() != expectedBytes))
            throw new IOException("Dateigröße stimmt nicht mit den Download-Daten überein.");
        if (isHtmlFile(file)) throw new InvalidDataResponseException();
        if (expectedSha256 == null || expectedSha256.trim().isEmpty()) return;
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[131_072]; int read;
        try (InputStream input = new FileInputStream(file)) { while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
        // Each byte is masked to 0..255 and printed as two lower-case hex digits, e.g. -1 becomes
        // ff, giving 64 characters for SHA-256.
        StringBuilder actual = new StringBuilder(); for (byte value : digest.digest()) actual.append(String.format(Locale.US, "%02x", value & 0xff));
        if (!actual.toString().equalsIgnoreCase(expectedSha256.trim())) throw new IOException("Integritätsprüfung der Datei fehlgeschlagen.");
    }

    /**
     * Reads up to 512 bytes, looping because one read may return fewer, and reports HTML only when
     * the lower-cased text, after whitespace and a byte-order mark, starts with a doctype or html
     * tag.
     */
    private static boolean isHtmlFile(File file) throws IOException {
        byte[] buffer = new byte[512]; int total = 0;
        try (InputStream input = new FileInputStream(file)) {
            while (total < buffer.length) {
                int read = input.read(buffer, total, buffer.length - total);
                if (read == -1) break;
                total += read;
            }
        }
        String prefix = new String(buffer, 0, total, StandardCharsets.UTF_8).trim()
                .toLowerCase(Locale.US);
        if (prefix.startsWith("\uFEFF")) prefix = prefix.substring(1).trim();
        return prefix.startsWith("<!doctype html") || prefix.startsWith("<html");
    }

    private static void requireSuccess(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Integer division keeps only the status class, so 200 to 299 pass; 304 or 404 raise HTTP
        // and the code, and -1 for a response that is not valid HTTP gives 0 and fails too.
        if (code / 100 != 2) throw new IOException("HTTP " + code);
    }

    private static long contentLength(HttpURLConnection connection) {
        try {
            String value = connection.getHeaderField("Content-Length");
            // Missing, negative or non-numeric values all give -1; e.g. -5 is clamped to -1.
            return value == null ? -1 : Math.max(-1, Long.parseLong(value));
        } catch (NumberFormatException ignored) { return -1; }
    }

}
