// Stand-in for Amazon GameCircle, which no registry serves; not the real one.
package com.amazon.ags.api;

/** Why the service is not ready. The stand-in is always ready, so it names no reason. */
public enum AmazonGamesStatus {
}
