/*
 * Tracks background jobs by ID so a caller hears when a job finishes and can cancel every tracked
 * job at once. observeWork subscribes to a job's status and records its ID. cancelAll unsubscribes
 * from and cancels each recorded job. Both methods go through one static lock, which is shared by
 * every tracker instance.
 */
package com.velvetec.provider.base;

import android.content.Context;

import com.velvetec.internal.IWorkManager;
import com.velvetec.workmanager.WorkManager;
import com.velvetec.workmanager.datatypes.WorkInfo;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public abstract class WorkTracker<DataInput> {

	/**
	 * Held weakly; the work manager is fetched once in the constructor while the Context is still
	 * present.
	 */
	public final WeakReference<Context> contextRef;

	private static final Object LOCK = new Object();

	private IWorkManager workManager;

	private HashSet<String> workIds = new HashSet<>();

	public WorkTracker(Context context) {
		contextRef = new WeakReference<>(context);

		workManager = WorkManager.getInstance(contextRef.get());
	}

	public final boolean cancelAll() {
		try {
			synchronized (LOCK) {
				for (String id : workIds) {
					// deleteObservers removes every observer on that status object, not only those
					// added by this tracker.
					workManager.getWorkInfoById(id).deleteObservers();
					// An ID that is not in UUID form throws here, which stops the loop, skips the
					// clear and makes cancelAll return false.
					UUID uid = UUID.fromString(id);
					workManager.cancelWorkById(uid);
				}
				workIds.clear();
			}
			return true;
		} catch (Exception cause) {
			cause.printStackTrace();
			return false;
		}
	}

	public final boolean observeWork(String workId, final ResultListener<WorkInfo> callback) {
		try {
			synchronized (LOCK) {
				if (workIds.contains(workId)) {
					// An ID already tracked is not observed twice; false is also returned when
					// subscribing throws.
					return false;
				}
				Observer updateObserver = new Observer() {
					@Override
					public final void update(Observable o, Object arg) {
						if (arg instanceof WorkInfo) {
							WorkInfo workInfo = (WorkInfo) arg;
							// The callback runs only for finished states; other updates are
							// ignored.
							if (workInfo.getState().isFinished()) {
								callback.onResult(workInfo);
							}
						}
					}
				};
				workManager.getWorkInfoById(workId).observe(updateObserver);
				workIds.add(workId);
			}
			return true;
		} catch (Exception cause) {
			cause.printStackTrace();
			return false;
		}
	}

}
