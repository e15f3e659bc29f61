package com.velvetec.internal;

import com.velvetec.workmanager.WorkInfoObservable;

import java.util.UUID;

/**
 * The part of the SDK's work manager that trackers use.
 */
public interface IWorkManager {
    WorkInfoObservable getWorkInfoById(String id);

    void cancelWorkById(UUID id);
}
