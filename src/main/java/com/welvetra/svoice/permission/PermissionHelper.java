package com.welvetra.svoice.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime permissions: granted at once when all are held, else asked from the user.
 */
public class PermissionHelper {
    /**
     * Each request registers under a new key, so two requests in flight never share a registry
     * entry.
     */
    private static final AtomicInteger nextKey = new AtomicInteger();

    /**
     * Calls onGranted when every permission is held or the user grants them all, onDenied
     * otherwise. The activity must be a ComponentActivity, as every page of the app is.
     */
    public static void request(Activity activity, String[] permissions, final PermissionCallback callback) {
        // An empty permissions array leaves this true, so onGranted runs at once without asking.
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            callback.onGranted();
            return;
        }
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        // The cast throws ClassCastException when the activity is not a ComponentActivity.
        ActivityResultLauncher<String[]> request = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "permission_" + nextKey.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // Unregisters first, so each key delivers one result and the callback is
                        // not kept by the registry.
                        launcher[0].unregister();
                        // An empty result counts as denied, as does any single refusal.
                        if (!result.isEmpty() && !result.containsValue(false)) {
                            callback.onGranted();
                        } else {
                            callback.onDenied();
                        }
                    }
                });
        launcher[0] = request;
        request.launch(permissions);
    }
}
