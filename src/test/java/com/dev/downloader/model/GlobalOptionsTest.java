/*
 * Checks GlobalOptions.set against what GlobalOptions, Worker and HttpDnsModel2 report afterwards.
 * Each set passes JSON for a named client: options apply to that client, and appendoptions to the
 * client the test reads back as append. The tests then read back net limits, mode and pool size,
 * the per-client response cache, the protocol list, pinned addresses and the background flag.
 * GlobalOptions state is static, so each set builds on the ones before it within a test.
 */
package com.dev.downloader.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dev.downloader.thread.Worker;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GlobalOptionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * org.json's lenient parser accepts the unquoted keys and single quotes used in these strings;
     * a malformed string fails the test before GlobalOptions sees it.
     */
    private static void set(String clientName, String json) throws Exception {
        GlobalOptions.set(clientName, new JSONObject(json));
    }

    @Test
    public void optionsAreSetAndReadBack() throws Exception {
        set("x", "{options: {netlimit: 1048576, mode: 'High'}, appendoptions: {netlimit: 600000}}");
        JSONObject out = new JSONObject();
        // get fills the object it is given, adding fixed descriptive fields beside the option
        // blocks.
        GlobalOptions.get(out);
        assertEquals("__DOWNLOAD_OPTIONS__", out.getString("filename"));
        assertEquals("__DOWNLOAD_OPTIONS__", out.getString("filepath"));
        assertEquals("global", out.getString("type"));
        assertEquals(0, out.getInt("code"));
        assertEquals("3.8.10", out.getString("version"));
        assertEquals("", out.getString("error"));
        // The general block reports netlimit 0, while client x's limit of 1048576 appears under
        // xoptions, the client name followed by options.
        assertEquals(0, out.getJSONObject("options").getInt("netlimit"));
        // 'High' comes back as high, so modes are matched without regard to case and reported in
        // lower case.
        assertEquals("high", out.getJSONObject("options").getString("mode"));
        assertEquals(600000, out.getJSONObject("appendoptions").getInt("netlimit"));
        assertEquals(1048576, out.getJSONObject("xoptions").getInt("netlimit"));
        assertEquals(1048576, GlobalOptions.getNetLimit("x"));
        // High means four threads, set on the shared Worker pool.
        assertEquals(4, Worker.pool.getMaximumPoolSize());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GlobalOptions");
        // The newest line logged under the GlobalOptions tag must be the user agent string.
        assertEquals("UA: Orbit/3.8.10 (android 15)", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void netlimitAndModeRules() throws Exception {
        set("x", "{options: {netlimit: 1000, mode: 'extreme'}}");
        // A netlimit of 1000 reads back as 0, while the 524288 set below is kept.
        assertEquals(0, GlobalOptions.getNetLimit("x"));
        // extreme gives five core threads.
        assertEquals(5, Worker.pool.getCorePoolSize());

        set("x", "{options: {netlimit: 524288, mode: 'LOW'}}");
        set("x", "{options: {mode: 'none'}}");
        set("x", "{options: {mode: 'fastest'}}");
        // The two later sets name unknown modes and give no netlimit, yet the 524288 limit and Low
        // mode from the earlier set both remain.
        assertEquals(524288, GlobalOptions.getNetLimit("x"));
        assertEquals(GlobalOptions.Mode.Low, GlobalOptions.mode);
        // Going from five threads down to two exercises Worker's shrinking order, where core size
        // is set before maximum.
        assertEquals(2, Worker.pool.getMaximumPoolSize());

        // The append client takes netlimit and cache only.
        set("x", "{appendoptions: {netlimit: 0, mode: 'high', h2: false, resolve: {'c.example': '127.0.0.4'}}}");
        // The append block's mode, h2 and resolve entries have no effect: the mode stays Low, all
        // three protocols stay, and the host gets no pinned address.
        assertEquals(GlobalOptions.Mode.Low, GlobalOptions.mode);
        assertEquals(3, GlobalOptions.getProtocols().size());
        assertNull(HttpDnsModel2.lookup("c.example"));
        assertEquals(0, GlobalOptions.getNetLimit("append"));
    }

    @Test
    public void responseCachePerClient() throws Exception {
        // The cache directory lies under the app's cache dir, so the JSON carries an absolute
        // path.
        File dir = new File(app.getCacheDir(), "responses");
        String cacheJson = "{options: {cache: {enable: true, capacity: 1048576, path: '" + dir + "'}}}";
        set("x", cacheJson);
        // isCacheChanged reports the new settings until getCache builds the cache, then reads
        // false.
        assertTrue(GlobalOptions.isCacheChanged("x"));
        Cache cache = GlobalOptions.getCache("x");
        assertEquals(dir, cache.directory());
        assertEquals(1048576, cache.maxSize());
        assertFalse(GlobalOptions.isCacheChanged("x"));
        // cache2String joins enable, capacity and path with #.
        assertEquals("true#1048576#" + dir, GlobalOptions.cache2String("x"));

        set("x", cacheJson);
        // Setting an identical cache block is not a change, and getCache hands back the very same
        // Cache object.
        assertFalse(GlobalOptions.isCacheChanged("x"));
        assertSame(cache, GlobalOptions.getCache("x"));

        // One response with max-age 600 is fetched through the cache so that it holds an entry for
        // clean to remove.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=600").setBody("cached"));
        new OkHttpClient.Builder().cache(cache).build()
                .newCall(new Request.Builder().url(server.url("/")).build()).execute().body().string();
        server.shutdown();
        assertEquals(1, cache.writeSuccessCount());
        set("x", cacheJson.replace("enable", "clean: true, enable"));
        // clean: true empties the existing cache, so its size drops to 0 after the single write.
        assertEquals(0, cache.size());

        set("x", "{options: {cache: {enable: false}}}");
        // Turning the cache off counts as a change, and client x is left without a cache, shown as
        // false## with capacity and path empty.
        assertTrue(GlobalOptions.isCacheChanged("x"));
        assertNull(GlobalOptions.getCache("x"));
        assertEquals("false##", GlobalOptions.cache2String("x"));

        set("y", "{options: {cache: {enable: true, path: '" + dir + "'}}}");
        // Client y gives an enabled cache with a path but no capacity, and gets no cache.
        assertNull(GlobalOptions.getCache("y"));
    }

    @Test
    public void h2CanBeTurnedOffBySetOrMarkerFile() throws Exception {
        // The default order is QUIC, then HTTP/2, then HTTP/1.1.
        List<Protocol> all = Arrays.asList(Protocol.QUIC, Protocol.HTTP_2, Protocol.HTTP_1_1);
        List<Protocol> h1 = Arrays.asList(Protocol.HTTP_1_1);
        assertEquals(all, GlobalOptions.getProtocols());
        set("x", "{options: {h2: false}}");
        // h2: false leaves only HTTP/1.1, and the next set without h2 restores the full list.
        assertEquals(h1, GlobalOptions.getProtocols());
        set("x", "{options: {}}");
        assertEquals(all, GlobalOptions.getProtocols());

        // The marker file in the external files dir turns HTTP/2 off when init runs again, but a
        // later set without h2 still brings the full list back.
        assertTrue(new File(app.getExternalFilesDir(null), "orbit_h2_close").createNewFile());
        GlobalOptions.init(app);
        assertEquals(h1, GlobalOptions.getProtocols());
        set("x", "{options: {}}");
        assertEquals(all, GlobalOptions.getProtocols());
    }

    @Test
    public void resolvePinsEachHostToItsAddress() throws Exception {
        set("x", "{options: {resolve: {'a.example': '127.0.0.2', 'b.example': '127.0.0.3'}}}");
        // Each host maps to a one-element array holding its own address.
        assertArrayEquals(new String[]{"127.0.0.2"}, HttpDnsModel2.lookup("a.example"));
        assertArrayEquals(new String[]{"127.0.0.3"}, HttpDnsModel2.lookup("b.example"));
    }

    @Test
    public void backgroundAliveStartsAndStopsTheDaemon() throws Exception {
        set("x", "{options: {backgroundalive: true}}");
        // backgroundalive true sets kasEnable, and false clears it.
        assertTrue(GlobalOptions.kasEnable);
        set("x", "{options: {backgroundalive: false}}");
        assertFalse(GlobalOptions.kasEnable);
    }
}
