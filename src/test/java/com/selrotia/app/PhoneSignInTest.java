/*
 * Drives PhoneSignIn's asynchronous entry points against RelayStandIn and turns each callback into
 * a string in a CompletableFuture. A success reads ready plus the device id and a failure reads
 * failed plus the message, so tests compare outcomes as text. The tests cover email code
 * enrollment followed by recovery-code sign-in, passkey account creation and repeat sign-in, and
 * resuming a half-finished setup stored in the backstage-sign-in preferences. An expired setup
 * must also be cleared. Results are checked through AgentConfig, which a successful sign-in fills
 * with the relay URL, device id and links.
 */
package com.selrotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.selrotia.rpc.SimpleHttp;
import com.selrotia.standin.RelayStandIn;
import com.selrotia.tools.Json;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneSignInTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private RelayStandIn relay;

    @Before public void setUp() throws Exception { relay = RelayStandIn.shared(); }

    @After public void tearDown() { AgentRequests.stop(); }

    /** Waits for the callback, running the main looper for work posted to the UI thread. */
    static String await(CompletableFuture<String> outcome) throws Exception {
        AgentActivityTest.until(outcome::isDone, null);
        return outcome.get();
    }

    /**
     * The ready and failed prefixes let a test tell the two outcomes apart with startsWith, and
     * the first callback to fire wins because a future completes only once.
     */
    static PhoneSignIn.Callback callback(CompletableFuture<String> outcome) {
        return new PhoneSignIn.Callback() {
            @Override public void ready(RelayLinker.Result result) { outcome.complete("ready " + result.deviceId); }
            @Override public void failed(String message) { outcome.complete("failed " + message); }
        };
    }

    @Test public void emailCodeEnrollsThisPhoneWithOneLink() throws Exception {
        String email = UUID.randomUUID() + "@example.com";
        CompletableFuture<String> sent = new CompletableFuture<>();
        PhoneSignIn.emailStart(context, email, new PhoneSignIn.Sent() {
            @Override public void sent() { sent.complete("sent"); }
            @Override public void failed(String message) { sent.complete(message); }
        });
        assertEquals("sent", await(sent));
        CompletableFuture<String> wrong = new CompletableFuture<>();
        // An invalid code reports the user-facing message; the link count asserted later shows it
        // enrolled nothing.
        PhoneSignIn.emailVerify(context, email, "000000x", callback(wrong));
        assertEquals("failed That code is not valid. Check the newest email.", await(wrong));
        CompletableFuture<String> done = new CompletableFuture<>();
        PhoneSignIn.emailVerify(context, email, relay.mailed(email), callback(done));
        // Device ids begin with dev_, and the id passed to the callback equals the one stored in
        // AgentConfig.
        assertTrue(await(done).startsWith("ready dev_"));
        AgentConfig config = AgentConfig.load(context);
        assertEquals(RelayStandIn.RELAY, config.relayUrl);
        assertEquals(1, config.links.size());
        assertEquals("ready " + config.deviceId, done.get());
        // A finished sign-in leaves no setup pending.
        assertFalse(PhoneSignIn.pending(context));

        AccountClient client = new AccountClient(config.relayUrl);
        client.signIn(config.links);
        // One recovery code signs this phone in again and adds a second link. Afterwards 9 codes
        // remain, so the batch issued here held 10.
        List<String> codes = client.newRecoveryCodes();
        CompletableFuture<String> recovered = new CompletableFuture<>();
        PhoneSignIn.recovery(context, codes.get(0), callback(recovered));
        assertTrue(await(recovered).startsWith("ready"));
        assertEquals(2, AgentConfig.load(context).links.size());
        assertEquals(9, client.methods().recoveryLeft);
    }

    @Test public void passkeyCreatesAnAccountAndSignsInAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(AgentActivity.class).setup().get();
        CompletableFuture<String> created = new CompletableFuture<>();
        // start takes an Activity, not a plain Context; true here creates an account and false
        // signs in to the existing one.
        PhoneSignIn.start(activity, true, callback(created));
        assertTrue(await(created), created.get().startsWith("ready"));
        String device = AgentConfig.load(context).deviceId;
        CompletableFuture<String> again = new CompletableFuture<>();
        PhoneSignIn.start(activity, false, callback(again));
        // Signing in again returns the same device id but stores one more link, giving two.
        assertEquals("ready " + device, await(again));
        assertEquals(2, AgentConfig.load(context).links.size());
        AccountClient client = new AccountClient(RelayStandIn.RELAY);
        client.signIn(AgentConfig.load(context).links);
        // Each passkey entry is an array whose first element identifies it for removePasskey.
        String passkey = client.methods().passkeys.get(0)[0];
        client.removePasskey(passkey);
        assertTrue(client.methods().passkeys.isEmpty());
    }

    @Test public void interruptedSetupResumesAndAnExpiredOneIsCleared() throws Exception {
        String base = "https://relay.service.example/work/native", email = UUID.randomUUID() + "@example.com";
        // Runs the relay's email start and verify steps directly over SimpleHttp. The returned
        // code and ticket are then stored with linked false, recreating a setup that stopped after
        // verification.
        SimpleHttp.postJsonOnce(base + "/email/start", Json.stringify(Json.mapOf("email", email)), 10_000, null);
        Map<String, Object> verified = Json.object(SimpleHttp.postJsonOnce(base + "/email/verify",
                Json.stringify(Json.mapOf("email", email, "code", relay.mailed(email))), 10_000, null));
        context.getSharedPreferences("backstage-sign-in", 0).edit().putString("code", Json.string(verified, "code"))
                .putString("ticket", Json.string(verified, "ticket")).putBoolean("linked", false).commit();
        assertTrue(PhoneSignIn.pending(context));
        CompletableFuture<String> resumed = new CompletableFuture<>();
        // resume completes linking from the stored code and ticket, then clears the pending state.
        PhoneSignIn.resume(context, callback(resumed));
        assertTrue(await(resumed).startsWith("ready"));
        assertFalse(PhoneSignIn.pending(context));

        String code = AccountClientTest.emailCode(relay, UUID.randomUUID() + "@example.com");
        // A valid code paired with the ticket expired must fail with the Setup did not finish
        // message. The pending state must still be cleared, so pending no longer reports a setup
        // to resume.
        context.getSharedPreferences("backstage-sign-in", 0).edit().putString("code", code)
                .putString("ticket", "expired").putBoolean("linked", false).commit();
        CompletableFuture<String> expired = new CompletableFuture<>();
        PhoneSignIn.resume(context, callback(expired));
        assertTrue(await(expired).startsWith("failed Setup did not finish"));
        assertFalse(PhoneSignIn.pending(context));
    }
}
