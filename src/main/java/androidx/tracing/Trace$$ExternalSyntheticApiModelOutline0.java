/*
 * Static one-line forwarders that read from or measure a MediaParser.InputReader, cast an object
 * to that type, and pass exclusion rectangles to a DefaultTimeBar.
 */
package androidx.tracing;

import android.media.MediaParser.InputReader;

import androidx.media3.ui.DefaultTimeBar;

import java.io.IOException;
import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(InputReader inputReader, byte[] buffer, int offset, int length) throws IOException {
        // Returns the number of bytes read, or -1 at end of input.
        return inputReader.read(buffer, offset, length);
    }

    public static /* synthetic */ long m(InputReader inputReader) {
        // Yields -1 when the input length is unknown.
        return inputReader.getLength();
    }

    public static /* synthetic */ InputReader m(Object obj) {
        // Throws ClassCastException if obj is not an InputReader.
        return (InputReader) obj;
    }

    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
