package app.threading;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThread {
    /** Runs the action on the main looper. */
    public static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
