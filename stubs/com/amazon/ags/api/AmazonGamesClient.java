// Stand-in for Amazon GameCircle, which no registry serves; not the real one. There is no
// service to sign in to: the one client is handed to the callback on the main looper.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static final AmazonGamesClient sClient = new AmazonGamesClient();
    private static final WhispersyncClient sWhispersyncClient = new WhispersyncClient();
    private final AchievementsClient mAchievementsClient = new AchievementsClient();

    /**
     * Never reports onServiceNotReady, which GameCircle can; activity and features go unused.
     */
    public static void initialize(Activity activity, final AmazonGamesCallback callback,
            EnumSet<AmazonGamesFeature> features) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onServiceReady(sClient);
            }
        });
    }

    public static WhispersyncClient getWhispersyncClient() {
        return sWhispersyncClient;
    }

    public AchievementsClient getAchievementsClient() {
        return mAchievementsClient;
    }

    /** Nothing is held for the player here, so there is nothing to free. */
    public void release() {
    }
}
