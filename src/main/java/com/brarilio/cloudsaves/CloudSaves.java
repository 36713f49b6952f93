package com.brarilio.cloudsaves;

import java.util.Map;
import java.util.Set;

/**
 * Cloud saves for a game. The option maps hold DynamoDB AttributeValues keyed by option name.
 */
public interface CloudSaves {
    boolean uploadData(Map<String, Object> options);

    boolean downloadData(Map<String, Object> options);

    /**
     * In AmazonWhispersync, null means the listing has only been started; call again until a set
     * comes back.
     */
    Set<SaveInfo> getSaveList(Map<String, Object> options);
}
