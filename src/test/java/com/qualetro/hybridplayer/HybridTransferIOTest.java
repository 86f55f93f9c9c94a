/*
 * Checks HybridTransferIO against a local test server. It covers how readJsonText rejects HTML and
 * non-2xx replies and trims a byte order mark and spaces. It also checks that download replaces
 * its target only when the body passes the size and hash checks and leaves no extra files behind.
 */
package com.qualetro.hybridplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HybridTransferIOTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    @Rule public TestServer server = new TestServer();

    @Test
    public void readJsonTextRejectsHtmlAndFailedRepliesAndStripsAByteOrderMark() throws Exception {
        server.reply("/html", 200, "text/html", "<!doctype html><p>Wartung</p>");
        server.reply("/error", 503, "application/json", "{}");
        // The leading byte order mark and the surrounding spaces are stripped from the returned
        // text.
        server.reply("/data", 200, "application/json", "\uFEFF {\"ok\":true} ");
        assertThrows(HybridTransferIO.InvalidDataResponseException.class,
                () -> HybridTransferIO.readJsonText(server.url() + "/html"));
        // A 503 status surfaces as an IOException whose message is "HTTP 503".
        assertEquals("HTTP 503", assertThrows(IOException.class,
                () -> HybridTransferIO.readJsonText(server.url() + "/error")).getMessage());
        assertEquals("{\"ok\":true}", HybridTransferIO.readJsonText(server.url() + "/data"));
    }

    @Test
    public void downloadKeepsTheOldTargetUnlessSizeAndHashMatch() throws Exception {
        File target = folder.newFile("video.mp4");
        HybridTransferIO.writeAtomic(target, "old".getBytes(StandardCharsets.UTF_8));
        server.reply("/file", 200, "application/octet-stream", "abc");
        server.reply("/page", 200, "application/octet-stream", "<html><body>Login</body></html>");
        // The final successful call accepts this digest for the three-byte body at /file, even in
        // upper case.
        String sha256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        String url = server.url() + "/file";
        // Declared size 4 against 3 bytes served fails.
        assertThrows(IOException.class, () -> HybridTransferIO.download(url, target, 1, 4, sha256, null));
        assertThrows(IOException.class, () -> HybridTransferIO.download(url, target, 1, 3, sha256.replace('b', 'c'), null));
        // An HTML body is rejected even when the content type says octet-stream.
        assertThrows(HybridTransferIO.InvalidDataResponseException.class,
                () -> HybridTransferIO.download(server.url() + "/page", target, 1, null));
        assertThrows(IOException.class, () -> HybridTransferIO.download(server.url() + "/missing", target, 1, null));
        // After four failed downloads the target still holds "old".
        assertEquals("old", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        HybridTransferIO.download(url, target, 1, 3, sha256.toUpperCase(), null);
        assertEquals("abc", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // Only the target remains in the folder, so no temporary files are left.
        assertArrayEquals(new String[] {"video.mp4"}, folder.getRoot().list());
    }
}
