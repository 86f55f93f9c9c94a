/*
 * Checks DisplaySwitchActivity under Robolectric. It stores the trimmed code and the id from its
 * extras at once and starts nothing during the first 1000 ms of looper time. By 1100 ms it has
 * started a NativeDisplayActivity with the new pairing and wm_seamless_handoff set, and it is
 * finishing.
 */
package com.qualetro.hybridplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplaySwitchActivityTest {
    @Test
    public void storesThePairingAndAfterItsDelaysOpensAFreshRenderer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplaySwitchActivity.class)
                .putExtra("wm_display_code", " NEW ").putExtra("wm_display_id", 9).putExtra("wm_renderer_pid", 4321);
        DisplaySwitchActivity activity = Robolectric.buildActivity(DisplaySwitchActivity.class, intent).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("wemenu_native_tvbox", 0);
        // The extra " NEW " is stored trimmed.
        assertEquals("NEW", prefs.getString("display_code", ""));
        assertEquals(9, prefs.getInt("display_id", 0));

        // Advancing the main looper 1000 ms, then another 100 ms, pins the handoff delay between
        // those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent renderer = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeDisplayActivity.class.getName(), renderer.getComponent().getClassName());
        assertEquals("NEW", renderer.getStringExtra("wm_display_code"));
        assertEquals(9, renderer.getIntExtra("wm_display_id", 0));
        assertTrue(renderer.getBooleanExtra("wm_seamless_handoff", false));
        assertTrue(activity.isFinishing());
    }
}
