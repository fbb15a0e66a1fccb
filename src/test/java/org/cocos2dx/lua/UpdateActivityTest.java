/*
 * Runs UpdateActivity against a local GameServer that serves app info and asset files from a
 * temporary folder. The tests cover no network, current and malformed versions, a new client,
 * downloads on and off Wi-Fi, failed writes and archives, and the back key. Each test either waits
 * for AppActivity to be started or for an alert. The After method stops the server and empties
 * UpdateActivity's static pending collections, which would otherwise carry one test's unfinished
 * work into the next.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.Phone.app;
import static org.cocos2dx.lua.Phone.dialog;
import static org.cocos2dx.lua.Phone.texts;
import static org.cocos2dx.lua.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.utils.YileUtil;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GameServer server;
    private UpdateActivity update;
    private Intent started;

    /** On a phone a failed update ends with 退出, and its pending files go with the process. */
    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        for (String pending : Arrays.asList("updateList", "unzipList")) {
            Field field = UpdateActivity.class.getDeclaredField(pending);
            field.setAccessible(true);
            Object value = field.get(null);
            // The two fields differ in type, one a Map and one a List, so each is cleared through
            // its own interface.
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                ((List<?>) value).clear();
            }
        }
    }

    private void launch() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    private void waitForGame() throws InterruptedException {
        // The lambda stores each polled intent in started, so the class check below sees the one
        // that ended the wait.
        waitFor(() -> (started = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
    }

    private String text(String id) {
        // Looks the view up by resource name and returns the first text shown under it.
        return Phone.texts(update.findViewById(update.getResources().getIdentifier(id, "id", update.getPackageName()))).get(0);
    }

    /** Assets a.txt, sub/b.txt and libcocos2dlua.zip (holding src/main.lua, with no entry for src/). */
    private File assets() throws Exception {
        File dir = tmp.newFolder("assets");
        Files.write(new File(dir, "a.txt").toPath(), "same".getBytes());
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b.txt").toPath(), "new".getBytes());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only the file entry is written, so unzipping must create the src folder itself.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("src/main.lua"));
            zip.write("print('new')".getBytes());
        }
        Files.write(new File(dir, "libcocos2dlua.zip").toPath(), bytes.toByteArray());
        return dir;
    }

    private void waitForAlert(String message) throws InterruptedException {
        waitFor(() -> dialog() != null && texts(dialog()).contains(message));
    }

    private File upd(String name, String content) throws Exception {
        // Files under files/upd stand for assets already downloaded; the assertions below read
        // results from the same place.
        File file = new File(app().getFilesDir(), "upd/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void splashStartsTheUpdateScreenAndGoes() {
        MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
        // Advances the looper clock by one second, so the splash's delayed start of UpdateActivity
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(UpdateActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noNetworkSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertEquals(Arrays.asList("提示", "网络连接错误,请检查后重新打开游戏", "退出"), texts(dialog()));
    }

    @Test
    public void currentAssetsStartTheGameOnceAndShowTheVersions() throws Exception {
        YileUtil.setStringForKey(app(), "android-version-name", "1.0.0");
        YileUtil.setStringForKey(app(), "android-assets-version", "3");
        // Stored and served asset versions are both 3, so only appinfo is requested and nothing is
        // downloaded.
        server = Phone.server(assets()).setAssetsVersion("3");
        launch();
        assertEquals("游戏:1.0.0", text("game_version"));
        assertEquals("资源:3", text("resource_version"));
        waitForGame();
        Phone.settle(300);
        // After 300 ms more no second start has come, so the game is started exactly once.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(Arrays.asList("/dist/api/appinfo"), server.served());
    }

    @Test
    public void malformedAnswerStartsTheGameOnceAndKeepsTheVersion() throws Exception {
        YileUtil.setStringForKey(app(), "android-version-name", "1.0.0");
        YileUtil.setStringForKey(app(), "android-assets-version", "3");
        // With no assets version in the answer, the stored "3" is kept and the game still starts.
        server = Phone.server(assets()).setAssetsVersion(null);
        launch();
        waitForGame();
        Phone.settle(300);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("3", YileUtil.getStringForKey(app(), "android-assets-version", ""));
    }

    @Test
    public void noServerOrAnErrorPageStartsTheGame() throws Exception {
        launch();
        waitForGame();
        // Started only after the first launch, so that launch found nothing listening.
        HttpServer errorPage = Phone.errorPage();
        try {
            launch();
            waitForGame();
        } finally {
            errorPage.stop(0);
        }
    }

    @Test
    public void newClientOpensItsUrlInABrowser() throws Exception {
        // An update URL in the app info leads to the client-update dialog; 更新 opens the URL in a
        // browser.
        server = Phone.server(null).setUpdateUrl("http://127.0.0.1/game.apk");
        launch();
        waitFor(() -> dialog() != null);
        Dialog dialog = dialog();
        assertTrue(texts(dialog).containsAll(Arrays.asList("检查到游戏更新", "更新", "退出")));
        Phone.click(dialog, "更新");
        Phone.settle(0);
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/game.apk", browser.getDataString());
    }

    @Test
    public void newAssetsOnWifiDownloadOnlyWhatDiffersAndUnzip() throws Exception {
        YileUtil.setStringForKey(app(), "android-version-name", "1.0.0");
        // a.txt already matches the server copy and is not fetched; sub/b.txt differs and is.
        upd("a.txt", "same");
        upd("sub/b.txt", "old");
        server = Phone.server(assets()).setAssetsVersion("2");
        Phone.onWifi();
        launch();
        waitForGame();
        assertEquals(new HashSet<>(Arrays.asList("/dist/api/appinfo", "/assets/sub/b.txt", "/assets/libcocos2dlua.zip")),
                new HashSet<>(server.served()));
        assertEquals("new", new String(Files.readAllBytes(new File(app().getFilesDir(), "upd/sub/b.txt").toPath())));
        // The archive was unpacked into upd even though it has no entry for src/.
        assertTrue(new File(app().getFilesDir(), "upd/src/main.lua").isFile());
        assertEquals("2", YileUtil.getStringForKey(app(), "android-assets-version", ""));
        ProgressBar progress = update.findViewById(update.getResources().getIdentifier("update_progress", "id", update.getPackageName()));
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void offWifiAsksFirstAndANewVersionClearsOldAssets() throws Exception {
        // The stored version name 0.9 differs from the app's, and the stale file under upd is gone
        // before the dialog appears.
        YileUtil.setStringForKey(app(), "android-version-name", "0.9");
        YileUtil.setStringForKey(app(), "android-assets-version", "7");
        File stale = upd("old.lua", "old");
        server = Phone.server(assets()).setAssetsVersion("8");
        launch();
        waitFor(() -> dialog() != null);
        assertFalse(stale.exists());
        Dialog dialog = dialog();
        assertEquals("更新至8版本", texts(dialog).get(0));
        assertTrue(texts(dialog).get(1).matches("是否立即下载[0-9.]+KB更新？"));
        // Off Wi-Fi nothing is downloaded until the user agrees; the dialog gives the download
        // size in KB.
        assertEquals(Arrays.asList("/dist/api/appinfo"), server.served());
        Phone.click(dialog, "更新");
        waitForGame();
        assertEquals("8", YileUtil.getStringForKey(app(), "android-assets-version", ""));
    }

    @Test
    public void failedDownloadAsksToTryAgain() throws Exception {
        // Asset URLs point at a path the server does not have, so every download fails.
        server = Phone.server(assets()).setAssetUrl("http://127.0.0.1:" + Phone.port() + "/missing/");
        Phone.onWifi();
        launch();
        waitForAlert("资源下载失败,是否重试？");
        Dialog failed = dialog();
        Phone.click(failed, "重试");
        waitFor(() -> dialog() != failed && texts(dialog()).contains("资源下载失败,是否重试？"));
        // Exactly two requests reach /missing/ across the first attempt and the retry, and the
        // game is never started.
        assertEquals(2, server.served().stream().filter(path -> path.startsWith("/missing/")).count());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void fileThatCannotBeWrittenIsReportedNotFetchedAgain() throws Exception {
        YileUtil.setStringForKey(app(), "android-version-name", "1.0.0");
        // A file at sub/b.txt/x makes sub/b.txt a directory, so the downloaded b.txt cannot be
        // written there.
        upd("sub/b.txt/x", "in the way");
        server = Phone.server(assets());
        Phone.onWifi();
        launch();
        waitForAlert("资源下载失败,是否重试？");
        // The write failure ends in the retry alert after a single request for that file.
        assertEquals(1, server.served().stream().filter("/assets/sub/b.txt"::equals).count());
    }

    @Test
    public void brokenArchiveIsReportedAndFetchedAgainNextTime() throws Exception {
        byte[] zip = Files.readAllBytes(new File(assets(), "libcocos2dlua.zip").toPath());
        File dir = tmp.newFolder("broken");
        // A ZIP local header is 30 bytes plus the name, so the cut leaves two bytes of entry data
        // and unpacking fails.
        Files.write(new File(dir, "libcocos2dlua.zip").toPath(), Arrays.copyOf(zip, 30 + "src/main.lua".length() + 2));
        server = Phone.server(dir).setAssetsVersion("2");
        Phone.onWifi();
        launch();
        waitForAlert("资源解压失败,请重新打开游戏");
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(new File(app().getFilesDir(), "upd/libcocos2dlua.zip").exists());
        // The archive is deleted and version 2 is not stored, so the next launch downloads it
        // again; the default "0" keeps a missing key from matching.
        assertFalse("2".equals(YileUtil.getStringForKey(app(), "android-assets-version", "0")));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        server = Phone.server(null);
        launch();
        update.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back only asks; the update carries on, and the game still starts below.
        assertTrue(texts(dialog()).containsAll(Arrays.asList("提示", "资源尚未加载完毕,是否退出？", "继续", "退出")));
        waitForGame();
    }
}
