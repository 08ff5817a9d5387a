/*
 * Non-reentrant try-lock with numbered generations. acquire returns the current id, or -1 while
 * the lock is held. release unlocks only for a matching id and then moves to the next id. For
 * example, acquire returns 0, release(0) frees the lock and moves to 1, and a later stray
 * release(0) is logged and ignored.
 */
package com.gallavio.android;

import com.gallavio.util.Log;

public class SyncLock {

    private int lockId;
    private boolean locked;

    public SyncLock() {
        lockId = 0;
        locked = false;
    }

    //return the lockID or -1 if the lock couldn't be acquired
    public synchronized int acquire() {
        if(locked) {
            //Already locked
            return -1;
        }
        if(Log.isLoggable(3)) {
            Log.logTrace("SyncLock", "Sync lock acquired");
        }
        locked = true;
        return lockId;
    }

    public synchronized void release(int id) {
        if(id == lockId) {
            locked = false;
            lockId++;
        } else {
            if(Log.isLoggable(2)) {
                Log.logInfo("SyncLock", "Ignoring release for the wrong lock id");
            }
        }
    }
}
