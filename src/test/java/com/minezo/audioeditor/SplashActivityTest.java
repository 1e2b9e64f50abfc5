/*
 * Drives SplashActivity through its three permission outcomes: granted up front, asked and then
 * granted, and denied. Each case reads the shadow activity's next started intent to see where the
 * splash went, and checks that the splash finishes itself. The granted case then builds
 * HomeActivity from that same intent and checks its first fragment. The denied case also feeds the
 * same denied answer to SplashScreen, after its video ends, and to HomeActivity.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withPermissionsSplashStartsHomeShowingLanding() {
        // Granting before setup() means no request comes first, so the first started intent must
        // already be HomeActivity.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AudioShop_Constants.PERMISSIONS_BASIC);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building HomeActivity from next keeps any extras the splash put on the intent, so it
        // starts as the splash would start it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        AppRun.idle();
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Landing);
        // A plain start must not add the ContactUs fragment.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("ContactUs"));
    }

    @Test
    public void withoutPermissionsSplashAsksThenMovesOnFromTheResult() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(splash);
        // With nothing granted, setup() must request exactly the basic permission set, and
        // Robolectric records that request with its code.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(AudioShop_Constants.PERMISSIONS_BASIC, request.requestedPermissions);
        // The first started intent is the system permission screen. Nothing else may start until a
        // result arrives, so the second read is null.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());

        // One PERMISSION_GRANTED entry per requested permission, answered under the request's own
        // code, as the system would answer it.
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** Where storage is denied the library folder cannot be made: the app goes on to HomeActivity. */
    @Test
    public void aDeniedStorageGoesHomeWithoutRestartingTheProcess() {
        HomeActivity home = AppRun.start();
        // External storage points at a folder under the cache dir that is never created, so the
        // last assertion can show that no activity created it.
        Shadows.shadowOf(home.getApplication()).denyPermissions(AudioShop_Constants.PERMISSIONS_BASIC);
        ShadowEnvironment.setExternalStorageDirectory(new File(home.getCacheDir(), "denied").toPath());
        int[] denied = new int[AudioShop_Constants.PERMISSIONS_BASIC.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SplashScreen video = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The video's end is simulated by calling its completion listener directly. The VideoView
        // is the first child of the LinearLayout content view.
        Shadows.shadowOf((VideoView) ((LinearLayout) Shadows.shadowOf(video).getContentView()).getChildAt(0))
                .getOnCompletionListener().onCompletion(null);
        // Each of the three activities gets the same denied answer, and each must still start
        // HomeActivity and finish.
        for (Activity activity : new Activity[]{splash, video, home}) {
            ShadowActivity shadow = Shadows.shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // An activity that asked has its permission-screen intent read off first, so the next
            // read is the activity it starts.
            if (request != null) assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
            // An activity that never asked is answered under the basic request code.
            int code = request == null ? AudioShop_Constants.REQUEST_CODE_PERMISSION_BASIC : request.requestCode;
            activity.onRequestPermissionsResult(code, AudioShop_Constants.PERMISSIONS_BASIC, denied);
            assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
        // The folder must still be absent after all three denied results.
        assertFalse(new File(home.getCacheDir(), "denied").exists());
    }
}
