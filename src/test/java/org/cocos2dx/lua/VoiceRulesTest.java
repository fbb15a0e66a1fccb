package org.cocos2dx.lua;

import static org.cocos2dx.lua.Phone.lua;
import static org.cocos2dx.lua.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recognizeDownloadUploadAndClearCache() throws Exception {
        AppActivity game = Phone.game();
        String folder = LuaJavaBridge.getVoicePath(game);
        File assets = tmp.newFolder();
        File clip = new File(assets, "clip.amr");
        Files.write(clip.toPath(), "amr".getBytes());
        // Only the first URL names a file the served folder holds; the second one drives the HTTP
        // 404 cases.
        String url = "http://127.0.0.1:18765/assets/clip.amr";
        String missing = "http://127.0.0.1:18765/assets/none.amr";
        GameServer server = Phone.server(assets);
        try {
            LuaJavaBridge.callVoiceChat("{\"func\":\"init_yaya\",\"appid\":\"42\"}");
            LuaJavaBridge.callVoiceChat("{\"func\":\"recognize_file\",\"url\":\"" + clip + "\",\"flag\":\"a\"}");
            waitFor(() -> lua().size() == 1);
            LuaJavaBridge.callVoiceChat("{\"func\":\"recognize_file\",\"url\":\"/none.amr\",\"flag\":\"b\"}");
            waitFor(() -> lua().size() == 2);
            LuaJavaBridge.callVoiceChat("{\"func\":\"recognize_url\",\"url\":\"" + url + "\",\"flag\":\"c\"}");
            waitFor(() -> lua().size() == 3);
            LuaJavaBridge.callVoiceChat("{\"func\":\"recognize_url\",\"url\":\"" + missing + "\",\"flag\":\"d\"}");
            waitFor(() -> lua().size() == 4);
            LuaJavaBridge.callVoiceChat("{\"func\":\"download_file\",\"url\":\"" + missing + "\",\"flag\":\"e\"}");
            waitFor(() -> lua().size() == 5);
            // A successful download adds two lines, the download and then a play of the saved
            // copy, so the count goes from 5 to 7 rather than 6.
            LuaJavaBridge.callVoiceChat("{\"func\":\"download_file\",\"url\":\"" + url + "\",\"flag\":\"f\"}");
            waitFor(() -> lua().size() == 7);
            // Without a url this call must add nothing, since the expected list has no line for
            // flag g and the count only reaches 9 through h and i.
            LuaJavaBridge.callVoiceChat("{\"func\":\"recognize_url\",\"flag\":\"g\"}");
            LuaJavaBridge.uploadFile(clip.getPath(), "h");
            LuaJavaBridge.uploadFile("/none.amr", "i");
            waitFor(() -> lua().size() == 9);
            // Download targets are the voice folder plus the URL's last path segment, which is why
            // both download lines name folder plus none.amr or clip.amr.
            assertEquals(Arrays.asList(
                    "0:voiceRecognizeSucc;file://" + clip + ";a;",
                    "0:voiceRecognizeFail;file:///none.amr;b;file can't be read: /none.amr",
                    "0:voiceRecognizeSucc;" + url + ";c;",
                    "0:voiceRecognizeFail;" + missing + ";d;HTTP 404",
                    "0:voiceDownloadFail;" + folder + "none.amr;e;HTTP 404",
                    "0:voiceDownloadSucc;" + folder + "clip.amr;f;ok",
                    "0:voicePlaySucc;f;" + folder + "clip.amr",
                    "0:voiceUploadSucc;file://" + clip + ";h;ok",
                    "0:voiceUploadFail;;i;file missing: /none.amr"), lua());

            assertTrue(new File(folder, "clip.amr").isFile());
            LuaJavaBridge.clearCache();
            assertEquals(0, new File(folder).list().length);
        } finally {
            server.stop();
        }
    }
}
