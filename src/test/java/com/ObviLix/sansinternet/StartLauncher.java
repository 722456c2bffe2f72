package com.ObviLix.sansinternet;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, kept out of the test run: the launcher screen that the manifest names,
 * started under Robolectric as Android starts it, with its services and the tracks on the
 * stand-in audio host. Prints the titles the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        try (ServiceHost host = new ServiceHost()) {
            host.bindable(AudioCacheService.class);
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Audioplayer_1581110571_37f991d637 screen =
                    (Audioplayer_1581110571_37f991d637) Robolectric.buildActivity(launcher, launch).setup().get();
            host.until("the track list", () -> !ScreensTest.titles(screen).isEmpty());
            System.out.println(screen.getTitle() + ":");
            for (String title : ScreensTest.titles(screen)) {
                System.out.println("  " + title);
            }
        }
    }
}
