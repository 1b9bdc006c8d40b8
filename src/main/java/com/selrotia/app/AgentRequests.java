/*
 * Runs one background daemon thread that polls the relay for access requests from agents and
 * mirrors them as notifications. Each pass reloads AgentConfig and skips unless an assistant is
 * linked on the fixed default relay. It then signs in with the stored links, posts a notification
 * for each request id not yet shown and cancels notifications whose ids are no longer pending.
 * Allow and Deny buttons send broadcasts to Receiver, which calls decide on a worker thread to
 * report the choice to the relay. The same loop checks for app updates every six hours and stores
 * them for pendingUpdate.
 */
package com.selrotia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Watches the relay for calls from AI agents waiting on the user. */
public final class AgentRequests {

    private static final String ACTION = "com.selrotia.app.AGENT_REQUEST";
    /**
     * start and stop write this under the class lock, while the loop thread reads it without the
     * lock, hence volatile.
     */
    private static volatile boolean running;
    private static Thread watcher;
    /**
     * 6 × 60 × 60000 ms = 21,600,000 ms, which is six hours between update checks.
     */
    private static final long UPDATE_EVERY_MS = 6L * 60L * 60_000L;

    private AgentRequests() {}

    public static synchronized void start(Context context) {
        // Only one watcher runs at a time. The application context is captured so the thread does
        // not hold on to an activity.
        if (watcher != null && watcher.isAlive()) return;
        Context app = context.getApplicationContext();
        running = true;
        watcher = new Thread(() -> loop(app), "backstage-requests");
        watcher.setDaemon(true);
        watcher.start();
    }

    public static synchronized void stop() {
        running = false;
        // Interrupting wakes a sleeping loop, whose InterruptedException handler breaks out;
        // otherwise the loop exits at its next check of running.
        if (watcher != null) watcher.interrupt();
        watcher = null;
    }

    private static void loop(Context context) {
        Log.i("BackstageRequests", "watching for agent requests");
        // seen lives only in this thread, so after a restart every pending request is notified
        // again.
        Set<String> seen = new HashSet<>();
        // The client is kept across passes and rebuilt only when the relay URL changes.
        AccountClient client = null;
        String clientFor = null;
        long nextUpdateCheck = 0;
        long backoff = 5_000;
        while (running) {
            try {
                AgentConfig config = AgentConfig.load(context);
                // Requests are only watched on the default relay.
                if (!config.hasAssistant() || !SetupRules.sameServer(config.relayUrl,
                        "https://relay.agentrelay.example")) {
                    // With no linked assistant or a different relay, the loop waits a minute and
                    // looks again without touching the backoff.
                    Thread.sleep(60_000);
                    continue;
                }
                if (client == null || !config.relayUrl.equals(clientFor)) {
                    client = new AccountClient(config.relayUrl);
                    clientFor = config.relayUrl;
                }
                if (System.currentTimeMillis() >= nextUpdateCheck) {
                    // The next check time is set before offerUpdate runs, so a failing update
                    // check is retried only after six hours, not on every pass. Because
                    // nextUpdateCheck starts at 0, the first pass checks at once.
                    nextUpdateCheck = System.currentTimeMillis() + UPDATE_EVERY_MS;
                    offerUpdate(context, client);
                }
                client.signIn(config.links);
                List<AccountClient.Request> pending = client.requests(true);
                Set<String> current = new HashSet<>();
                for (AccountClient.Request request : pending) {
                    current.add(request.id);
                    // Set.add returns false for an id already shown, so each request posts one
                    // notification.
                    if (seen.add(request.id)) show(context, request);
                }
                // Iterating over a copy lets ids be removed from seen inside the loop.
                for (String id : new HashSet<>(seen)) {
                    if (!current.contains(id)) {
                        cancel(context, id);
                        seen.remove(id);
                    }
                }
                // Any successful pass resets the retry delay.
                backoff = 5_000;
            } catch (InterruptedException stopping) {
                break;
            } catch (Exception failed) {
                Log.w("BackstageRequests", "request check failed: " + failed);
                try { Thread.sleep(backoff); }
                catch (InterruptedException stopping) { break; }
                // After consecutive failures the delays run 5, 10, 20, 40, 80 and then 120
                // seconds, where the cap holds.
                backoff = Math.min(backoff * 2, 120_000);
            }
        }
    }

    private static int notificationId(String requestId) {
        // The mask keeps the hash non-negative, giving ids from 1000 to 33767, above the fixed ids
        // 4 and 7 used for other notifications.
        return 1_000 + (requestId.hashCode() & 0x7fff);
    }

