package com.velvetec.workmanager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A request to run one Worker once, under a fresh id.
 */
public final class OneTimeWorkRequest {
    private final UUID id = UUID.randomUUID();
    private final Class<? extends Worker> workerClass;
    private final Set<String> tags;

    private OneTimeWorkRequest(Class<? extends Worker> workerClass, Set<String> tags) {
        this.workerClass = workerClass;
        this.tags = Collections.unmodifiableSet(tags);
    }

    public UUID getId() {
        return id;
    }

    public Class<? extends Worker> getWorkerClass() {
        return workerClass;
    }

    public Set<String> getTags() {
        return tags;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private final Set<String> tags = new HashSet<>();

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder addTag(String tag) {
            tags.add(tag);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, new HashSet<>(tags));
        }
    }
}
