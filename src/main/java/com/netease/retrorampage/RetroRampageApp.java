package com.netease.retrorampage;

import android.app.Application;

import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.utils.ContextRef;
import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.ntunisdk.modules.api.ModulesManager;

/**
 * The app's start: hands the application Context to the parts that need it.
 */
public class RetroRampageApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ContextRef.getInstance(this);
        GlobalOptions.init(this);
        NTCrashHunterKit.sharedKit().setContext(this);
        ModulesManager.getInst().init(this);
    }
}
