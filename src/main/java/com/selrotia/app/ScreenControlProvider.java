/*
 * Manages a single screen-control lease through the provider's call entry point, storing it in
 * private shared preferences and pairing it with an ongoing notification. Each call takes the
 * class lock, checks the caller, drops a stored lease that has expired or whose notification is
 * gone, then handles "begin", "renew", "finish" or "status" and replies with a JSON string under
 * "result". A lease counts as active only while it has an owner, has not expired and its
 * notification is showing. StopReceiver, fired by the notification's stop action or its dismissal,
 * clears the lease when the session id still matches, and clear() wipes the preferences and
 * cancels the notification.
 */
package com.selrotia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import com.selrotia.tools.Json;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public final class ScreenControlProvider extends ContentProvider {
  private static final String PREFS = "screen_control";
  private static final String CHANNEL = "screen_control";
  /**
   * Used both as the notification id and as the request code of the stop and open pending intents.
   */
  private static final int NOTICE = 91274;

  @Override public boolean onCreate() { return true; }

  @Override public Bundle call(String method, String json, Bundle extras) {
    // This is the same monitor that static synchronized clear and StopReceiver use, so lease reads
    // and writes never interleave across binder threads and broadcasts.
    synchronized (ScreenControlProvider.class) {
      // The caller check runs before clearCallingIdentity, while getCallingUid still reports the
      // binder caller; its SecurityException is thrown outside the try and so reaches the caller.
      if (!LocationAccess.callerAllowed(Binder.getCallingUid(), Process.myUid()))
        throw new SecurityException("Only the Backstage helper may control a screen lease");
      // System service calls below run as this app, and the finally block restores the caller's
      // identity.
      long identity = Binder.clearCallingIdentity();
      try {
        Context context = getContext();
        Map<String, Object> args = Json.object(json == null ? "{}" : json);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String session = Json.string(args, "sessionId");
        String owner = prefs.getString("sessionId", "");
        long now = System.currentTimeMillis(), expires = prefs.getLong("expiresAt", 0);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A lease is stale when expiresAt is at or before now or no active notification has the
        // NOTICE id (dismissed, cancelled or timed out); resetting the locals makes the rest of
        // the call see no owner.
        if (!owner.isEmpty() && (expires <= now
            || Arrays.stream(manager.getActiveNotifications())
            .noneMatch(item -> item.getId() == NOTICE))) {
          clear(context);
          owner = "";
          expires = 0;
        }
        // Finish succeeds when there is no owner or the session matches; with an owner, a missing
        // sessionId is refused because owner.equals(null) is false.
        if ("finish".equals(method)) {
          if (!owner.isEmpty() && !owner.equals(session))
            return reply(Json.mapOf("ok", false, "code", "session_not_owned",
                "error", "Another task is using the screen."));
          clear(context);
          return reply(Json.mapOf("ok", true, "active", false));
        }
        // Checked after finish so a task can still release the lease while access is paused.
        if (!AgentConfig.load(context).accessEnabled)
          return reply(Json.mapOf("ok", false, "active", false,
              "code", "access_paused", "error", "Open Backstage and resume access."));
        if ("begin".equals(method) || "renew".equals(method)) {
          // Session ids must be "session_" followed by exactly 32 lowercase hex digits.
          if (session == null || !session.matches("session_[a-f0-9]{32}"))
            throw new IllegalArgumentException("Invalid session");
          if (!owner.isEmpty() && !owner.equals(session))
            return reply(Json.mapOf("ok", false, "active", true,
                "code", "screen_in_use",
                "error", "Another task is using the screen. Finish it first."));
          // Renew needs a live lease; begin by the current owner acts like renew but keeps the
          // original createdAt.
          if ("renew".equals(method) && owner.isEmpty())
            return reply(Json.mapOf("ok", false, "active", false,
                "code", "screen_control_stopped",
                "error", "Screen control stopped. Begin a new task when the user is ready."));
          Object requestedExpiry = args.get("expiresAt");
          // expiresAt must be a JSON number strictly after now and at most 30 minutes ahead, e.g.
          // now = 1,000,000 accepts values from 1,000,001 to 2,800,000.
          if (!(requestedExpiry instanceof Number number)
              || number.longValue() <= now
              || number.longValue() > now + 30L * 60L * 1000L)
            throw new IllegalArgumentException("Invalid screen lease");
          manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Screen control",
              NotificationManager.IMPORTANCE_LOW));
          // Refuses before anything is saved when app notifications are off or the user blocked
          // this channel.
          if (!manager.areNotificationsEnabled()
              || manager.getNotificationChannel(CHANNEL).getImportance()
              == NotificationManager.IMPORTANCE_NONE)
            return reply(Json.mapOf("ok", false, "active", false,
                "code", "screen_notification_required",
                "error", "Allow Backstage notifications before using screen control."));
          long created = owner.isEmpty() ? now : prefs.getLong("createdAt", now);
          // commit writes synchronously so the lease is stored before the notification is posted;
          // a failed write becomes the screen_control_unavailable reply below.
          if (!prefs.edit().putString("sessionId", session).putLong("createdAt", created)
              .putLong("expiresAt", number.longValue()).commit())
            throw new IllegalStateException("The screen lease could not be saved");
          owner = session;
          expires = number.longValue();
          // The session in the data URI and extra lets StopReceiver ignore a stop that belongs to
          // an earlier session.
          PendingIntent stop = PendingIntent.getBroadcast(context, NOTICE,
              new Intent(context, StopReceiver.class)
                  .setAction("com.androidbackstage.STOP_SCREEN_CONTROL")
                  .setData(Uri.parse("backstage://screen/" + session))
                  .putExtra("sessionId", session),
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
          PendingIntent open = PendingIntent.getActivity(context, NOTICE,
              new Intent(context, AgentActivity.class),
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
          // setTimeoutAfter makes the system remove the notification at the lease expiry, e.g.
          // expiresAt = now + 600,000 removes it after ten minutes, and the next call then clears
          // the lease.
          Notification notification = new Notification.Builder(context, CHANNEL)
              .setSmallIcon(R.drawable.ic_notification)
              .setContentTitle("Screen control").setContentText("An assistant is using your phone.")
              .setContentIntent(open).setDeleteIntent(stop)
              .addAction(new Notification.Action.Builder(null, "Stop screen control", stop).build())
              .setOngoing(true).setOnlyAlertOnce(true)
              .setTimeoutAfter(number.longValue() - now).build();
          manager.notify(NOTICE, notification);
        } else if (!"status".equals(method)) throw new IllegalArgumentException("Unknown screen operation");
        // The lease only counts as active while its notification is actually showing;
        // on begin, wait briefly for it to appear.
        boolean visible = Arrays.stream(manager.getActiveNotifications())
            .anyMatch(item -> item.getId() == NOTICE);
        // Only begin polls, up to ten times 50 ms apart, adding at most about half a second.
        if ("begin".equals(method)) {
          for (int attempts = 0; !visible && attempts < 10; attempts++) {
            SystemClock.sleep(50);
            visible = Arrays.stream(manager.getActiveNotifications())
                .anyMatch(item -> item.getId() == NOTICE);
          }
        }
        // An owned lease without a visible notification is cleared here so no lease outlives its
        // notice.
        if (!visible && !owner.isEmpty()) {
          clear(context);
          return reply(Json.mapOf("ok", false, "active", false,
              "code", "screen_notification_required",
              "error", "Allow Backstage notifications before using screen control."));
        }
        // For status with no lease this replies ok with active false, an empty sessionId and
        // expiresAt 0.
        boolean active = !owner.isEmpty() && expires > now && visible;
        return reply(Json.mapOf("ok", true, "active", active,
            "created", "begin".equals(method) && active, "sessionId", owner, "displayId", 0,
            "createdAt", prefs.getLong("createdAt", 0), "expiresAt", expires));
      } catch (RuntimeException error) {
        // Invalid session or expiry, unknown methods and failed saves all collapse into this
        // single reply instead of reaching the caller.
        return reply(Json.mapOf("ok", false, "active", false,
            "code", "screen_control_unavailable",
            "error", "Screen control could not start. Open Backstage and check notification access."));
      } finally { Binder.restoreCallingIdentity(identity); }
    }
  }

  /**
   * Removes every key in the preferences file; the lock is reentrant, so calls from inside call()
   * do not block.
   */
  public static synchronized void clear(Context context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    context.getSystemService(NotificationManager.class).cancel(NOTICE);
  }

  private static Bundle reply(Map<String, Object> value) {
    Bundle out = new Bundle();
    out.putString("result", Json.stringify(value));
    return out;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Only call() is supported; the table operations all throw.
    throw new UnsupportedOperationException();
  }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
  @Override public String getType(Uri uri) { return null; }

  public static final class StopReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      synchronized (ScreenControlProvider.class) {
        String requested = intent.getStringExtra("sessionId");
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing extra never matches because the stored default is an empty string, not null.
        if (Objects.equals(requested, prefs.getString("sessionId", "")))
          clear(context);
      }
    }
  }
}