    private static void show(Context context, AccountClient.Request request) {
        Log.i("BackstageRequests", "showing request " + request.id);
        InvitationNotifier.ensureChannel(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications == null) return;
        // The request code is derived from the request id, so each notification gets its own
        // PendingIntent.
        PendingIntent open = PendingIntent.getActivity(context, notificationId(request.id),
                new Intent(context, AgentActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context, InvitationNotifier.CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(request.names + " wants access")
                .setContentText("Check that your computer shows " + request.check + ".")
                .setStyle(new Notification.BigTextStyle().bigText("Check that your computer shows "
                        + request.check + ". Allowing gives access to apps and commands on all your devices. "
                        + "You can pause or remove it in Backstage."))
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(false);
        // A request whose expiresAt is zero or less stays until cancelled. Otherwise the
        // notification times out at expiry, and one already past expiry still gets 1 second.
        if (request.expiresAt > 0) {
            long remaining = Math.max(1_000, request.expiresAt - System.currentTimeMillis());
            builder.setTimeoutAfter(remaining);
        }
        // Actions appear in the order they are added, Deny before Allow.
        builder.addAction(action(context, request.id, false, "Deny"));
        builder.addAction(action(context, request.id, true, "Allow"));
        notifications.notify(notificationId(request.id), builder.build());
    }

    private static Notification.Action action(Context context, String id, boolean allow, String label) {
        Intent intent = new Intent(context, Receiver.class)
                .setAction(ACTION)
                .putExtra("request", id)
                .putExtra("allow", allow);
        PendingIntent pending = PendingIntent.getBroadcast(context,
                2 * notificationId(id) + (allow ? 1 : 0), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action.Builder action =
                new Notification.Action.Builder(null, label, pending);
        // From Android 12 onward, the action fires only after the user unlocks the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) action.setAuthenticationRequired(true);
        return action.build();
    }

    static void cancel(Context context, String requestId) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications != null) notifications.cancel(notificationId(requestId));
    }

    static String decide(Context context, String requestId, boolean allow) {
        AgentConfig config = AgentConfig.load(context);
        // A fresh client is built and signed in on each call, separate from the watcher thread's
        // client.
        AccountClient client = new AccountClient(config.relayUrl);
        try {
            client.signIn(config.links);
            client.decide(requestId, allow);
            // The notification is cancelled only after the relay accepts the decision. On failure
            // it stays, and the explained error becomes the toast text.
            cancel(context, requestId);
            return allow ? "Access allowed. Return to your agent." : "Request denied.";
        } catch (Exception failed) {
            return AccountClient.explain(failed);
        }
    }

    /** Stores a newer app update and announces it once per version. */
    static void offerUpdate(Context context, AccountClient client) {
        AccountClient.Update update = client.latestApp();
        // Nothing happens when no update is reported or its versionCode is not above the installed
        // one.
        if (update == null || update.versionCode <= installedVersion(context)) return;
        SharedPreferences state = context.getSharedPreferences("backstage-update", Context.MODE_PRIVATE);
        // announced holds the last version notified, so it is read here before being overwritten
        // below. Each newer versionCode is therefore notified once, even across restarts.
        boolean alreadyDismissed = state.getInt("announced", 0) == update.versionCode;
        state.edit()
                .putInt("versionCode", update.versionCode)
                .putString("versionName", update.versionName)
                .putString("url", update.url)
                .putString("sha256", update.sha256)
                .putInt("announced", update.versionCode)
                .apply();
        if (alreadyDismissed) return;
        InvitationNotifier.ensureChannel(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications == null) return;
        // The request code and notification id are both fixed at 7, so a later update notice
        // replaces the earlier one.
        PendingIntent open = PendingIntent.getActivity(context, 7,
                new Intent(context, AgentActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notifications.notify(7, new Notification.Builder(context, InvitationNotifier.CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Backstage update ready")
                .setContentText("Version " + update.versionName + ". Open Backstage to update.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    static long installedVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .getLongVersionCode();
        } catch (Exception unavailable) {
            // If the installed version cannot be read, Long.MAX_VALUE makes no update look newer,
            // so none is offered or returned.
            return Long.MAX_VALUE;
        }
    }

    /** The newest update known to the background checker, if it beats the installed build. */
    static AccountClient.Update pendingUpdate(Context context) {
        SharedPreferences state = context.getSharedPreferences("backstage-update", Context.MODE_PRIVATE);
        int versionCode = state.getInt("versionCode", 0);
        // The default of 0 means nothing is stored. Once the stored build is installed, this also
        // returns null.
        if (versionCode <= installedVersion(context)) return null;
        AccountClient.Update update = new AccountClient.Update();
        update.versionCode = versionCode;
        update.versionName = state.getString("versionName", "");
        update.url = state.getString("url", "");
        update.sha256 = state.getString("sha256", "");
        return update;
    }

    /** Handles the Allow and Deny actions of request notifications. */
    public static final class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Other actions and intents without a request id are ignored, and a missing allow
            // extra counts as Deny.
            if (!ACTION.equals(intent.getAction())) return;
            String requestId = intent.getStringExtra("request");
            boolean allow = intent.getBooleanExtra("allow", false);
            if (requestId == null) return;
            // goAsync keeps the broadcast alive while the network call runs off the main thread.
            // finish in the finally block releases it even if the thread fails.
            PendingResult result = goAsync();
            Context appContext = context.getApplicationContext();
            new Thread(() -> {
                try {
                    String message = decide(appContext, requestId, allow);
                    // Toast needs a looper thread, so the message is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
                } finally {
                    result.finish();
                }
            }, "backstage-decide").start();
        }
    }
}
