/*
 * Runs the location permission flow through the Activity Result API and reports a single boolean
 * to a PermissionCallback. The constructor registers two launchers tied to the owner's lifecycle,
 * and requestPermissions then asks for the combined set. If the multi-request grants everything,
 * success is reported. If coarse location is granted but fine is not held, fine location is
 * requested alone and that answer is reported. Otherwise the result is true only when coarse was
 * granted and fine is already held.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Map;

/**
 * Request Android permissions.
 */
public class PermissionRequester implements DefaultLifecycleObserver {
    private final Context context;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<String> singlePermissionLauncher;
    private final PermissionCallback callback;

    /**
     * Registering launchers with a LifecycleOwner must happen before the owner reaches STARTED, so
     * this instance has to be built early, for example during the activity's or fragment's
     * creation.
     */
    public PermissionRequester(LifecycleOwner owner, ActivityResultRegistry activityResultRegistry, Context context, PermissionCallback callback) {
        this.context = context;
        this.callback = callback;

        // Register observer to lifecycle owner.
        owner.getLifecycle().addObserver(this);

        // for all permissions request launcher.
        this.permissionLauncher = activityResultRegistry.register(
                "permissionRequest",
                owner,
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> handlePermissionResults(result));

        // for single permission request launcher.
        this.singlePermissionLauncher = activityResultRegistry.register(
                "singlePermissionRequest",
                owner,
                new ActivityResultContracts.RequestPermission(),
                isGranted -> handleSinglePermissionResult(isGranted));
    }

    /**
     * 権限リクエストの結果を処理する
     */
    private void handlePermissionResults(Map<String, Boolean> result) {
        // Android answers a cancelled request with an empty result: nothing is granted then.
        boolean allGranted = !result.isEmpty();
        boolean coarseLocationGranted = false;

        // Every entry counts toward allGranted, including the notification permission on Android
        // 13 and later, so a denied notification alone makes allGranted false.
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (!entry.getValue()) {
                // 権限リクエストの結果、付与されていない場合
                allGranted = false;
            }

            if (entry.getKey().equals(PermissionNames.getCoarseLocationPermission()) && entry.getValue()) {
                coarseLocationGranted = true;
            }
        }

        // Example on Android 13 and later: notifications denied, fine and coarse granted.
        // allGranted is false and coarseLocationGranted is true, but fine is held, so no single
        // request is made and the final branch delivers true.
        if (allGranted) {
            deliverResult(allGranted);
        } else if (coarseLocationGranted && ContextCompat.checkSelfPermission(context, PermissionNames.getFineLocationPermission()) != PackageManager.PERMISSION_GRANTED) {
            // 概算位置のみ付与された場合、詳細位置を単独でリクエストする
            singlePermissionLauncher.launch(PermissionNames.getFineLocationPermission());
        } else {
            // Reached when coarse was not granted in this result, or fine is already held. For
            // example, all denied or a cancelled request yields false.
            deliverResult(coarseLocationGranted && ContextCompat.checkSelfPermission(context, PermissionNames.getFineLocationPermission()) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * 単一権限リクエスト結果の処理
     */
    private void handleSinglePermissionResult(boolean isGranted) {
        // The single fine-location answer is passed straight through; a denial or dismissal gives
        // false.
        deliverResult(isGranted);
    }

    /**
     * 権限リクエストの結果を通知する
     */
    private void deliverResult(boolean isPermissionGranted) {
        callback.onResult(isPermissionGranted);
    }

    /**
     * リクエストインスタンスでのパーミッションリクエストを発行する
     */
    public void requestPermissions() {
        String[] permissions = PermissionNames.getLocationPermissions();
        // The answer arrives later through handlePermissionResults, not as a return value of this
        // call.
        permissionLauncher.launch(permissions);
    }
}
