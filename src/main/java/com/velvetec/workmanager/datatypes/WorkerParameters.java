package com.velvetec.workmanager.datatypes;

import java.util.Map;
import java.util.UUID;

/**
 * What a Worker is created with: its work's id and input data.
 */
public final class WorkerParameters {
    private final UUID id;
    private final Map<String, Object> inputData;

    public WorkerParameters(UUID id, Map<String, Object> inputData) {
        this.id = id;
        this.inputData = inputData;
    }

    public UUID getId() {
        return id;
    }

    public Map<String, Object> getInputData() {
        return inputData;
    }
}
