/*
 * Posts and clears a single approval notification that asks the user to compare six digits before
 * letting an assistant connect. ensureChannel creates the high-importance channel that both this
 * class and AgentRequests post to, and it runs before each post. The notification uses the fixed
 * id 4, so a new call replaces the previous one and cancel removes it. Tapping it opens
 * AgentActivity without dismissing the notification.
 */
package com.selrotia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** User-facing invitation notifications. */
public final class InvitationNotifier {

    public static final String CHANNEL = "invitations";
    public static final int ID = 4;

    private InvitationNotifier() {}

    public static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Creating a channel with an existing id reuses that channel, so calling this before every
        // post does not make duplicates.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Agent requests", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("An assistant is waiting for your approval to connect");
        manager.createNotificationChannel(channel);
    }

    public static void showApproval(Context context, String names) {
        ensureChannel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        PendingIntent open = PendingIntent.getActivity(context, 43,
                new Intent(context, AgentActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Null or blank names fall back to a generic label.
        String label = names == null || names.isBlank() ? "An assistant" : names;
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(label + " wants access")
                .setContentText("Tap to compare the six digits and approve.")
                .setContentIntent(open)
                .setAutoCancel(false)
                .setOngoing(false)
                .build();
        // A SecurityException from notify is swallowed, so the caller never sees a posting
        // failure.
        try { manager.notify(ID, notification); }
        catch (SecurityException ignored) { }
    }

    public static void cancel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(ID);
    }
}
