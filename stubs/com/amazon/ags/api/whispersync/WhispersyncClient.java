// Stand-in for Amazon GameCircle, which no registry serves; not the real one. Its one game data
// map, kept in memory, stands for the cloud, so a sync or a flush completes before it returns.
package com.amazon.ags.api.whispersync;

public class WhispersyncClient {
    private final GameDataMap mGameData = new GameDataMap();
    private WhispersyncEventListener mListener;
    private boolean mSynchronized = false;

    public synchronized void setWhispersyncEventListener(WhispersyncEventListener listener) {
        mListener = listener;
    }

    public GameDataMap getGameData() {
        return mGameData;
    }

    public synchronized void synchronize() {
        if (mSynchronized) {
            mListener.onAlreadySynchronized();
        }
        else {
            mSynchronized = true;
            mListener.onFirstSynchronize();
        }
    }

    public synchronized void flush() {
        mListener.onDataUploadedToCloud();
    }
}
