package com.brarilio.cloudsaves;

import com.ansca.corona.CoronaActivity;

/**
 * A player's session with a cloud service, on the game's activity. A new session is SIGNED_OUT.
 * The status is read from background tasks, so it is volatile.
 */
public abstract class Session {
    private final CoronaActivity mActivity;
    private volatile Status mStatus = Status.SIGNED_OUT;

    public Session(CoronaActivity a) {
        mActivity = a;
    }

    public CoronaActivity activity() {
        return mActivity;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Any status may follow any other; nothing here checks the order of transitions or leaves an
     * error state on its own.
     */
    public void setStatus(Status s) {
        mStatus = s;
    }
}
