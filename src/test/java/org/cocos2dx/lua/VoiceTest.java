package org.cocos2dx.lua;

import static org.cocos2dx.lua.Phone.app;
import static org.cocos2dx.lua.Phone.lua;
import static org.cocos2dx.lua.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void voice(String json) throws InterruptedException {
        LuaJavaBridge.callVoiceChat(json);
        Phone.settle(0);
    }

    private static String record(long ms) throws InterruptedException {
        voice("{\"func\":\"start_record\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        voice("{\"func\":\"stop_record\"}");
        return lua().isEmpty() ? null : lua().get(lua().size() - 1);
    }

    @Test
    public void recordPlayAndDownload() throws Exception {
        AppActivity game = Phone.game();
        String folder = LuaJavaBridge.getVoicePath(game);
        voice("{\"func\":\"start_record\"}");
        assertNull(ShadowToast.getTextOfLatestToast());

        voice("{\"func\":\"init_yaya\",\"appid\":\"42\"}");
        assertFalse(Phone.log("hccq").stream().anyMatch(m -> m.startsWith("yunva login fail")));
        String stop = record(1200);
        assertTrue(stop, stop.matches("0:voiceRecordStop;1200;" + folder + "[^;]+\\.amr;\\d+"));
        String path = stop.split(";")[2];
        // A 500 ms take adds no line, so the last line is still the 1200 ms stop, and a toast
        // reports the take as too short.
        assertEquals(stop, record(500));
        assertEquals("你说话的时间太短了，请重新输入语音！", ShadowToast.getTextOfLatestToast());
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        voice("{\"func\":\"start_record\"}");
        assertEquals("请开启系统录音权限！", ShadowToast.getTextOfLatestToast());

        // The expected line names the path without ?t=1, so the query must be dropped before the
        // file is looked up; index 1 follows the record stop line at index 0.
        voice("{\"func\":\"play_voice\",\"url\":\"" + path + "?t=1\",\"flag\":\"f1\"}");
        assertEquals("0:voicePlaySucc;f1;" + path, lua().get(1));
        voice("{\"func\":\"stop_voice\"}");
        voice("{\"func\":\"play_voice\",\"url\":\"" + folder + "none.amr\",\"flag\":\"f2\"}");
        assertTrue(lua().get(2).startsWith("0:voicePlayFail;f2;"));

        File assets = tmp.newFolder();
        Files.write(new File(assets, "hi.amr").toPath(), "amr".getBytes());
        GameServer server = Phone.server(assets);
        try {
            // hi.amr is not in the voice folder yet, so playing it first downloads it, which gives
            // the download and play lines at indexes 3 and 4, and the server logs the path without
            // the query.
            voice("{\"func\":\"play_voice\",\"url\":\"http://127.0.0.1:18765/assets/hi.amr?t=1\",\"flag\":\"f3\"}");
            waitFor(() -> lua().size() == 5);
            assertEquals(Arrays.asList("0:voiceDownloadSucc;" + folder + "hi.amr;f3;ok", "0:voicePlaySucc;f3;" + folder + "hi.amr"),
                    lua().subList(3, 5));
            assertEquals(Arrays.asList("/assets/hi.amr"), server.served());
        } finally {
            server.stop();
        }
    }
}
