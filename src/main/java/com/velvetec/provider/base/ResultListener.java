/*
 * A single-method callback that delivers one result of type T.
 */
package com.velvetec.provider.base;

public interface ResultListener<T> {
    void onResult(T result);
}
