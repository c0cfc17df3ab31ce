/*
 * One shared kit instance holds two things: the Context that RetroRampageApp.onCreate sets, and a
 * params JSON object that callers fill. Until setContext runs, getContext returns null and
 * WifiCore's network checks fail on it. The upload test puts a transid into these params and
 * expects it back as a form field of the upload.
 */
package com.netease.androidcrashhandler;

import android.content.Context;

import org.json.JSONObject;

/**
 * The crash kit's entry: its params and the application Context that the start hands it.
 */
public class NTCrashHunterKit {
    private static final NTCrashHunterKit sKit = new NTCrashHunterKit();
    private final ParamsInfo mCurrentParamsInfo = new ParamsInfo();
    private Context mContext;

    public static NTCrashHunterKit sharedKit() {
        return sKit;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public ParamsInfo getmCurrentParamsInfo() {
        return mCurrentParamsInfo;
    }

    public static class ParamsInfo {
        private final JSONObject mParamsJson = new JSONObject();

        public JSONObject getmParamsJson() {
            return mParamsJson;
        }
    }
}
