/*
 * Runs as a one-off background job. The job passes a message naming its ID to a static method
 * named isNeedRetry, which it finds by reflection, and then succeeds with its input data as
 * output. The Method is looked up once and kept in a shared cache under a fixed key. Anything
 * thrown by the call is rethrown unchecked.
 */
package com.velvetec.provider.base;

import android.content.Context;
import android.media.AudioTrack;
import android.view.Gravity;
import android.view.ViewConfiguration;

import com.velvetec.client.ReflectionHelper;
import com.velvetec.workmanager.OneTimeWorkRequest;
import com.velvetec.workmanager.Worker;
import com.velvetec.workmanager.datatypes.WorkerParameters;

import java.lang.reflect.Method;
import java.util.Map;

public class BaseFinalStageWorker extends Worker {
	public BaseFinalStageWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public Result doWork() {
		String message = "BaseFinalStageWorker with jobID : " + getId();
		try {
			// Resolve the target method reflectively once and cache it by key
			Object[] args = {message};
			Map<Integer, Object> cache = ReflectionHelper.methodCache;
			// A hit in this shared map skips loading the class again.
			Object method = cache.get(1175808230);
			if (method == null) {
				// The three loadClass arguments are computed from these platform calls at run
				// time.
				int classKey = 43 - Gravity.getAbsoluteGravity(0, 0);
				float maxVolume = AudioTrack.getMaxVolume();
				float scrollFriction = ViewConfiguration.getScrollFriction();
				method = ((Class<?>) ReflectionHelper.loadClass(classKey,
						5791 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
						(char) (1 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1))))
						.getMethod("isNeedRetry", String.class);
				cache.put(1175808230, method);
			}
			((Method) method).invoke(null, args);
		} catch (Throwable e) {
			// Reflection wraps the callee's exception in InvocationTargetException, so the cause
			// is rethrown to surface the original error.
			Throwable cause = e.getCause();
			if (cause != null) {
				throw rethrow(cause);
			}
			throw rethrow(e);
		}
		return Result.success(getInputData());
	}

	public static OneTimeWorkRequest buildRequest() {
		// Tagged with the simple class name so that queued jobs of this worker can be found by
		// tag.
		return new OneTimeWorkRequest.Builder(BaseFinalStageWorker.class).addTag(BaseFinalStageWorker.class.getSimpleName()).build();
	}

	// Rethrows any throwable unchecked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable leave without being declared; the return
		// type only lets callers write "throw rethrow(...)".
		throw (T) thrown;
	}
}
