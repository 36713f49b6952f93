// Stand-in for Amazon GameCircle, which no registry serves; not the real one.
package com.amazon.ags.api.whispersync;

public abstract class WhispersyncEventListener {
    public void onAlreadySynchronized() {
    }

    public void onDataUploadedToCloud() {
    }

    public void onDiskWriteComplete() {
    }

    public void onFirstSynchronize() {
    }

    public void onNewCloudData() {
    }

    public void onSyncFailed(FailReason reason) {
    }

    public void onThrottled() {
    }
}
