/*
 * Holds process-wide download settings in static state: a map of per-client options (bandwidth
 * limit and an HTTP response cache), plus a shared mode, an HTTP/2 switch and a
 * background-keepalive flag. init must run first, because it creates optionsMap and the default
 * cache path that every later call relies on. set applies a JSON object's "appendoptions" block to
 * the "append" client and its "options" block to the named client, then logs the result. Clients
 * are created on first lookup. Callers poll isCacheChanged and fetch the cache with getCache,
 * which clears that flag, while get(JSONObject) writes the current settings back out as JSON.
 */
package com.dev.downloader.model;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.constant.Version;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.StringUtil;
import com.netease.ntunisdk.kas.DaemonUtil;
import okhttp3.Cache;
import okhttp3.Protocol;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalOptions {
    private static final String TAG = "GlobalOptions";

    /**
     * Null until init runs; keys are client names, with "default" standing in for null or empty
     * names.
     */
    public static HashMap<String, ClientOptions> optionsMap;

    /**
     * Per-client settings. cacheChanged is raised whenever cacheInternal is replaced or dropped,
     * and cleared by getCache.
     */
    public static final class ClientOptions {
        public int netlimit = 0;

        public boolean cacheChanged = false;

        public Cache cacheInternal = null;
    }

    /**
     * 524288 bytes; any nonzero netlimit below this is reset to 0.
     */
    private static final int MIN_NETLIMIT  = 1024 * 512;

    /**
     * None doubles as the "no match" result when parsing a mode string, so "none" can never be set
     * as the mode.
     */
    public enum Mode {
        None("none"),
        Low("low"),
        Default("default"),
        High("high"),
        Extreme("extreme");

        public String value;

        Mode(String value){
            this.value = value;
        }
    }

    public static Mode mode = Mode.Default;

    private static boolean h2Enable = true;
    /**
     * If a file with this name exists in the app's external files directory at init, HTTP/2 starts
     * disabled.
     */
    private static final String H2CloseFileName = "orbit_h2_close";
    private static final List<Protocol> quic_all = Arrays.asList(Protocol.QUIC, Protocol.HTTP_2, Protocol.HTTP_1_1);
    private static final List<Protocol> h1_1 = Collections.singletonList(Protocol.HTTP_1_1);

    private static String defaultCacheFolderPath = null;

    public static void init(Context context) {
        if (new File(context.getExternalFilesDir(null), H2CloseFileName).isFile()) {
            h2Enable = false;
        }
        defaultCacheFolderPath = new File(context.getExternalCacheDir(), "orbit.response.cache").getPath();
        optionsMap = new HashMap<>();
        optionsMap.put("default", new ClientOptions());
    }

    public static void set(String clientName, JSONObject json) throws JSONException {
        setClientOptions("append", "appendoptions", json);
        setClientOptions(clientName, "options", json);

        print();
    }

    private static ClientOptions get(String clientName) {
        // The lookup also creates and stores an entry for an unknown name, so even read-only
        // callers add clients to the map.
        clientName = TextUtils.isEmpty(clientName)  ? "default" : clientName;
        if (!optionsMap.containsKey(clientName)) {
            ClientOptions options = new ClientOptions();
            optionsMap.put(clientName, options);
        }

        return optionsMap.get(clientName);
    }

    private static void setClientOptions(String clientName, String optionKey, JSONObject json){
        JSONObject obj = json.optJSONObject(optionKey);
        if(null == obj){
            return;
        }

        ClientOptions options = get(clientName);

        // Set netlimit
        final int netlimit = obj.optInt("netlimit", -999);
        // -999 is the sentinel for a missing key, so an absent netlimit leaves the current value
        // untouched. For example, 1000 or -5 both fail the minimum check and become 0, while 0 and
        // 524288 are stored as given.
        if (-999 != netlimit) {
            if (0 != netlimit && MIN_NETLIMIT > netlimit) {
                LogUtil.w(TAG, "netlimit should not be less than " + MIN_NETLIMIT + ", but passed " + netlimit + ". netlimit reset to 0 now");
                options.netlimit = 0;
            } else {
                options.netlimit = netlimit;
            }
        }

        // Set cache
        JSONObject cache = obj.optJSONObject("cache");
        if (cache != null) {
            long capacity = cache.optLong("capacity");
            // A missing capacity reads as 0, which disables the cache even when "enable" is true.
            boolean enable = cache.optBoolean("enable") && capacity > 0;
            boolean clean = cache.optBoolean("clean");
            // Without a "path" key this falls back to the folder computed in init.
            File path = new File(cache.optString("path", defaultCacheFolderPath));
            if (enable) {
                changeIfNeed(options, path, capacity, clean);
            } else {
                // Dropping the cache sets cacheChanged, so a poller sees a null cache on its next
                // getCache.
                if (options.cacheInternal != null) {
                    if (clean) {
                        cleanCache(options.cacheInternal);
                    }
                    options.cacheInternal = null;
                    options.cacheChanged = true;
                } else if (clean) {
                    // No cache is held here, so a temporary one over path is opened only to evict
                    // its files, and closed again.
                    try (Cache tempCache = new Cache(path, 1)) {
                        cleanCache(tempCache);
                    } catch (IOException e) {
                        LogUtil.w(TAG, "cache.close: " + e);
                    }
                }
            }
        }

        // The "append" client only takes netlimit and cache. Mode, h2, resolve and backgroundalive
        // are read only from the named client's "options" block.
        if ("append".equalsIgnoreCase(clientName)) {
            return;
        }

        // Set mode
        String newMode = obj.optString("mode").toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(newMode)) {
            Mode findMode = Mode.None;
            for (Mode next : Mode.values()){
               if(TextUtils.equals(next.value, newMode)){
                   findMode = next;
               }
            }

            if (Mode.None != findMode) {
                GlobalOptions.mode = findMode;
                // The new mode is passed on to Worker only when a real mode was matched.
                Worker.changeMode(mode);
            }
        }

        // Every non-append options block sets this, defaulting to true when "h2" is absent, so it
        // overrides whatever init derived from the marker file.
        h2Enable = obj.optBoolean("h2", true);

        // Set resolve
        JSONObject resolve = obj.optJSONObject("resolve");
        if(null != resolve){
            Iterator<String> keys = resolve.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String ip = resolve.optString(key);
                // Each host key maps to a single address string, wrapped in a one-element array.
                HttpDnsModel2.update(key, new String[]{ip});
            }
        }

        if(obj.has("backgroundalive")){
            boolean backgroundAlive = obj.optBoolean("backgroundalive");
            // Nothing happens unless the value differs from the current flag. If DaemonUtil.init
            // reports failure, the flag falls back to false.
            if (kasEnable != backgroundAlive) {
                kasEnable = backgroundAlive;
                if (kasEnable) {
                    if (!DaemonUtil.init(ContextRef.getInstance(null).get())) {
                        kasEnable = false;
                        LogUtil.e(TAG, "kas disabled");
                    }
                } else {
                    DaemonUtil.disable();
                }
            }
        }
    }

    /**
     * The existing cache is cleaned before the comparison, so a clean request works even when
     * nothing else changes. A new Cache is built only when there is none, or the directory
     * (compared case-insensitively) or the capacity differs. Otherwise the old cache is kept and
     * cacheChanged stays as it was.
     */
    private static void changeIfNeed(ClientOptions options, File path, long capacity, boolean clean) {
        if (clean && options.cacheInternal != null) {
            cleanCache(options.cacheInternal);
        }
        if (options.cacheInternal == null
                || !options.cacheInternal.directory().getPath().equalsIgnoreCase(path.getPath())
                || options.cacheInternal.maxSize() != capacity) {
            options.cacheInternal = new Cache(path, capacity);
            if (clean) {
                cleanCache(options.cacheInternal);
            }
            options.cacheChanged = true;
        }
    }

    /**
     * Accepts null, and logs rather than propagates eviction failures, so callers can clean
     * unconditionally.
     */
    private static void cleanCache(Cache cache) {
        if (cache != null) {
            try {
                cache.evictAll();
            } catch (IOException e) {
                LogUtil.w(TAG, "cache.evict: " + e);
            }
        }
    }

    /**
     * Writes the settings into obj: the default client's netlimit and mode under "options", then
     * each other client's netlimit under its name plus "options". For example, "append" is written
     * as "appendoptions", the same key set reads it from.
     */
    public static void get(JSONObject obj) throws JSONException {
        if(null == obj){
            return;
        }

        obj.putOpt("filename", "__DOWNLOAD_OPTIONS__");
        obj.putOpt("filepath", "__DOWNLOAD_OPTIONS__");
        obj.putOpt("type", "global");
        obj.putOpt("code", 0);
        obj.putOpt("version", Version.value);
        obj.putOpt("error", "");


        // Reading "default" also creates it if the map lacks it.
        ClientOptions options = get("default");
        JSONObject toOptions = new JSONObject();
        toOptions.putOpt("netlimit", options.netlimit);
        toOptions.putOpt("mode", mode.value);
        obj.putOpt("options", toOptions);

        for(Map.Entry<String, ClientOptions> entry : optionsMap.entrySet()){
            String key = entry.getKey();

            if(StringUtil.equalsIgnoreCase(key, "default")){
                continue;
            }

            options = entry.getValue();
            JSONObject entryObj = new JSONObject();
            entryObj.putOpt("netlimit", options.netlimit);
            obj.putOpt(key + "options", entryObj);
        }
    }

    /**
     * A positive netlimit is logged at warning level so active throttling stands out.
     */
    private static void print(String name, ClientOptions options) {
        String s = name + "{netlimit: " + options.netlimit + ", cache: " + cache2String(options)
                + "}";
        if (options.netlimit > 0) {
            LogUtil.w(TAG, s);
        } else {
            LogUtil.i(TAG, s);
        }
    }

    public static void print() {
        for (Map.Entry<String, ClientOptions> entry : optionsMap.entrySet()) {
            print(entry.getKey(), entry.getValue());
        }
        LogUtil.i(TAG, "mode: " + mode + ", h2: " + h2Enable + ", version: " + Version.value + ", backgroundalive: " + kasEnable);
        LogUtil.i(TAG, "UA: " + Version.UA);
    }

    /**
     * Tracks whether DaemonUtil keepalive is active; changed only through the "backgroundalive"
     * option.
     */
    public static boolean kasEnable = false;

    static public List<Protocol> getProtocols() {
        // Offers QUIC, HTTP/2 and HTTP/1.1 when h2 is enabled, otherwise HTTP/1.1 alone.
        return h2Enable ? quic_all : h1_1;
    }

    /**
     * Formats as "enabled#size#directory". For example, a 1048576-byte cache in /c gives
     * "true#1048576#/c", and no cache gives "false##". The name lookup may create the client.
     */
    public static String cache2String(String name) {
        ClientOptions options = get(name);
        if (options.cacheInternal == null) {
            return "false##";
        } else {
            return "true#" + options.cacheInternal.maxSize() + "#" + options.cacheInternal.directory();
        }
    }

    public static String cache2String(ClientOptions options) {
        if (options.cacheInternal == null) {
            return "false##";
        } else {
            return "true#" + options.cacheInternal.maxSize() + "#" + options.cacheInternal.directory();
        }
    }

    /**
     * Clearing cacheChanged here means isCacheChanged reports true only until the next getCache,
     * so callers should check the flag before fetching the cache.
     */
    public static Cache getCache(String name) {
       ClientOptions options = get(name);
        options.cacheChanged = false;
        return options.cacheInternal;
    }

    public static boolean isCacheChanged(String name) {
        ClientOptions options = get(name);
        return options.cacheChanged;
    }

    public static int getNetLimit(String name) {
        ClientOptions options = get(name);
        return options.netlimit;
    }

}
