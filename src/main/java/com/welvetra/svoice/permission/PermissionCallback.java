/*
 * Receives the outcome of a runtime permission request: granted or denied.
 */
package com.welvetra.svoice.permission;

/**
 * Result of PermissionHelper.request.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
