package com.velvetec.workmanager;

import android.content.Context;

import com.velvetec.workmanager.datatypes.WorkerParameters;

import java.util.Map;
import java.util.UUID;

/**
 * One unit of work. WorkManager creates it with (Context, WorkerParameters) and runs doWork off
 * the main thread; a thrown exception fails the work.
 */
public abstract class Worker {
    private final WorkerParameters params;

    public Worker(Context context, WorkerParameters workerParams) {
        this.params = workerParams;
    }

    public UUID getId() {
        return params.getId();
    }

    public Map<String, Object> getInputData() {
        return params.getInputData();
    }

    public abstract Result doWork();

    public static final class Result {
        private final Map<String, Object> outputData;

        private Result(Map<String, Object> outputData) {
            this.outputData = outputData;
        }

        public static Result success(Map<String, Object> outputData) {
            return new Result(outputData);
        }

        Map<String, Object> getOutputData() {
            return outputData;
        }
    }
}
