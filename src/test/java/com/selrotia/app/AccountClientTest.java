package com.selrotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selrotia.daemon.DaemonConfig;
import com.selrotia.rpc.SimpleHttp;
import com.selrotia.standin.RelayStandIn;
import com.selrotia.tools.Json;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's account calls against the relay stand-in, in the Robolectric sandbox that holds it. */
@RunWith(RobolectricTestRunner.class)
public class AccountClientTest {
    private RelayStandIn relay;
    private String email;
    private RelayLinker.Result linked;
    private AccountClient client;

    /** A one-time code from the email sign-in, redeemed for this device's link. */
    static String emailCode(RelayStandIn relay, String email) throws IOException {
        String base = "https://relay.service.example/work/native";
        SimpleHttp.postJsonOnce(base + "/email/start", Json.stringify(Json.mapOf("email", email)), 10_000, null);
        return Json.string(Json.object(SimpleHttp.postJsonOnce(base + "/email/verify", Json.stringify(Json.mapOf(
                "email", email, "code", relay.mailed(email), "deviceName", "Pixel")), 10_000, null)), "code");
    }

    /** Links this phone to a new account signed in by email code, as the activity saves it; returns the email. */
    static String signInPhone(android.content.Context context, RelayStandIn relay) throws Exception {
        String email = UUID.randomUUID() + "@example.com";
        RelayLinker.Result result = RelayLinker.connect("https://relay.service.example", emailCode(relay, email), "", "",
                "Pixel", 35, RelayLinker.HTTP);
        AgentConfig config = AgentConfig.load(context);
        config.relayUrl = result.relay;
        config.deviceToken = result.token;
        config.deviceId = result.deviceId;
        config.upsertLink(result.agentId, result.linkKey);
        config.save(context);
        return email;
    }

    static DaemonConfig.Link link(String agentId, String key) {
        DaemonConfig.Link link = new DaemonConfig.Link();
        link.agentId = agentId;
        link.linkKey = key;
        return link;
    }

    @Before public void signIn() throws Exception {
        relay = RelayStandIn.shared();
        email = UUID.randomUUID() + "@example.com";
        linked = RelayLinker.connect("https://relay.service.example", emailCode(relay, email), "", "", "Pixel 8", 35, RelayLinker.HTTP);
        client = new AccountClient(linked.relay);
        client.signIn(List.of(link("owner_unknown", linked.linkKey), link(linked.agentId, linked.linkKey)));
        assertTrue(client.signedIn());
    }

    @Test public void signInFailsWithAWrongKeyAndWithoutLinks() {
        AccountClient other = new AccountClient(linked.relay);
        SimpleHttp.HttpException wrong = assertThrows(SimpleHttp.HttpException.class,
                () -> other.signIn(List.of(link(linked.agentId, "AAAA"))));
        assertEquals(401, wrong.status);
        assertThrows(IOException.class, () -> other.signIn(List.of(link("owner_unknown", "AAAA"))));
    }

    @Test public void devicesAreListedRenamedAddedAndRemoved() throws Exception {
        AccountClient.Account account = client.account();
        assertEquals(linked.deviceId, account.thisDevice);
        assertEquals("Pixel", account.devices.get(0).name);
        assertTrue(account.devices.get(0).thisDevice);
        client.rename(linked.deviceId, "Work phone");
        assertEquals("Work phone", client.account().devices.get(0).name);

        Map<String, Object> add = client.addDevice("Tablet");
        assertNull(client.pollAdd(Json.string(add, "ticket")));
        RelayLinker.Result tablet = RelayLinker.connect("https://relay.service.example", Json.string(add, "code"), "", "",
                "Tab S9", 34, RelayLinker.HTTP);
        assertEquals(tablet.deviceId, client.pollAdd(Json.string(add, "ticket")));
        assertEquals("Tablet", tablet.name);
        assertEquals(2, client.account().devices.size());
        client.removeDevice(tablet.deviceId);
        assertEquals(1, client.account().devices.size());
        Map<String, Object> cancelled = client.addDevice("Spare");
        client.cancelAdd(Json.string(cancelled, "ticket"));
        assertEquals(404, assertThrows(SimpleHttp.HttpException.class, () -> RelayLinker.connect("https://relay.service.example",
                Json.string(cancelled, "code"), "", "", "x", 34, RelayLinker.HTTP)).status);
    }

