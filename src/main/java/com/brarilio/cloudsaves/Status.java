package com.brarilio.cloudsaves;

/**
 * The state of a Session. The transfer states count as connected and as busy; a busy session
 * refuses new operations.
 */
public enum Status {
    SIGNED_OUT,
    SIGNING_IN,
    SIGNED_IN,
    WAITING,
    DOWNLOADING,
    UPLOADING,
    UNKNOWN_ERROR,
    NETWORK_FAILURE;

    /**
     * SIGNED_IN is connected but not busy, so it is the one state that accepts new operations.
     */
    public boolean isBusy() {
        return this == SIGNING_IN || this == WAITING || this == DOWNLOADING || this == UPLOADING;
    }

    /**
     * An error status is neither busy nor connected, like SIGNED_OUT.
     */
    public boolean isError() {
        return this == UNKNOWN_ERROR || this == NETWORK_FAILURE;
    }

    public boolean isConnected() {
        return this == SIGNED_IN || this == WAITING || this == DOWNLOADING || this == UPLOADING;
    }
}
