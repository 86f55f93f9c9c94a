package com.qualetro.hybridplayer;

import static com.qualetro.hybridplayer.TestServer.await;
import static com.qualetro.hybridplayer.TestServer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;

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
        return Robolectric.buildActivity(NativeDisplayActivity.class, intent).setup().get();
    }

    private static String message(NativeDisplayActivity activity) {
        return find(activity.getWindow().getDecorView(), TextView.class).getText().toString();
    }

    @Test
    public void showsFetchedDataThenTheStoredCopyElseTheFailureText() throws Exception {
        server.reply("/display_data.php", 200, JSON, DATA);
        NativeDisplayActivity fetched = start(7, "DEMO");
        await(() -> find(fetched.getWindow().getDecorView(), CompiledSceneView.class) != null);
        assertNotNull(find(fetched.getWindow().getDecorView(), SceneEffectView.class));
        assertEquals(1, server.count("/display_data.php?display_id=7&code=DEMO"));
        assertTrue(new File(fetched.getCacheDir(), "display_7.json").isFile());

        server.reply("/display_data.php", 500, JSON, "{}");
        NativeDisplayActivity stored = start(7, "DEMO");
        await(() -> find(stored.getWindow().getDecorView(), CompiledSceneView.class) != null);

        NativeDisplayActivity none = start(8, "OTHER");
        await(() -> message(none).equals(none.getString(R.string.hybrid_display_data_failure_detail)));
    }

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
        for (String reply : new String[] {command("c-2", "show_rotation", 1000, 1060, 1000),
                command("c-3", "show_rotation", 1000, 1121, 1000), command("c-4", "show_rotation", 1000, 1060, 1061),
                command("c-5", "show_rotation", 1031, 1060, 1000), command("c 6", "show_rotation", 1000, 1060, 1000)}) {
            server.reply(path, 200, JSON, reply);
            long polls = server.count(path);
            await(() -> server.count(path) >= polls + 2);
            assertTrue(server.requests.get(server.requests.size() - 1)
                    .contains("last_command_id=c-2&last_command_status=unsupported"));
        }
        assertEquals("c-2", activity.getSharedPreferences("wemenu_native_tvbox", 0).getString("hybrid_remote_last_7", ""));
    }
}
