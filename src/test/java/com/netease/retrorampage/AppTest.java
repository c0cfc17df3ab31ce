/*
 * Checks the app under Robolectric. RetroRampageApp must be the application class, and its
 * onCreate must hand the Context to ContextRef and the crash kit. The package must declare two
 * permissions, and the WXEntryActivity entry must resolve, be exported and finish at once.
 */
package com.netease.retrorampage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;

import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.utils.ContextRef;
import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.retrorampage.wxapi.WXEntryActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsAndHandsOnItsContext() throws Exception {
        assertTrue(app instanceof RetroRampageApp);
        // Passing null reads the stored Context without replacing it.
        assertSame(app, ContextRef.getInstance(null).get());
        assertSame(app, NTCrashHunterKit.sharedKit().getContext());
        // After init, a null client name gives net limit 0.
        assertEquals(0, GlobalOptions.getNetLimit(null));

        Set<String> declared = new HashSet<>();
        // With GET_PERMISSIONS, permissions lists the permissions the package declares itself, not
        // the ones it requests.
        for (PermissionInfo permission : app.getPackageManager()
                .getPackageInfo("com.netease.retrorampage", PackageManager.GET_PERMISSIONS).permissions) {
            declared.add(permission.name);
        }
        assertTrue(declared.contains(Manifest.permission.ngpush));
        assertTrue(declared.contains(Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION));
    }

    @Test
    public void weChatEntryResolvesAndFinishes() {
        Intent intent = new Intent().setClassName("com.netease.retrorampage",
                "com.netease.retrorampage.wxapi.WXEntryActivity");
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(WXEntryActivity.class.getName(), resolved.activityInfo.name);
        assertTrue(resolved.activityInfo.exported);
        // setup drives the activity through create, start and resume, and finish has been called
        // by then.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }
}
