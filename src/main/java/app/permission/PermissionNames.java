/*
 * Supplies the Android permission names the app asks for: the fine and coarse location
 * permissions, and one combined array that adds the notification permission on Android 13
 * (TIRAMISU) and later. The array is built fresh on each call, with notifications first when
 * present, then fine, then coarse location.
 */
package app.permission;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用するパーミッション名を返すクラス
 */
public abstract class PermissionNames {
    public static String getCoarseLocationPermission() {
        return Manifest.permission.ACCESS_COARSE_LOCATION;
    }
    public static String getFineLocationPermission() {
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }
    public static String[] getLocationPermissions(){
        List<String> permissions = new ArrayList<>();
        if (isPostNotificationsRequired()){
            // POST_NOTIFICATIONS is only requested from TIRAMISU on.
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        permissions.add(PermissionNames.getFineLocationPermission());
        permissions.add(PermissionNames.getCoarseLocationPermission());
        // Passing a zero-length array makes toArray return a new String[] sized to the list, so it
        // holds two or three entries.
        return permissions.toArray(new String[0]);
    }

    /**
     * 通知権限リクエストが必要か判断
     * Android13以上で必要とする
     * @return true:Android13以上
     */
    private static boolean isPostNotificationsRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

}
