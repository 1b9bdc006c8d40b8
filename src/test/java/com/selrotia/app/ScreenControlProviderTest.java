/*
 * Drives the screen-control content provider through its call interface to check that only one
 * session at a time holds the screen lease. Each request sends a session id and an expiry one
 * minute ahead as JSON, then parses the JSON held in the bundle's result string. setUp turns
 * access on first, because with access off a begin is answered with access_paused. The count of
 * active notifications is checked as the visible sign that a lease is live.
 */
package com.selrotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.selrotia.tools.Json;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenControlProviderTest {
    /**
     * Both ids are the prefix plus 32 characters, the shape a begin accepts; the shorter
     * session_short below is refused.
     */
    private static final String ONE = "session_" + "a".repeat(32), TWO = "session_" + "b".repeat(32);
    private Context context;
    private ScreenControlProvider provider;

    @Before public void setUp() {
        context = RuntimeEnvironment.getApplication();
        provider = Robolectric.setupContentProvider(ScreenControlProvider.class, "com.androidbackstage.app.screen");
        AgentConfig.setAccessEnabled(context, true);
    }

    /**
     * The status calls pass a null session, which is still sent as a key whose value is null.
     */
    private Map<String, Object> call(String method, String session) {
        return Json.object(provider.call(method, Json.stringify(Json.mapOf("sessionId", session,
                "expiresAt", System.currentTimeMillis() + 60_000)), null).getString("result"));
    }

    @Test public void leaseIsExclusiveAndEndsWithFinishOrPause() {
        assertEquals(true, call("begin", ONE).get("active"));
        assertEquals(1, context.getSystemService(NotificationManager.class).getActiveNotifications().length);
        Map<String, Object> status = call("status", null);
        assertEquals(true, status.get("active"));
        assertEquals(ONE, status.get("sessionId"));
        // While ONE holds the lease, a second session is turned away and cannot end it either.
        assertEquals("screen_in_use", call("begin", TWO).get("code"));
        assertEquals("session_not_owned", call("finish", TWO).get("code"));
        assertEquals(true, call("finish", ONE).get("ok"));
        assertEquals(false, call("status", null).get("active"));

        assertEquals(true, call("begin", TWO).get("active"));
        // Turning access off ends the live lease, which removes its notification, and it also
        // blocks later begins.
        AgentConfig.setAccessEnabled(context, false);
        assertEquals(0, context.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertEquals("access_paused", call("begin", TWO).get("code"));
    }

    @Test public void refusesBadSessionsExpiriesAndRenewWithoutLease() {
        assertEquals("screen_control_unavailable", call("begin", "session_short").get("code"));
        // An expiry 31 minutes ahead is refused, while the one-minute expiry used elsewhere is
        // accepted.
        Map<String, Object> far = Json.object(provider.call("begin", Json.stringify(Json.mapOf("sessionId", ONE,
                "expiresAt", System.currentTimeMillis() + 31 * 60_000L)), null).getString("result"));
        assertEquals("screen_control_unavailable", far.get("code"));
        // Renewing with no lease does not create one, as the inactive status and the fresh begin
        // reporting created both show.
        assertEquals("screen_control_stopped", call("renew", ONE).get("code"));
        assertFalse((Boolean) call("status", null).get("active"));
        assertTrue((Boolean) call("begin", ONE).get("created"));
    }
}
