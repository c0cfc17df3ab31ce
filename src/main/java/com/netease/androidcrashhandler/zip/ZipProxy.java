/*
 * Queues crash zip uploads on one background thread, so they run one after another. Each call
 * builds a NetZipRequest from four things: the zip name, the JSON of its cfg file, the upload
 * address from ConfigCore and the caller's callback. It then submits the request, and the returned
 * Future yields the request's Integer result. A zip's name stays in the in-flight set until
 * changeZipUploadStatus removes it, and a repeat call before then is refused.
 */
package com.netease.androidcrashhandler.zip;

import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.net.NetCallbackImpl;
import com.netease.androidcrashhandler.net.NetZipRequest;
import com.netease.androidcrashhandler.util.LogUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Starts crash zip uploads in the background, one at a time per zip.
 */
public class ZipProxy {
    private static final ZipProxy sInstance = new ZipProxy();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Concurrent set, because uploadZip may be called from any thread while the upload thread
     * clears entries.
     */
    private final Set<String> mUploadingZips = ConcurrentHashMap.newKeySet();

    public static ZipProxy getInstance() {
        return sInstance;
    }

    /**
     * Sends the zip with its cfg, "<zip>.cfg" beside it; null where that zip is already in flight.
     */
    public Future<Integer> uploadZip(String zipFileName, NetCallbackImpl callback) {
        // add returns false for a name already present, so the check and the claim happen in one
        // atomic step and two racing calls cannot both submit one zip.
        if (!mUploadingZips.add(zipFileName)) {
            LogUtils.i("trace", "ZipProxy [uploadZip] already uploading " + zipFileName);
            return null;
        }
        NetZipRequest request = new NetZipRequest();
        request.setmZipFileName(zipFileName);
        // A missing or malformed cfg is only logged: setCfgFileContent is then never called, and
        // the request is still sent.
        try {
            byte[] cfg = Files.readAllBytes(new File(zipFileName + ".cfg").toPath());
            request.setCfgFileContent(new JSONObject(new String(cfg, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtils.i("trace", "ZipProxy [uploadZip] cfg Exception=" + e);
        }
        // The address is read on every call, so a changed upload URL applies to later uploads, and
        // a null one is passed on as it is.
        request.setmUrl(ConfigCore.getInstance().getmUploadUrl());
        request.setmNetCallbackImpl(callback);
        return mExecutor.submit(request);
    }

    public void changeZipUploadStatus(String zipFileName) {
        mUploadingZips.remove(zipFileName);
    }
}
