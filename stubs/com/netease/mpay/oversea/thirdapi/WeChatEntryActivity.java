/*
 * Stand-in for the WeChat sign-in SDK's entry activity, a sign-in service that is not rebuilt
 * here: it finishes once created.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.os.Bundle;

public class WeChatEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
