/*
 * Runs a crash zip upload end to end. ZipProxy submits a request for a temp zip and its cfg, a
 * MockWebServer receives the multipart POST, and the test checks three things: the form fields,
 * the callback, and whether the files remain. setUp points ConfigCore at the server, allows any
 * network, makes Wi-Fi active, and writes a cfg with crash_time one minute in the past and two
 * plain fields.
 */
package com.netease.androidcrashhandler.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.dev.downloader.utils.UniBaseUtilTest;
import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.zip.ZipProxy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetZipRequestTest {
    /**
     * The request must use exactly this boundary; body() checks it in the Content-Type header and
     * between the parts.
     */
    private static final String BOUNDARY = "--------------------------THISISFORMBOUNDARY";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Each callback is recorded as status and zip name, so tests can check both how many ran and
     * with what values.
     */
    private final List<String> callbacks = new ArrayList<>();
    private File zip;
    private File cfg;

    @Before
    public void setUp() throws Exception {
        server.start();
        ConfigCore.getInstance().setmUploadUrl(server.url("/upload").toString());
        ConfigCore.getInstance().setmWifiOnly(false);
        UniBaseUtilTest.connect(app, ConnectivityManager.TYPE_WIFI);
        zip = File.createTempFile("crash", ".zip", app.getCacheDir());
        Files.write(zip.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        cfg = new File(zip + ".cfg");
        // crash_time lies one minute back so that the uploaded elapsed time can be bounded below.
        writeCfg("{crash_time: " + (System.currentTimeMillis() - 60000) + ", a: '1', b: '2'}");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void writeCfg(String json) throws Exception {
        Files.write(cfg.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private int upload() throws Exception {
        // get waits up to ten seconds on the upload thread and returns the request's Integer
        // result; a null Future for a zip still in flight would throw here.
        return ZipProxy.getInstance().uploadZip(zip.getPath(),
                (status, zipFileName) -> callbacks.add(status + " " + zipFileName)).get(10, TimeUnit.SECONDS);
    }

    /**
     * Builds one form field in multipart layout: boundary line, Content-Disposition, blank line,
     * value, CRLF.
     */
    private static String field(String name, String value) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    private String body() throws Exception {
        // takeRequest waits up to one second and returns null if nothing arrived, which fails the
        // next line.
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("multipart/form-data; boundary=" + BOUNDARY, request.getHeader("Content-Type"));
        String body = request.getBody().readUtf8();
        // The zip part must come last, named by the full zip path and holding the five file bytes,
        // followed by the closing boundary.
        assertTrue(body.endsWith("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"zipfile\"; filename=\""
                + zip + "\"\r\nContent-Type:application/octet-stream\r\n\r\nhello\r\n--" + BOUNDARY + "--\r\n"));
        return body;
    }

    @Test
    public void zipAndCfgAreUploadedAndDeletedOn200() throws Exception {
        // A transid put into the kit's shared params must come back as a form field.
        NTCrashHunterKit.sharedKit().getmCurrentParamsInfo().getmParamsJson().put("transid", "t-42");
        server.enqueue(new MockResponse().setBody("ok"));
        // A 200 response gives the result 1.
        assertEquals(1, upload());

        String body = body();
        assertTrue(body.startsWith("--" + BOUNDARY + "\r\n"));
        assertTrue(body.contains(field("a", "1")));
        assertTrue(body.contains(field("b", "2")));
        // The expected digest is fixed because setUp always writes the same file content.
        assertTrue(body.contains(field("zip_md5", "5d41402abc4b2a76b9719d911017c592")));
        assertTrue(body.contains(field("transid", "t-42")));
        Matcher crashTime = Pattern.compile("name=\"crash_time\"\r\n\r\n(\\d+)\r\n").matcher(body);
        assertTrue(crashTime.find());
        long elapsed = Long.parseLong(crashTime.group(1));
        // crash_time is sent as elapsed milliseconds: the cfg time lies one minute back, so the
        // value is at least 60000, and the 120000 bound leaves a minute for the run.
        assertTrue(elapsed >= 60000 && elapsed < 120000);
        // After a 200, the zip and cfg are deleted and the callback gets status 200 with the zip
        // path.
        assertFalse(zip.exists());
        assertFalse(cfg.exists());
        assertEquals(List.of("200 " + zip), callbacks);
    }

    @Test
    public void failedUploadsKeepTheFiles() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        upload();
        body();
        // A 500 still calls back with its status, but both files are kept.
        assertEquals(List.of("500 " + zip), callbacks);
        assertTrue(zip.exists() && cfg.exists());

        // The same zip is uploaded again without changeZipUploadStatus, which works only because
        // the failed upload released its in-flight mark; the refused connection adds no callback
        // and keeps the files.
        server.shutdown();
        upload();
        assertEquals(1, callbacks.size());
        assertTrue(zip.exists() && cfg.exists());
    }

    @Test
    public void nothingIsSentWithoutAnAllowedNetwork() throws Exception {
        // With no active network, the upload still returns 1 but sends nothing and calls back
        // nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(1, upload());

        // Wi-Fi only with a mobile network active must also send nothing.
        ConfigCore.getInstance().setmWifiOnly(true);
        UniBaseUtilTest.connect(app, ConnectivityManager.TYPE_MOBILE);
        // Clears the in-flight mark so the second uploadZip call is not refused.
        ZipProxy.getInstance().changeZipUploadStatus(zip.getPath());
        assertEquals(1, upload());
        assertEquals(0, server.getRequestCount());
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void aCrashTimeThatIsNoNumberSendsOnlyTheFile() throws Exception {
        // A non-numeric crash_time drops every cfg field, so the body starts directly with the
        // zipfile part.
        writeCfg("{crash_time: 'yesterday', a: '1'}");
        server.enqueue(new MockResponse());
        upload();
        assertTrue(body().startsWith("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"zipfile\""));
    }
}
