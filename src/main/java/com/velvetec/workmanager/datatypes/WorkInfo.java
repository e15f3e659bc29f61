/*
 * Holds one work item's id, lifecycle state and output map in final fields and hands them back
 * through getters; the map is whatever the creator passed in.
 */
package com.velvetec.workmanager.datatypes;

import java.util.Map;
import java.util.UUID;

/**
 * One work's state at a moment, with its output once it succeeded.
 */
public final class WorkInfo {
    public enum State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED;

        /**
         * SUCCEEDED, FAILED and CANCELLED are terminal. ENQUEUED and RUNNING give false, so a
         * caller that polls can stop once this returns true.
         */
        public boolean isFinished() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED;
        }
    }

    private final UUID id;
    private final State state;
    private final Map<String, Object> outputData;

    public WorkInfo(UUID id, State state, Map<String, Object> outputData) {
        this.id = id;
        this.state = state;
        this.outputData = outputData;
    }

    public UUID getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    public Map<String, Object> getOutputData() {
        return outputData;
    }
}
