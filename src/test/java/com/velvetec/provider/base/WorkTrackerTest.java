/*
 * Tests WorkTracker's observeWork and cancelAll against the SDK's WorkManager under Robolectric.
 * The enqueue helper starts observing a request's id before queuing it, so no state change is
 * missed. awaitFinished then polls the shared list heard for the single finished WorkInfo.
 * WaitingWorker blocks on the static release latch until a test counts it down, which lets a test
 * cancel work while it is still running.
 */
package com.velvetec.provider.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvetec.workmanager.OneTimeWorkRequest;
import com.velvetec.workmanager.WorkManager;
import com.velvetec.workmanager.Worker;
import com.velvetec.workmanager.datatypes.WorkInfo;
import com.velvetec.workmanager.datatypes.WorkerParameters;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Work tracking over the SDK's work manager. */
@RunWith(RobolectricTestRunner.class)
public class WorkTrackerTest {
    /**
     * The latch is static and nothing resets it, so once it is counted down every later
     * WaitingWorker finishes at once.
     */
    static final CountDownLatch release = new CountDownLatch(1);
    /**
     * A thread-safe list, because observers add to it while the test thread polls it.
     */
    private final List<WorkInfo> heard = new CopyOnWriteArrayList<>();
    private WorkManager workManager;
    private WorkTracker<String> tracker;

    /** Waits until the test lets it finish, then succeeds with its input. */
    public static class WaitingWorker extends Worker {
        public WaitingWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Result doWork() {
            try {
                // The wait is bounded: if release never opens, the worker still succeeds after
                // five seconds.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return Result.success(getInputData());
        }
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        workManager = WorkManager.getInstance(context);
        tracker = new WorkTracker<String>(context) {};
    }

    private String enqueue(OneTimeWorkRequest request) {
        String id = request.getId().toString();
        assertTrue(tracker.observeWork(id, heard::add));
        workManager.enqueue(request);
        return id;
    }

    private WorkInfo.State awaitFinished(String id) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, before checking what arrived.
        for (int i = 0; i < 250 && heard.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, heard.size()); // only the finished state is heard
        assertEquals(id, heard.get(0).getId().toString());
        return heard.get(0).getState();
    }

    @Test
    public void theFinalStageWorkFailsWithoutItsHiddenClassAndTheTrackerHearsIt() throws Exception {
        // The worker lacks the hidden class it needs here, so the work is expected to end FAILED.
        String id = enqueue(BaseFinalStageWorker.buildRequest());
        assertEquals(WorkInfo.State.FAILED, awaitFinished(id));
        assertFalse(tracker.observeWork(id, heard::add)); // already observed
    }

    @Test
    public void workRunsToSuccessOrIsCancelledWithAllTrackedWork() throws Exception {
        String first = enqueue(new OneTimeWorkRequest.Builder(WaitingWorker.class).addTag("first").build());
        // release is still closed at this point, so the first worker is cancelled while it runs
        // rather than after it succeeds.
        assertTrue(tracker.cancelAll());
        release.countDown();
        // The pause gives any late callback time to arrive before the check that nothing was
        // heard.
        Thread.sleep(200);
        assertTrue(heard.isEmpty()); // observers are removed before cancelling
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(first).getWorkInfo().getState());

        String second = enqueue(new OneTimeWorkRequest.Builder(WaitingWorker.class).build());
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(second));
    }

    @Test
    public void aMalformedIdStopsCancelAllAndStaysTracked() {
        // A non-UUID id can be observed, but cancelAll fails on it and keeps it tracked, so a
        // second observeWork for it is refused.
        assertTrue(tracker.observeWork("not-a-uuid", heard::add));
        assertFalse(tracker.cancelAll());
        assertFalse(tracker.observeWork("not-a-uuid", heard::add));
    }
}
