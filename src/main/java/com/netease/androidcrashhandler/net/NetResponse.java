/*
 * An immutable pair of an HTTP status and the body stream NetProxy opened for it. The stream
 * belongs to the live connection, so it must be read inside onResponseHandle.
 */
package com.netease.androidcrashhandler.net;

import java.io.InputStream;

public class NetResponse {
    private final int mStatusCode;
    private final InputStream mInputStream;

    public NetResponse(int statusCode, InputStream inputStream) {
        mStatusCode = statusCode;
        mInputStream = inputStream;
    }

    public int getmStatusCode() {
        return mStatusCode;
    }

    public InputStream getmInputStream() {
        return mInputStream;
    }
}
