/*
 * Decides whether a location request may proceed: which callers are accepted, and which error code
 * applies, if any.
 */
package com.selrotia.app;

import android.os.Process;

/** Location policy checks. */
public final class LocationAccess {

    private LocationAccess() {}

    public static boolean callerAllowed(int callerUid, int ownUid) {
        // Only the shell user or this app's own uid passes.
        return callerUid == Process.SHELL_UID || callerUid == ownUid;
    }

    public static String error(boolean accessEnabled, boolean serviceEnabled,
                               boolean fineGranted, boolean coarseGranted,
                               boolean backgroundAllowed) {
        // The checks run in order, so a paused device reports access_paused even with permissions
        // missing; null means every check passed.
        if (!accessEnabled) return "access_paused";
        if (!allowed(fineGranted, coarseGranted, backgroundAllowed)) {
            return "location_permission_required";
        }
        return serviceEnabled ? null : "location_service_unavailable";
    }

    public static boolean allowed(boolean fineGranted, boolean coarseGranted,
                                  boolean backgroundAllowed) {
        // For example, coarse granted with background not allowed gives false.
        return (fineGranted || coarseGranted) && backgroundAllowed;
    }
}
