package com.velvetec.workmanager;

import com.velvetec.workmanager.datatypes.WorkInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * The WorkInfo of one work id. Observers hear each new state; a finished state is final.
 */
public final class WorkInfoObservable extends Observable {
    private WorkInfo workInfo;

    public void observe(Observer observer) {
        addObserver(observer);
    }

    /** Null until the work is enqueued or cancelled. */
    public synchronized WorkInfo getWorkInfo() {
        return workInfo;
    }

    /** Returns false, telling no one, when the work has already finished. */
    boolean publish(WorkInfo next) {
        synchronized (this) {
            if (workInfo != null && workInfo.getState().isFinished()) {
                return false;
            }
            workInfo = next;
            setChanged();
        }
        notifyObservers(next);
        return true;
    }
}
