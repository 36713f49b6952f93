// Stand-in for Amazon GameCircle, which no registry serves; not the real one.
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.whispersync.model.SyncableString;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameDataMap {
    private final Map<String, SyncableString> mStrings = new HashMap<String, SyncableString>();

    /** The string under name, a new empty one when there is none yet. */
    public synchronized SyncableString getLatestString(String name) {
        SyncableString s = mStrings.get(name);
        if (s == null) {
            s = new SyncableString();
            mStrings.put(name, s);
        }
        return s;
    }

    /** The names whose strings were set. */
    public synchronized Set<String> getLatestStringKeys() {
        Set<String> keys = new HashSet<String>();
        for (Map.Entry<String, SyncableString> e : mStrings.entrySet()) {
            if (e.getValue().getValue() != null) {
                keys.add(e.getKey());
            }
        }
        return keys;
    }
}
