/*
 * Serves one provider call, "location", which reads the device location for an allowed caller and
 * returns the outcome as a JSON string under the Bundle key "result". The call checks the caller's
 * uid and the method name, parses and validates the JSON argument, then checks the access setting,
 * the agent service and the three location permissions. It brackets the read with beginLocation
 * and endLocation on that service. Argument, permission and service-state failures become ok=false
 * replies with a code, while the table operations are unsupported.
 */
package com.selrotia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.selrotia.shell.LocationHost;
import com.selrotia.tools.Json;
import com.selrotia.tools.ToolCatalog;

import java.util.Map;

public final class LocationProvider extends ContentProvider {
    /**
     * Checks this app's own grant rather than the caller's, so it reflects what the provider
     * itself may read.
     */
    public static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reduces the coarse, fine and background grants to one answer through LocationAccess.allowed.
     */
    public static boolean allowed(Context context) {
        return LocationAccess.allowed(granted(context, android.Manifest.permission.ACCESS_COARSE_LOCATION), granted(context, android.Manifest.permission.ACCESS_FINE_LOCATION), granted(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }

    /**
     * Synchronized, so concurrent callers run one at a time and their beginLocation/endLocation
     * pairs never interleave on this instance.
     */
    @Override public synchronized Bundle call(String method, String arg, Bundle extras) {
        // Must run before clearCallingIdentity, because after clearing, getCallingUid reports this
        // process's own uid.
        if (!LocationAccess.callerAllowed(Binder.getCallingUid(), android.os.Process.myUid())) throw new SecurityException("Location is only available to the Backstage helper.");
        if (!"location".equals(method)) throw new IllegalArgumentException("Unknown location operation");
        // Later work runs under this app's identity; the outer finally restores the caller's
        // identity on every path past this point.
        long token = Binder.clearCallingIdentity();
        try {
            // A null argument is treated as an empty JSON object before validation.
            Map<String, Object> params = Json.object(arg == null ? "{}" : arg);
            ToolCatalog.validate("android.location", params);
            Context context = getContext();
            AgentService access = AgentService.locationService();
            // A non-null result is an error code; codes other than the two named below fall to the
            // default message.
            String error = LocationAccess.error(AgentConfig.load(context).accessEnabled, access != null, granted(context, android.Manifest.permission.ACCESS_COARSE_LOCATION), granted(context, android.Manifest.permission.ACCESS_FINE_LOCATION), granted(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION));
            if (error != null) {
                String message = switch (error) {
                    case "access_paused" -> "Phone access is paused. Open Backstage and resume access.";
                    case "location_permission_required" -> "Open Backstage, tap Allow location, and allow location access all the time. Choose precise location for more accuracy.";
                    default -> "Open Backstage and resume access before requesting location.";
                };
                return reply(Json.mapOf("ok", false, "code", error, "fix", null, "error", message));
            }
            // endLocation runs even when the read throws, and the exception then reaches the
            // matching catch below.
            access.beginLocation();
            try { return reply(LocationHost.read(context, params)); } finally { access.endLocation(); }
        } catch (IllegalArgumentException invalid) {
            return reply(Json.mapOf("ok", false, "code", "invalid_argument", "error", invalid.getMessage()));
        } catch (SecurityException denied) {
            return reply(Json.mapOf("ok", false, "code", "location_permission_required", "error", "Allow location access all the time in Backstage's Android permissions, then retry."));
        } catch (IllegalStateException access) {
            return reply(Json.mapOf("ok", false, "code", "location_service_unavailable", "error", "Open Backstage and resume access, then retry."));
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Every reply is a JSON string in the Bundle under "result", never a structured Bundle.
     */
    private static Bundle reply(Map<String, Object> value) { Bundle result = new Bundle(); result.putString("result", Json.stringify(value)); return result; }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    /**
     * Only call() is served, so each table operation throws.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
