/*
 * Runs the whole save flow once under Robolectric and prints the session status after each step:
 * sign in, upload two saves, list them, download one back, then unlock and show an achievement.
 * Results arrive through callbacks and background tasks that finish on the main looper. Each step
 * therefore idles that looper or polls with waitFor before the next one relies on the session no
 * longer being busy.
 */
package com.brarilio.cloudsaves;

import static com.brarilio.cloudsaves.CloudSavesTest.achievement;
import static com.brarilio.cloudsaves.CloudSavesTest.options;
import static com.brarilio.cloudsaves.CloudSavesTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, as an example: run it with mvn -B test -Dtest=CloudSavesExample. It signs in,
 * uploads two saves, lists them, downloads one, unlocks an achievement and shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSavesExample {
    @Test
    public void run() throws Exception {
        // Sends Android log output to the console, so the achievements overlay's log lines appear
        // beside the printed statuses.
        ShadowLog.stream = System.out;
        final AmazonGameCircleSession session = new AmazonGameCircleSession(
                Robolectric.buildActivity(CoronaActivity.class).setup().get());
        final AmazonWhispersync whispersync = new AmazonWhispersync(session);
        File folder = Files.createTempDirectory("cloudsaves").toFile();

        session.signIn();
        // signIn returns while the session is still SIGNING_IN; idling the main looper runs the
        // posted ready callback, so the printed status is SIGNED_IN.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("signed in: " + session.getStatus());

        for (String name : new String[] {"slot1", "slot2"}) {
            File f = new File(folder, name);
            Files.write(f.toPath(), ("progress of " + name).getBytes("UTF-8"));
            whispersync.uploadData(options(name, f.getPath(), "The game saved in " + name));
            // The upload runs in the background, so the loop waits until the session is no longer
            // busy before it reuses the session for the next slot.
            waitFor(() -> !session.getStatus().isBusy());
            System.out.println("uploaded " + name + ": " + session.getStatus());
        }

        final Map<String, Object> none = new HashMap<String, Object>();
        // getSaveList answers null until a listing is ready, so it is polled here before the loop
        // iterates over it.
        waitFor(() -> whispersync.getSaveList(none) != null);
        for (SaveInfo save : whispersync.getSaveList(none)) {
            System.out.println("listed " + save.getName() + ", \"" + save.getDescription() + "\", " + save.getTimestamp());
        }

        File downloaded = new File(folder, "downloaded");
        whispersync.downloadData(options("slot2", downloaded.getPath(), null));
        waitFor(() -> !session.getStatus().isBusy());
        // Read only after the session has stopped being busy, because the background download
        // writes this file.
        byte[] data = Files.readAllBytes(downloaded.toPath());
        System.out.println("downloaded slot2: " + Arrays.toString(data) + " \"" + new String(data, "UTF-8") + "\": " + session.getStatus());

        session.unlockAchievement(achievement("first save"));
        session.showAchievements();
        System.out.println("achievements shown: " + session.getStatus());
    }
}
