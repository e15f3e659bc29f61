package app.permission;

/**
 * Receives the outcome of a PermissionRequester request.
 */
public interface PermissionCallback {
    void onResult(boolean isPermissionGranted);
}
