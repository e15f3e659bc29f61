/*
 * Declares one processing callback that takes a value and a Kotlin Continuation.
 */
package app.function;

import kotlin.coroutines.Continuation;

public interface ValueProcessor {
    Object process(Object value, Continuation continuation);
}
