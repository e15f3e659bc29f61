package com.velvetec.workmanager;

import java.util.UUID;

/**
 * A request to run one Worker once, under a fresh id.
 */
public final class OneTimeWorkRequest {
    private final UUID id = UUID.randomUUID();
    private final Class<? extends Worker> workerClass;

    private OneTimeWorkRequest(Class<? extends Worker> workerClass) {
        this.workerClass = workerClass;
    }

    public UUID getId() {
        return id;
    }

    public Class<? extends Worker> getWorkerClass() {
        return workerClass;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        /** Nothing here looks a request up by its tags, so none is kept. */
        public Builder addTag(String tag) {
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass);
        }
    }
}
