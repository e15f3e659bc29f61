package com.velvetec.precheck.exception;

/**
 * A library that the SDK needs is missing from the app.
 */
public class DependenciesNotFoundException extends RuntimeException {
    public DependenciesNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
