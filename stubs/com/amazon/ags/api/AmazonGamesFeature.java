// Stand-in for Amazon GameCircle, which no registry serves; not the real one.
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements,
    Whispersync
}
