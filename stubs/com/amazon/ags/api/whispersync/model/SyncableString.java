// Stand-in for Amazon GameCircle, which no registry serves; not the real one.
package com.amazon.ags.api.whispersync.model;

import java.util.HashMap;
import java.util.Map;

public class SyncableString {
    private String mValue;
    private Map<String, String> mMetadata = new HashMap<String, String>();
    private long mTimestamp;

    /** Keeps the value and its metadata, with the time of the call in milliseconds since the epoch. */
    public synchronized void set(String value, Map<String, String> metadata) {
        mValue = value;
        mMetadata = new HashMap<String, String>(metadata);
        mTimestamp = System.currentTimeMillis();
    }

    public synchronized String getValue() {
        return mValue;
    }

    public synchronized Map<String, String> getMetadata() {
        return mMetadata;
    }

    public synchronized long getTimestamp() {
        return mTimestamp;
    }
}
