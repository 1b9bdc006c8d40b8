/*
 * Exercises AgentRequests against RelayStandIn. A relay access request becomes a notification with
 * Deny and Allow actions, and firing an action sends the decision. The notification is cleared
 * whether the decision came from it or from another AccountClient signed in with the same links. A
 * second test checks that a newly published app release is announced by notification only once,
 * yet still reported as the pending update.
 */
package com.selrotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.selrotia.standin.RelayStandIn;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentRequestsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @After public void tearDown() { AgentRequests.stop(); }

    @Test public void requestIsShownAllowedFromItsNotificationAndCleared() throws Exception {
        RelayStandIn relay = RelayStandIn.shared();
        String email = AccountClientTest.signInPhone(context, relay);
        AgentRequests.start(context);
        // Creates a request naming one assistant; the notification title is built from that name.
        String id = relay.createRequest(email, List.of("Claude Code"), "4821");
        AgentActivityTest.until(() -> notifications.getActiveNotifications().length == 1, null);
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Claude Code wants access", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Deny", shown.actions[0].title.toString());
        assertEquals("Allow", shown.actions[1].title.toString());
        // Actions are ordered Deny then Allow, so index 1 fires the allow PendingIntent. The relay
        // then records the request as allowed and lists the assistant on the account.
        shown.actions[1].actionIntent.send();
        AgentActivityTest.until(() -> "allowed".equals(relay.requestStatus(id)), null);
        AgentActivityTest.until(() -> notifications.getActiveNotifications().length == 0, null);
        assertEquals("Claude Code", ((Map<?, ?>) relay.assistants(email).get(0)).get("name"));

        String other = relay.createRequest(email, List.of("Gemini"), "1177");
        AgentActivityTest.until(() -> notifications.getActiveNotifications().length == 1, null);
        // Deciding from a separate client signed in with the stored links must also clear the
        // phone's notification, so clearing does not depend on the notification's own action.
        AccountClient elsewhere = new AccountClient(RelayStandIn.RELAY);
        elsewhere.signIn(AgentConfig.load(context).links);
        elsewhere.decide(other, false);
        AgentActivityTest.until(() -> notifications.getActiveNotifications().length == 0, null);
    }

    @Test public void newerUpdateIsAnnouncedOnce() throws Exception {
        RelayStandIn relay = RelayStandIn.shared();
        AccountClientTest.signInPhone(context, relay);
        AccountClient client = new AccountClient(AgentConfig.load(context).relayUrl);
        assertNull(AgentRequests.pendingUpdate(context));
        // Publishes version 2.0.0 under version code 24; offerUpdate announces it under
        // notification id 7.
        relay.publishApp(24, "2.0.0", "https://example.com/backstage.apk", "b".repeat(64));
        AgentRequests.offerUpdate(context, client);
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        assertEquals(7, shown[0].getId());
        // After the notification is dismissed, a second offer for the same release posts nothing,
        // while pendingUpdate still returns it.
        notifications.cancelAll();
        AgentRequests.offerUpdate(context, client);
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals("2.0.0", AgentRequests.pendingUpdate(context).versionName);
        // Replaces the published release with empty values on the relay returned by shared(), so
        // later tests start without an update.
        relay.publishApp(0, "", "", "");
    }
}
