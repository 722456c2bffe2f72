/*
 * Finds every activity in this package that resolves for a MAIN/LAUNCHER intent and builds each
 * one through setup. A ServiceHost keeps the services and audio tracks running while it waits for
 * each screen's track list, then prints the screen's title and its track titles.
 */
package com.ObviLix.sansinternet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, kept out of the test run: every screen that the manifest lists under
 * MAIN / LAUNCHER, started under Robolectric as Android starts it from its entry, with its
 * services and the tracks on the stand-in audio host. Prints each screen's title and the
 * titles it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        try (ServiceHost host = new ServiceHost()) {
            // Made bindable before any screen is created, so a screen that binds the cache service
            // while starting gets its binder.
            host.bindable(AudioCacheService.class);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
                // A copy of the MAIN intent made explicit for this entry, with NEW_TASK as a
                // launcher sends it.
                Intent launch = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                // Every launcher entry must be this class or a subclass; otherwise the cast
                // throws.
                Audioplayer_1581110571_37f991d637 screen =
                        (Audioplayer_1581110571_37f991d637) Robolectric.buildActivity(type, launch).setup().get();
                // Waits while the host delivers starts and runs the looper, with the host's 20 s
                // limit.
                host.until("the track list", () -> !ScreensTest.titles(screen).isEmpty());
                System.out.println(screen.getTitle() + ":");
                for (String title : ScreensTest.titles(screen)) {
                    System.out.println("  " + title);
                }
            }
        }
    }
}
