/*
 * Calls LocationProvider's location method directly and reads the JSON under result. Refusals come
 * in a fixed order: paused access, then missing location permission, then no running service. Only
 * after all three pass is a fix returned. With a simulated GPS fix, the test checks that the
 * requested accuracy limit is enforced and bad arguments are refused. A caller with a different
 * uid gets a SecurityException instead of an error code.
 */
package com.selrotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.selrotia.tools.Json;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final LocationProvider provider =
            Robolectric.setupContentProvider(LocationProvider.class, "com.androidbackstage.app.location");

    /**
     * Each reply is a JSON string under result in the returned Bundle. Refusals other than the
     * caller check come back as a code field rather than an exception.
     */
    private Map<String, Object> call(String arguments) {
        return Json.object(provider.call("location", arguments, null).getString("result"));
    }

    @Test public void fixIsReadOnlyWithAccessPermissionAndService() {
        assertEquals("access_paused", call("{}").get("code"));
        AgentConfig.setAccessEnabled(context, true);
        assertEquals("location_permission_required", call("{}").get("code"));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("location_service_unavailable", call("{}").get("code"));
        // Only once AgentService has been created does the call get past
        // location_service_unavailable.
        Robolectric.buildService(AgentService.class).create();
        LocationManager manager = context.getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        // With timeoutMs 0, the simulated fix of 8 m accuracy satisfies accuracyMeters 20 but not
        // 5, which yields location_limits_not_met.
        Map<String, Object> reply = call("{\"timeoutMs\":0,\"accuracyMeters\":20}");
        assertEquals(true, reply.get("ok"));
        assertEquals(52.37, ((Map<?, ?>) reply.get("fix")).get("latitude"));
        assertEquals("location_limits_not_met", call("{\"timeoutMs\":0,\"accuracyMeters\":5}").get("code"));
        // A negative timeout and a precise key are both refused as invalid_argument.
        assertEquals("invalid_argument", call("{\"timeoutMs\":-1}").get("code"));
        assertEquals("invalid_argument", call("{\"precise\":true}").get("code"));
    }

    @Test public void foreignCallersAreRefused() {
        // Setting the calling uid to 10_999 makes the provider throw rather than reply.
        ShadowBinder.setCallingUid(10_999);
        assertThrows(SecurityException.class, () -> call("{}"));
    }
}
