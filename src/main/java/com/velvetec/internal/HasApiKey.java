package com.velvetec.internal;

import com.velvetec.workmanager.WorkInfoObservable;

import java.util.UUID;

/**
 * The part of the SDK's work manager that trackers use.
 */
public interface HasApiKey {
    WorkInfoObservable getWorkInfoById(String id);

    void cancelWorkById(UUID id);
}
