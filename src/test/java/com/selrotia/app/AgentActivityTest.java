/*
 * Drives AgentActivity under Robolectric by walking its view tree. It types into EditText fields
 * found by hint, clicks buttons found by label, then polls the rendered text until an expected
 * message appears. The static helpers views, screen, click, type, until and noFieldHolds are
 * reused by other test classes. until also idles the main looper, so work posted back to the UI
 * thread by background calls gets delivered. Each test covers one flow: email sign-in against
 * RelayStandIn, pausing access, renaming and forgetting connections, wireless-debugging pairing
 * with a StandInDevice, and approving an assistant invitation.
 */
package com.selrotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrotia.adb.AdbPairing;
import com.selrotia.adb.StandInDevice;
import com.selrotia.standin.RelayStandIn;
import com.selrotia.tools.Json;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, including a failed one, so whatever AgentRequests started during the
     * test is stopped and cannot carry into the next test.
     */
    @After public void tearDown() { AgentRequests.stop(); }

    /**
     * Flattens a view tree depth-first in pre-order: the view itself comes first, then each
     * child's subtree in child order. A view that is not a ViewGroup yields a one-element list.
     */
    static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) out.addAll(views(group.getChildAt(index)));
        return out;
    }

    /**
     * Builds the visible text of the window, one line per TextView in view-tree order. Button
     * labels are included because Button is a TextView. EditText is skipped so typed input never
     * counts as shown text; noFieldHolds checks fields separately.
     */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof TextView text && !(view instanceof EditText)) out.append(text.getText()).append('\n');
        return out.toString();
    }

    /**
     * Clicks only the first Button whose label matches exactly. A miss fails with the whole screen
     * text in the message, so the failure shows what was actually displayed.
     */
    static void click(Activity activity, String label) {
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof Button button && button.getText().toString().equals(label)) {
                button.performClick();
                return;
            }
        throw new AssertionError("No button " + label + " in\n" + screen(activity));
    }

    /**
     * Matches on the hint, not on the current text. String.valueOf turns a missing hint into the
     * string null, so the comparison needs no null check; only the first matching field is filled.
     */
    static void type(Activity activity, String hint, String value) {
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof EditText field && hint.equals(String.valueOf(field.getHint()))) {
                field.setText(value);
                return;
            }
        throw new AssertionError("No field " + hint);
    }

    /**
     * Polls for up to 30 seconds. Each round idles the main looper so callbacks posted from
     * background threads run, then sleeps 20 ms so those threads can progress. The final assert
     * re-reads the condition, so one that turns true on the last pass still succeeds. A null
     * activity gives an empty failure message instead of a screen dump.
     */
    static void until(BooleanSupplier condition, Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity == null ? "" : screen(activity), condition.getAsBoolean());
    }

    /**
     * Fails if any EditText still holds the value; used to show that a code or name was cleared
     * from input after it was submitted.
     */
    static void noFieldHolds(Activity activity, String value) {
        for (View view : views(activity.getWindow().getDecorView()))
            assertFalse(view instanceof EditText field && field.getText().toString().equals(value));
    }

    /**
     * The code is read back from RelayStandIn's mailed messages for a random address, so each run
     * signs up a fresh account.
     */
    @Test public void launchShowsSignInThenSignsInByEmailCode() throws Exception {
        RelayStandIn relay = RelayStandIn.shared();
        Activity activity = Robolectric.buildActivity(AgentActivity.class).setup().get();
        assertTrue(screen(activity).contains("Use a connection code from another phone, or create an account."));
        String email = UUID.randomUUID() + "@example.com";
        type(activity, "Email", email);
        click(activity, "Send code");
        until(() -> screen(activity).contains("Code sent."), activity);
        String code = relay.mailed(email);
        type(activity, "Email code", code);
        click(activity, "Verify");
        until(() -> screen(activity).contains("Connections"), activity);
        assertTrue(screen(activity).contains("Sign-in methods"));
        // The verified code must not remain in an input field, and the signed-in screen no longer
        // offers account creation.
        noFieldHolds(activity, code);
        assertFalse(screen(activity).contains("Create account"));
    }

    /**
     * Resume starts AgentService, and a session begun through ScreenControlProvider then shows one
     * notification. Pause must both stop the service and leave the provider reporting no active
     * session.
     */
    @Test public void pausingAccessStopsTheServiceAndClearsTheScreenLease() throws Exception {
        Activity activity = Robolectric.buildActivity(AgentActivity.class).setup().get();
        click(activity, "Resume access");
        assertEquals(AgentService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        ScreenControlProvider screen = Robolectric.setupContentProvider(ScreenControlProvider.class, "com.androidbackstage.app.screen");
        String session = "session_" + "c".repeat(32);
        screen.call("begin", Json.stringify(Json.mapOf("sessionId", session, "expiresAt", System.currentTimeMillis() + 60_000)), null);
        assertEquals(1, context.getSystemService(NotificationManager.class).getActiveNotifications().length);
        click(activity, "Pause access");
        assertEquals(AgentService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // The provider's status call returns JSON under result, and active must read false after
        // pausing.
        assertEquals(false, Json.object(screen.call("status", "{}", null).getString("result")).get("active"));
        assertTrue(screen(activity).contains("Access is paused."));
    }

    /**
     * Two links are saved before launch, so the list starts with two connections. The shown label
     * Unnamed connection · 234567 matches the last six characters of client-1234567.
     */
    @Test public void connectionsAreRenamedAndForgotten() throws Exception {
        AgentConfig config = AgentConfig.load(context);
        config.relayUrl = RelayStandIn.RELAY;
        config.deviceToken = "token";
        config.upsertLink("client-1234567", "key");
        config.upsertLink("client-7654321", "key");
        config.save(context);
        Activity activity = Robolectric.buildActivity(AgentActivity.class).setup().get();
        assertTrue(screen(activity).contains("Unnamed connection · 234567"));
        type(activity, "New name", "Laptop");
        click(activity, "Rename");
        assertTrue(screen(activity).contains("Laptop"));
        // The first Forget removes one connection and leaves no field holding the new name. The
        // second removes the other, after which no links are stored and the activity offers
        // account creation again.
        click(activity, "Forget");
        noFieldHolds(activity, "Laptop");
        click(activity, "Forget");
        assertTrue(AgentConfig.load(context).links.isEmpty());
        assertTrue(screen(activity).contains("Create account"));
    }

    /**
     * Sets the private static exportedKeyingMaterialOverride in AdbPairing by reflection; the
     * finally block resets it to null so later tests see no override.
     */
    @Test public void pairsAndStartsTheHelperThroughWirelessDebugging() throws Exception {
        Field override = AdbPairing.class.getDeclaredField("exportedKeyingMaterialOverride");
        override.setAccessible(true);
        override.set(null, new byte[64]);
        File directory = Files.createTempDirectory("device").toFile();
        // The device is built with pairing code 482913, so typing 111111 must produce an error
        // containing wrong and leave pairedKeys empty.
        try (StandInDevice device = new StandInDevice(directory, "482913", true)) {
            // Stores this device's connect and pairing ports, so the activity's Pair and Start
            // helper actions reach it.
            AgentConfig.saveAdbState(context, device.connectPort(), device.pairingPort(), null);
            Activity activity = Robolectric.buildActivity(AgentActivity.class).setup().get();
            type(activity, "Pairing code", "111111");
            click(activity, "Pair");
            until(() -> screen(activity).contains("wrong"), activity);
            assertTrue(device.pairedKeys.isEmpty());
            type(activity, "Pairing code", "482913");
            click(activity, "Pair");
            until(() -> screen(activity).contains("Paired with wireless debugging."), activity);
            assertEquals(1, device.pairedKeys.size());
            click(activity, "Start helper");
            // Port 18422 is the same value AgentConfigTest reads back after an out-of-range port
            // is saved.
            until(() -> screen(activity).contains("Starting Android Backstage helper on port 18422"), activity);
        } finally {
            override.set(null, null);
        }
    }

    /**
     * The code shown on screen is redeemed at RelayStandIn under an assistant name, which returns
     * digits the activity must then display for comparison. Approving registers exactly one
     * assistant for the account.
     */
    @Test public void assistantIsApprovedFromTheActivity() throws Exception {
        RelayStandIn relay = RelayStandIn.shared();
        String email = AccountClientTest.signInPhone(context, relay);
        Activity activity = Robolectric.buildActivity(AgentActivity.class).setup().get();
        click(activity, "Connect an assistant");
        until(() -> screen(activity).contains("Give the assistant this code: "), activity);
        String text = screen(activity);
        // Adding 11, the length of "this code: ", puts at on the first character of the code; the
        // substring then runs to the end of that screen line.
        int at = text.indexOf("this code: ") + 11;
        String digits = relay.redeemInvitation(text.substring(at, text.indexOf('\n', at)), "Cursor", "https://cursor.example");
        until(() -> screen(activity).contains("Check that it shows " + digits + "."), activity);
        // The invitation raises a notification whose id is InvitationNotifier.ID, and it must be
        // the first active one.
        assertEquals(InvitationNotifier.ID, context.getSystemService(NotificationManager.class).getActiveNotifications()[0].getId());
        click(activity, "Approve");
        until(() -> relay.assistants(email).size() == 1, activity);
        until(() -> screen(activity).contains("Cursor · all devices"), activity);
    }
}
