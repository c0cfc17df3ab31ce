/*
 * Sends a NetRequest as one HTTP POST through HttpURLConnection and hands the result back to the
 * request itself. The request writes its own body into the connection's stream through
 * onInterruptHandle. onResponseHandle then runs after the attempt, getting null when an
 * IOException was caught anywhere from opening the connection to reading the status.
 */
package com.netease.androidcrashhandler.net;

import com.netease.androidcrashhandler.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NetProxy {
    private static final NetProxy sInstance = new NetProxy();

    public static NetProxy getInstance() {
        return sInstance;
    }

    /**
     * POSTs the request's body to its address; a connection that fails hands a null response on.
     */
    public void sendRequest(NetRequest request) {
        NetResponse response = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getmUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getmHeaderMap().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Closing the output stream here ends the body before getResponseCode sends the
            // request and reads the status.
            try (OutputStream os = connection.getOutputStream()) {
                request.onInterruptHandle(request.getmUrl(), os);
            }
            int status = connection.getResponseCode();
            // Codes of 400 and up take the error stream because getInputStream throws for them; a
            // 500, for example, gives a response built on the error stream.
            response = new NetResponse(status,
                    status < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            LogUtils.i("trace", "NetProxy [sendRequest] Exception=" + e);
        }
        // The response is handled before disconnect, so onResponseHandle must read the stream now;
        // after disconnect it may be closed.
        request.onResponseHandle(response);
        if (null != connection) {
            connection.disconnect();
        }
    }
}
