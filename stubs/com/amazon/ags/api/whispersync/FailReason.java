// Stand-in for Amazon GameCircle, which no registry serves; not the real one.
package com.amazon.ags.api.whispersync;

/** Why a sync failed. The stand-in's syncs do not fail, so it names no reason. */
public enum FailReason {
}