    @Test public void invitationsAreApprovedOrDeniedAndAssistantsManaged() throws Exception {
        String code = Json.string(client.invitation(), "code");
        assertEquals("waiting", client.invitationStatus(code).get("status"));
        String digits = relay.redeemInvitation(code, "Claude Desktop", "https://claude.example");
        Map<String, Object> status = client.invitationStatus(code);
        assertEquals(digits, status.get("check"));
        assertEquals("Claude Desktop", client.preview(Json.string(status, "approval")).clientName);
        client.approve(Json.string(status, "approval"), false, List.of(linked.deviceId));
        AccountClient.Assistant assistant = client.account().assistants.get(0);
        assertTrue(assistant.canUse(linked.deviceId));
        assertFalse(assistant.all());

        client.setPaused(assistant.id, true);
        relay.startWork(assistant.id);
        assertEquals(1, client.account().assistants.get(0).screens);
        assertTrue(client.account().assistants.get(0).paused);
        assertEquals(1, client.stopWork(assistant.id));
        client.setAccess(assistant.id, true, null);
        assertTrue(client.account().assistants.get(0).all());
        client.removeAssistant(assistant.id);
        assertTrue(client.account().assistants.isEmpty());

        String second = Json.string(client.invitation(), "code");
        relay.redeemInvitation(second, "Other", "");
        client.deny(second);
        assertEquals("denied", client.invitationStatus(second).get("status"));
        client.cancelInvitation(second);
        assertEquals("Nothing is waiting for approval.", AccountClient.explain(
                assertThrows(SimpleHttp.HttpException.class, () -> client.preview(second))));
    }

    @Test public void signInMethodsChange() throws Exception {
        AccountClient.Methods methods = client.methods();
        assertEquals(email, methods.email);
        assertEquals(0, methods.recoveryLeft);
        client.emailRemove();
        assertEquals("", client.methods().email);
        String other = UUID.randomUUID() + "@example.com";
        client.emailStart(other);
        assertThrows(SimpleHttp.HttpException.class, () -> client.emailVerify(other, "nope"));
        client.emailStart(other);
        client.emailVerify(other, relay.mailed(other));
        assertEquals(other, client.methods().email);
        List<String> codes = client.newRecoveryCodes();
        assertEquals(10, codes.size());
        assertEquals(10, client.methods().recoveryLeft);
        assertEquals(404, assertThrows(SimpleHttp.HttpException.class, () -> client.removePasskey("none")).status);
    }

    @Test public void updatesAndErrorsAreExplained() {
        relay.publishApp(99, "2.1.0", "http://insecure.example/app.apk", "a".repeat(64));
        assertNull(client.latestApp());
        relay.publishApp(99, "2.1.0", "https://example.com/app.apk", "a".repeat(64));
        assertEquals("2.1.0", client.latestApp().versionName);
        relay.publishApp(0, "", "", "");
        assertNull(client.latestApp());
        assertEquals("Sign-in expired. Try again.", AccountClient.explain(new SimpleHttp.HttpException(401, "")));
        assertEquals("Not found. It may already be gone.", AccountClient.explain(new SimpleHttp.HttpException(404, "<html>")));
        assertEquals("Too many attempts. Wait a minute.", AccountClient.explain(new SimpleHttp.HttpException(429, "{}")));
        assertEquals("Use the app", AccountClient.explain(new SimpleHttp.HttpException(400, "{\"message\":\"Use the app\"}")));
        assertTrue(AccountClient.explain(new IOException("down")).startsWith("Couldn"));
    }
}
