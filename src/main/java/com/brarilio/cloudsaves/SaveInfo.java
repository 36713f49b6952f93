package com.brarilio.cloudsaves;

/**
 * One save in the cloud: its name, its description and when it was written.
 */
public class SaveInfo {
    private final String mName;
    private final String mDescription;
    /**
     * Milliseconds since the epoch; the tests check it against System.currentTimeMillis around the
     * upload.
     */
    private final long mTimestamp;

    public SaveInfo(String name, String description, long timestamp) {
        mName = name;
        mDescription = description;
        mTimestamp = timestamp;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
