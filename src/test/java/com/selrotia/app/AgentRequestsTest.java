package com.selrotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.selrotia.standin.RelayStandIn;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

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

    private static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private AgentConfig signedIn(RelayStandIn relay, String email) throws Exception {
        RelayLinker.Result result = RelayLinker.connect("https://relay.service.example",
                AccountClientTest.emailCode(relay, email), "", "", "Pixel", 35, RelayLinker.HTTP);
        AgentConfig config = AgentConfig.load(context);
        config.relayUrl = result.relay;
        config.deviceToken = result.token;
        config.upsertLink(result.agentId, result.linkKey);
        config.save(context);
        return config;
    }

    @Test public void requestIsShownAllowedFromItsNotificationAndCleared() throws Exception {
        RelayStandIn relay = RelayStandIn.shared();
        String email = UUID.randomUUID() + "@example.com";
        signedIn(relay, email);
        AgentRequests.start(context);
        String id = relay.createRequest(email, List.of("Claude Code"), "4821");
        until(() -> notifications.getActiveNotifications().length == 1);
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Claude Code wants access", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Deny", shown.actions[0].title.toString());
        assertEquals("Allow", shown.actions[1].title.toString());
        shown.actions[1].actionIntent.send();
        until(() -> "allowed".equals(relay.requestStatus(id)));
        until(() -> notifications.getActiveNotifications().length == 0);
        assertEquals("Claude Code", ((Map<?, ?>) relay.assistants(email).get(0)).get("name"));
    }

    @Test public void newerUpdateIsAnnouncedOnce() throws Exception {
        RelayStandIn relay = RelayStandIn.shared();
        AgentConfig config = signedIn(relay, UUID.randomUUID() + "@example.com");
        AccountClient client = new AccountClient(config.relayUrl);
        assertNull(AgentRequests.pendingUpdate(context));
        relay.publishApp(24, "2.0.0", "https://example.com/backstage.apk", "b".repeat(64));
        AgentRequests.offerUpdate(context, client);
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        assertEquals(7, shown[0].getId());
        notifications.cancelAll();
        AgentRequests.offerUpdate(context, client);
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals("2.0.0", AgentRequests.pendingUpdate(context).versionName);
        relay.publishApp(0, "", "", "");
    }
}
