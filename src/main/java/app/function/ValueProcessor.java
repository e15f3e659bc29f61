package app.function;

import coroutine.ContinuationHandle;

public interface ValueProcessor {
    /**
     * Takes and returns Object; both sides must agree on actual types.
     */
    Object process(Object value, ContinuationHandle continuation);
}
