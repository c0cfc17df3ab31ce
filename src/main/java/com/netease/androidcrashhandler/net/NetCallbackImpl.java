package com.netease.androidcrashhandler.net;

/**
 * Told the outcome of an upload; the kit's caller hands it in.
 */
public interface NetCallbackImpl {
    void onNetCallback(int status, String zipFileName);
}
