/*
 * Checks the session's sign-in states and the whispersync store's uploads, listings and downloads
 * under Robolectric. Each test gets a fresh activity, session and store from setUp. Service
 * callbacks and background tasks complete on the main looper, so tests either idle it directly or
 * poll with waitFor. Helpers build the AttributeValue option maps that the store reads (savename,
 * filename, savedesc, disableSignIn, achievementId) and the temporary files to upload. Small
 * subclasses of the store override the sync events to simulate throttling and failed syncs.
 */
package com.brarilio.cloudsaves;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.whispersync.model.SyncableString;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.ansca.corona.CoronaActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CloudSavesTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so upload and download
     * files never outlive a test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    AmazonGameCircleSession mSession;
    AmazonWhispersync mWhispersync;

    @Before
    public void setUp() {
        // A new session starts SIGNED_OUT, so each test signs in itself when it needs a
        // connection.
        mSession = new AmazonGameCircleSession(Robolectric.buildActivity(CoronaActivity.class).setup().get());
        mWhispersync = new AmazonWhispersync(mSession);
    }

    /** Idles the main looper until the condition holds, so that the tasks' onPostExecute run. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 1000 times with a 5 ms sleep each, about five seconds plus idle time.
        // Every round idles the main looper so that the onPostExecute callbacks of finished
        // background tasks run.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that is still false after the last
        // round fails the test instead of returning quietly.
        assertTrue(condition.call());
    }

    static Map<String, Object> options(String savename, String filename, String savedesc) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("savename", new AttributeValue(savename));
        options.put("filename", new AttributeValue(filename));
        // A null description leaves the key out entirely, so tests can exercise uploads and
        // downloads that carry no savedesc.
        if (savedesc != null) {
            options.put("savedesc", new AttributeValue(savedesc));
        }
        return options;
    }

    void signIn() {
        mSession.signIn();
        // Runs the ready callback that the client's initialize posted, which takes the session
        // from SIGNING_IN to SIGNED_IN.
        shadowOf(Looper.getMainLooper()).idle();
    }

    File file(byte[] data) throws Exception {
        File f = mFolder.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    void upload(String savename, byte[] data, String savedesc) throws Exception {
        // Asserts that the upload was accepted, then waits until the session is no longer busy, so
        // later steps see the stored data.
        assertTrue(mWhispersync.uploadData(options(savename, file(data).getPath(), savedesc)));
        waitFor(() -> !mSession.getStatus().isBusy());
    }

    @Test
    public void signInWaitsForTheService() {
        mSession.signIn();
        assertEquals(Status.SIGNING_IN, mSession.getStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Status.SIGNED_IN, mSession.getStatus());

        // Calls the not-ready callback directly with a null reason; this is expected to move a
        // signed-in session to UNKNOWN_ERROR.
        mSession.onServiceNotReady(null);
        assertEquals(Status.UNKNOWN_ERROR, mSession.getStatus());
    }

    @Test
    public void signOutKeepsTheClientForDisconnect() {
        // Before any sign-in there is nothing to disconnect, so disconnect returns false and the
        // status stays SIGNED_OUT.
        assertFalse(mSession.disconnect());
        assertEquals(Status.SIGNED_OUT, mSession.getStatus());

        signIn();
        mSession.signOut();
        assertEquals(Status.SIGNED_OUT, mSession.getStatus());
        // signOut resets the status, but disconnect still returns true, so whatever sign-in
        // obtained is kept for disconnect to release.
        assertTrue(mSession.disconnect());
    }

    @Test
    public void uploadStoresTheFileAsBase64WithItsDescription() throws Exception {
        signIn();
        File f = file(new byte[] {1, 2, 3});
        assertTrue(mWhispersync.uploadData(options("upload", f.getPath(), "level 1")));
        // uploadData returns as soon as the background transfer starts, leaving the status
        // UPLOADING.
        assertEquals(Status.UPLOADING, mSession.getStatus());
        waitFor(() -> !mSession.getStatus().isBusy());

        assertEquals(Status.SIGNED_IN, mSession.getStatus());
        // A successful upload is expected to delete the local file.
        assertFalse(f.exists());
        SyncableString save = AmazonGamesClient.getWhispersyncClient().getGameData().getLatestString("upload");
        // The stored value is the file's bytes in Base64, and decoding it gives back 1, 2, 3.
        assertArrayEquals(new byte[] {1, 2, 3}, Base64.decode(save.getValue(), Base64.DEFAULT));
        assertEquals("level 1", save.getMetadata().get("description"));

        upload("upload", new byte[] {4}, null);
        // getLatestString returns the same object on every call, so the string fetched earlier now
        // shows the metadata of the second upload. That upload had no savedesc, so the metadata
        // holds the default text.
        assertEquals("Save file for an unregistered user", save.getMetadata().get("description"));
    }

    @Test
    public void saveListShowsEachUploadedSave() throws Exception {
        signIn();
        long before = System.currentTimeMillis();
        upload("list1", new byte[] {1}, "first");
        Map<String, Object> options = new HashMap<String, Object>();
        // The first call starts building a listing and returns null; a later call returns the set
        // once it is ready.
        assertNull(mWhispersync.getSaveList(options));
        waitFor(() -> mWhispersync.getSaveList(options) != null);
        assertSave(mWhispersync.getSaveList(options), "list1", "first", before);

        upload("list2", new byte[] {2}, "second");
        // After another upload the next call returns null again until a new listing is ready, and
        // that listing holds both saves.
        assertNull(mWhispersync.getSaveList(options));
        waitFor(() -> mWhispersync.getSaveList(options) != null);
        assertSave(mWhispersync.getSaveList(options), "list1", "first", before);
        assertSave(mWhispersync.getSaveList(options), "list2", "second", before);
        assertEquals(Status.SIGNED_IN, mSession.getStatus());
    }

    static void assertSave(Set<SaveInfo> saves, String name, String description, long after) {
        for (SaveInfo save : saves) {
            if (save.getName().equals(name)) {
                assertEquals(description, save.getDescription());
                // Each timestamp is taken when the string is set, so it lies between the moment
                // before the uploads and now. For example, with before at 1000 and a save at 1003,
                // the save passes.
                assertTrue(save.getTimestamp() >= after && save.getTimestamp() <= System.currentTimeMillis());
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void downloadWritesTheUploadedBytes() throws Exception {
        signIn();
        upload("download", new byte[] {7, 8, 9}, "d");
        File f = new File(mFolder.getRoot(), "downloaded");
        assertTrue(mWhispersync.downloadData(options("download", f.getPath(), null)));
        assertEquals(Status.DOWNLOADING, mSession.getStatus());
        waitFor(() -> !mSession.getStatus().isBusy());

        assertEquals(Status.SIGNED_IN, mSession.getStatus());
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(f.toPath()));

        File missing = new File(mFolder.getRoot(), "missing");
        // A save that was never uploaded is still accepted. The transfer then ends in
        // UNKNOWN_ERROR and creates no file.
        assertTrue(mWhispersync.downloadData(options("never uploaded", missing.getPath(), null)));
        waitFor(() -> !mSession.getStatus().isBusy());
        assertEquals(Status.UNKNOWN_ERROR, mSession.getStatus());
        assertFalse(missing.exists());
    }

    @Test
    public void throttledSyncReadsTheLocalData() throws Exception {
        signIn();
        upload("throttled", new byte[] {5}, "t");
        // Both sync events report throttling instead, to check that a throttled sync still reads
        // the data held locally.
        AmazonWhispersync throttled = new AmazonWhispersync(mSession) {
            public void onAlreadySynchronized() {
                onThrottled();
            }

            public void onFirstSynchronize() {
                onThrottled();
            }
        };
        File f = new File(mFolder.getRoot(), "throttled");
        assertTrue(throttled.downloadData(options("throttled", f.getPath(), null)));
        waitFor(() -> !mSession.getStatus().isBusy());
        assertEquals(Status.SIGNED_IN, mSession.getStatus());
        assertArrayEquals(new byte[] {5}, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void transfersAreRefusedWhileBusy() throws Exception {
        // Without idling, the session stays SIGNING_IN, which counts as busy. Every operation is
        // therefore refused (false for transfers, null for the listing), and the status is left
        // unchanged.
        mSession.signIn();
        Map<String, Object> options = options("busy", file(new byte[] {1}).getPath(), null);
        assertFalse(mWhispersync.uploadData(options));
        assertFalse(mWhispersync.downloadData(options));
        assertNull(mWhispersync.getSaveList(options));
        assertEquals(Status.SIGNING_IN, mSession.getStatus());
    }

    @Test
    public void signedOutTransfersSignInUnlessDisabled() throws Exception {
        Map<String, Object> options = options("out", file(new byte[] {1}).getPath(), null);
        // A numeric 1 in disableSignIn keeps a signed-out operation from starting a sign-in.
        options.put("disableSignIn", new AttributeValue().withN("1"));
        assertFalse(mWhispersync.uploadData(options));
        assertFalse(mWhispersync.downloadData(options));
        assertNull(mWhispersync.getSaveList(options));
        assertEquals(Status.SIGNED_OUT, mSession.getStatus());

        // A 0 value, or a missing key, makes a signed-out operation start a sign-in, while the
        // call itself still returns false or null.
        options.put("disableSignIn", new AttributeValue().withN("0"));
        assertFalse(mWhispersync.uploadData(options));
        assertEquals(Status.SIGNING_IN, mSession.getStatus());
        // Lets the sign-in finish before signOut, so each following case starts again from
        // SIGNED_OUT.
        shadowOf(Looper.getMainLooper()).idle();

        mSession.signOut();
        options.remove("disableSignIn");
        assertFalse(mWhispersync.downloadData(options));
        assertEquals(Status.SIGNING_IN, mSession.getStatus());
        shadowOf(Looper.getMainLooper()).idle();

        mSession.signOut();
        assertNull(mWhispersync.getSaveList(options));
        assertEquals(Status.SIGNING_IN, mSession.getStatus());
    }

    @Test
    public void failedSyncReadsNothing() throws Exception {
        signIn();
        upload("failed", new byte[] {1}, "f");
        // Both sync events report failure, so any sync this store starts fails with a null reason.
        AmazonWhispersync failing = new AmazonWhispersync(mSession) {
            public void onAlreadySynchronized() {
                onSyncFailed(null);
            }

            public void onFirstSynchronize() {
                onSyncFailed(null);
            }
        };
        File f = new File(mFolder.getRoot(), "failed");
        // Set directly on the package-visible field.
        failing.mIsDataAvailable = true;

        // a download after an earlier sync event synchronizes again, and so sees its failure
        assertTrue(failing.downloadData(options("failed", f.getPath(), null)));
        waitFor(() -> !mSession.getStatus().isBusy());
        assertEquals(Status.NETWORK_FAILURE, mSession.getStatus());
        assertFalse(f.exists());

        // Signing in again replaces the error status, so the listing below starts from SIGNED_IN.
        signIn();
        Map<String, Object> options = new HashMap<String, Object>();
        assertNull(failing.getSaveList(options));
        // Waits on the field itself: after the failed sync the listing is expected to hold an
        // empty set while the status stays NETWORK_FAILURE.
        waitFor(() -> failing.mSaves != null);

        assertTrue(failing.mSaves.isEmpty());
        assertEquals(Status.NETWORK_FAILURE, mSession.getStatus());
    }

    static Map<String, Object> achievement(String id) {
        // An immutable one-entry map holding the achievement id as a string AttributeValue.
        return Collections.<String, Object>singletonMap("achievementId", new AttributeValue(id));
    }

    /** What the achievements overlay listed. */
    static List<String> overlay() {
        List<String> shown = new ArrayList<String>();
        // Each overlay line reads as the id, a colon and the progress, for example "first save:
        // 100.0". ShadowLog keeps the lines from every earlier call in the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Achievements")) {
            shown.add(item.msg);
        }
        return shown;
    }

    @Test
    public void unlockedAchievementsShowAtFullProgress() {
        signIn();
        // Unlocking is expected to set the progress to 100 percent, which the overlay prints as
        // 100.0.
        mSession.unlockAchievement(achievement("first save"));
        mSession.unlockAchievement(achievement("first load"));
        mSession.showAchievements();
        assertTrue(overlay().contains("first save: 100.0"));
        assertTrue(overlay().contains("first load: 100.0"));
    }

    @Test
    public void nothingIsUnlockedWhileSignedOut() {
        // While signed out, both the unlock and the overlay are expected to do nothing, so no line
        // is logged.
        mSession.unlockAchievement(achievement("signed out"));
        mSession.showAchievements();
        assertTrue(overlay().isEmpty());

        signIn();
        mSession.showAchievements();
        // After sign-in, the unlock attempted while signed out must still be missing from the
        // overlay.
        assertFalse(overlay().contains("signed out: 100.0"));
    }
}
