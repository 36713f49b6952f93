// Stand-in for Amazon GameCircle, which no registry serves; not the real one. It keeps each
// achievement's progress, and its overlay logs them in place of GameCircle's screen.
package com.amazon.ags.api.achievements;

import java.util.Map;
import java.util.TreeMap;

public class AchievementsClient {
    private final Map<String, Float> mProgress = new TreeMap<String, Float>();

    public synchronized void updateProgress(String achievementId, float percentComplete) {
        mProgress.put(achievementId, percentComplete);
    }

    public synchronized void showAchievementsOverlay() {
        for (Map.Entry<String, Float> e : mProgress.entrySet()) {
            android.util.Log.d("Achievements", e.getKey() + ": " + e.getValue());
        }
    }
}
