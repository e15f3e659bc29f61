/*
 * Runs one-time work requests on a cached thread pool and tracks each one's state in a
 * WorkInfoObservable keyed by the request id's string. enqueue publishes ENQUEUED and hands the
 * request to the pool. run publishes RUNNING, builds the Worker by reflection and publishes the
 * outcome. cancelWorkById only publishes a state. run builds no worker when publish refuses
 * RUNNING.
 */
package com.velvetec.workmanager;

import android.content.Context;
import android.util.Log;

import com.velvetec.internal.IWorkManager;
import com.velvetec.workmanager.datatypes.WorkInfo;
import com.velvetec.workmanager.datatypes.WorkerParameters;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs enqueued work off the main thread and tells each work's observers its states: ENQUEUED,
 * RUNNING, then SUCCEEDED or FAILED, or CANCELLED. One instance per process.
 */
public final class WorkManager implements IWorkManager {
    private static final String TAG = "WorkManager";
    /**
     * Created lazily under the class lock by getInstance, holding only the application context.
     */
    private static WorkManager instance;

    private final Context context;
    /**
     * A cached pool starts a new thread whenever none is idle, so enqueued works run concurrently
     * without a limit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Nothing here removes entries, so each id's observable and last state stay for the life of
     * the process.
     */
    private final Map<String, WorkInfoObservable> works = new ConcurrentHashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) {
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Any id gives an observable, so observers can be added before the work is enqueued. */
    @Override
    public WorkInfoObservable getWorkInfoById(String id) {
        // computeIfAbsent creates the entry atomically, so concurrent callers with the same id
        // share one observable.
        return works.computeIfAbsent(id, key -> new WorkInfoObservable());
    }

    @Override
    public void cancelWorkById(UUID id) {
        // Does not interrupt a worker that is already running; it only publishes a state, which
        // publish ignores once the work has finished.
        getWorkInfoById(id.toString()).publish(new WorkInfo(id, WorkInfo.State.CANCELLED, Collections.emptyMap()));
    }

    public void enqueue(OneTimeWorkRequest request) {
        WorkInfoObservable observable = getWorkInfoById(request.getId().toString());
        // Published before the task is submitted, so observers see ENQUEUED before RUNNING.
        observable.publish(new WorkInfo(request.getId(), WorkInfo.State.ENQUEUED, Collections.emptyMap()));
        executor.execute(() -> run(request, observable));
    }

    private void run(OneTimeWorkRequest request, WorkInfoObservable observable) {
        UUID id = request.getId();
        if (!observable.publish(new WorkInfo(id, WorkInfo.State.RUNNING, Collections.emptyMap()))) {
            return; // cancelled while enqueued
        }
        WorkInfo result;
        try {
            // The Worker class needs a public (Context, WorkerParameters) constructor. Without
            // one, getConstructor throws and the work ends FAILED.
            Worker worker = request.getWorkerClass()
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(id, Collections.emptyMap()));
            result = new WorkInfo(id, WorkInfo.State.SUCCEEDED, worker.doWork().getOutputData());
        } catch (Throwable e) {
            Log.e(TAG, "Work " + id + " failed", e);
            result = new WorkInfo(id, WorkInfo.State.FAILED, Collections.emptyMap());
        }
        // Refused if the work reached a finished state in the meantime, and then observers never
        // hear this result.
        observable.publish(result);
    }
}
