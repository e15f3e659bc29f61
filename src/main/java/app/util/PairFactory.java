/*
 * Static helper that wraps two objects, in argument order, in a new raw-typed Kotlin Pair.
 */
package app.util;

import kotlin.Pair;

public abstract class PairFactory {

    public static final Pair makePair(Object a, Object b) {
        return new Pair(a, b);
    }

}
