/*
 * Robolectric tests of TencentOSSModule's page methods, driving each jsmethod with JSON arguments
 * and reading its callbacks from one queue. Before each test a new module is loaded and a local
 * VodServer on a free port is set as vod.host; after each test the page is cleaned and the server
 * stopped. next() waits up to ten seconds for one callback, and last() skips start and progress
 * events, keeping their progress values, to reach the final one. Test files hold random bytes
 * seeded by their size, so their content and progress steps repeat from run to run.
 */
package com.dorrobex.tencentoss;

import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.internal.ModuleOwner;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import vod.VodServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TencentOSSModuleTest {
    /**
     * The region is written in capitals and isHttps is false; the upload test asserts an http URL
     * with ap-guangzhou for these arguments.
     */
    private static final String INIT = "{appid:'125', region:'AP-Guangzhou', secretId:'id', secretKey:'key', isHttps:false}";

    private final BlockingQueue<JSONObject> callbacks = new LinkedBlockingQueue<JSONObject>();
    private final ModuleOwner owner = new ModuleOwner() {
        @Override
        public void callback(UZModuleContext context, JSONObject ret, JSONObject err, boolean delete) {
            // An error object takes the place of ret, so successes and failures come through one
            // queue in the order they arrive.
            callbacks.add(err != null ? err : ret);
        }
    };
    private final List<String> progress = new ArrayList<String>();
    private TencentOSSModule module;
    private File dir;
    private HttpServer vod;

    @Before
    public void loadModule() throws Exception {
        module = new TencentOSSModule(new UZWebView(RuntimeEnvironment.getApplication()));
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        vod = VodServer.start(0);
        // Set before any call, since TXUGCPublish reads the property on every post.
        System.setProperty("vod.host", "http://127.0.0.1:" + vod.getAddress().getPort());
    }

    @After
    public void closePage() {
        module.onClean();
        vod.stop(0);
    }

    private UZModuleContext args(String json) {
        return new UZModuleContext(json, owner);
    }

    private JSONObject next() throws InterruptedException {
        JSONObject callback = callbacks.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", callback);
        return callback;
    }

    // the first callback after the start and progress events, whose progress is kept
    private JSONObject last() throws InterruptedException {
        progress.clear();
        JSONObject callback = next();
        // Events named onStart, onProgress or Progress are skipped; any other evenType, or none,
        // ends the loop and that callback is returned.
        while (callback.optString("evenType").matches("onStart|onProgress|Progress")) {
            if (callback.has("progress")) {
                progress.add(callback.optString("progress"));
            }
            callback = next();
        }
        return callback;
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each file of a given size hold the same bytes on every run.
        new Random(size).nextBytes(bytes);
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    @Test
    public void initUploadServiceRunsOncePerPage() throws Exception {
        module.jsmethod_initUploadService(args("{appid:'125', region:'ap-beijing', secretId:'id'}"));
        // secretKey is missing here, so init is refused; after a successful init, a second one on
        // the same page is refused too.
        assertEquals("appid,secretId,region or secretKey is null", next().getString("msg"));
        module.jsmethod_initUploadService(args(INIT));
        assertTrue(next().getBoolean("status"));
        module.jsmethod_initUploadService(args(INIT));
        assertEquals("已经初始化", next().getString("msg"));

        // onClean lets init run again; the URL asserted below shows an unknown region ending up as
        // ap-beijing and https used when isHttps is left out.
        module.onClean();
        module.jsmethod_initUploadService(args("{appid:'125', region:'Mars-1', secretId:'id', secretKey:'key', token:'t'}"));
        assertTrue(next().getBoolean("status"));
        module.jsmethod_uploadFile(args("{bucketName:'b', cosPath:'t.bin', srcPath:'" + file("t.bin", 10) + "'}"));
        assertEquals("https://b-125.cos.ap-beijing.myqcloud.com/t.bin", last().getString("AccessUrl"));
    }

    @Test
    public void uploadThenDownloadGivesBackTheSameBytes() throws Exception {
        File src = file("a.bin", 150000);
        module.jsmethod_initUploadService(args(INIT));
        next();
        module.jsmethod_uploadFile(args("{bucketName:'b', cosPath:'dir/a.bin', srcPath:'file://" + src + "'}"));
        JSONObject done = last();
        assertEquals("onSuccess", done.getString("evenType"));
        // 150000 bytes go in 65536-byte chunks: 65536/150000 gives 43.69, 131072/150000 gives
        // 87.38, and the last 18928 bytes bring it to 100.00.
        assertEquals(Arrays.asList("43.69", "87.38", "100.00"), progress);
        assertEquals("http://b-125.cos.ap-guangzhou.myqcloud.com/dir/a.bin", done.getString("AccessUrl"));

        module.jsmethod_downloadFile(args("{bucketName:'b', cosPath:'dir/a.bin', savePath:'fs://a.out'}"));
        assertEquals("onSuccess", last().getString("evenType"));
        File saved = new File(module.makeRealPath("fs://a.out"));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void transfersReportTheirErrors() throws Exception {
        // Before init the upload is refused before its arguments are looked at; the
        // missing-argument and missing-file messages only appear after init.
        module.jsmethod_uploadFile(args("{bucketName:'b', cosPath:'x', srcPath:'/no/such.bin'}"));
        assertEquals("未初始化下载服务", next().getString("msg"));
        module.jsmethod_initUploadService(args(INIT));
        next();
        module.jsmethod_uploadFile(args("{bucketName:'b', cosPath:'x'}"));
        assertEquals("bucketName、 cosPath or srcPath  is null", next().getString("msg"));
        module.jsmethod_uploadFile(args("{bucketName:'b', cosPath:'x', srcPath:'/no/such.bin'}"));
        assertEquals("srcPath file is not find", next().getString("msg"));

        // a failed download leaves no old file at an fs:// save path
        File old = new File(module.makeRealPath("fs://old.bin"));
        // The file exists before the download, so its absence afterwards shows the failed download
        // removed it.
        assertTrue(old.createNewFile());
        module.jsmethod_downloadFile(args("{bucketName:'b', cosPath:'none', savePath:'fs://old.bin'}"));
        JSONObject fail = last();
        assertEquals("onFail", fail.getString("evenType"));
        // The message is the NoSuchKey text raised by CosXmlService when the object is not in the
        // bucket folder.
        assertEquals("NoSuchKey: none", fail.getString("Message"));
        assertFalse(old.exists());
    }

    @Test
    public void getRealPathCopiesAssetsAndStripsFileScheme() throws Exception {
        File copy = module.getRealPath("file:///android_asset/images/android-logo-mask.png");
        assertEquals(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "android-logo-mask.png"), copy);
        assertTrue(copy.length() > 0);
        assertEquals(new File("/data/a.mp4"), module.getRealPath("file:///data/a.mp4"));
    }

    @Test
    public void uploadMp4FileReportsEachPublishToItsCaller() throws Exception {
        File video = file("clip.mp4", 100000);
        File cover = file("cover.jpg", 500);
        module.jsmethod_uploadMp4File(args("{signature:'s', videoPath:'" + video + "', coverImagePath:'" + cover + "'}"));
        JSONObject upload = last().getJSONObject("upload");
        // Only the video reports progress: 65536 of 100000 bytes gives 65, so the percentage is
        // cut to a whole number, then 100; the cover upload passes no progress listener.
        assertEquals(Arrays.asList("65", "100"), progress);
        assertEquals(0, upload.getInt("retCode"));
        assertTrue(upload.getString("videoURL").endsWith("/clip.mp4"));
        assertTrue(upload.getString("coverURL").endsWith("/cover.jpg"));

        module.jsmethod_uploadMp4File(args("{signature:'s', videoPath:'" + video + "'}"));
        JSONObject second = last().getJSONObject("upload");
        assertEquals(0, second.getInt("retCode"));
        // Each publish gets its own fileId from the server, and each result reaches the context of
        // the call that started it.
        assertNotEquals(upload.getString("videoId"), second.getString("videoId"));
    }

    @Test
    public void uploadMp4FileReportsItsErrors() throws Exception {
        // A cancel before any publish is refused with this message.
        module.jsmethod_cancleUploadMp4(args(null));
        assertEquals("uploadFile not start", next().getString("msg"));
        module.jsmethod_uploadMp4File(args("{videoPath:'/no/such.mp4'}"));
        assertEquals("signature is not null", next().getString("msg"));
        module.jsmethod_uploadMp4File(args("{signature:'s'}"));
        assertEquals("videoPath is not null", next().getString("msg"));
        module.jsmethod_uploadMp4File(args("{signature:'s', videoPath:'/no/such.mp4'}"));
        assertEquals("videoPath file is not find", next().getString("msg"));

        // A port that was opened and then closed has nothing listening, so the apply post fails
        // with a ConnectException whose text the callback carries.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("vod.host", "http://127.0.0.1:" + closed.getLocalPort());
        module.jsmethod_uploadMp4File(args("{signature:'s', videoPath:'" + file("clip.mp4", 10) + "'}"));
        JSONObject upload = last().getJSONObject("upload");
        assertNotEquals(0, upload.getInt("retCode"));
        assertTrue(upload.getString("descMsg").contains("Connect"));
        // Once a publish has run, cancel reports status true even though nothing is in flight.
        module.jsmethod_cancleUploadMp4(args(null));
        assertTrue(next().getBoolean("status"));
    }
}
