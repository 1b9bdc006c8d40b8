/*
 * Reads the device location once and returns a JSON-style map with the best fix found and whether
 * it meets the requested age and accuracy limits. read first checks the cached last-known fix of
 * each enabled non-passive provider. If none fits and time remains, it sends one-shot requests to
 * each provider and waits on a shared queue. A private handler thread runs every callback and
 * feeds that queue. When a one-shot result still misses the limits, that provider also gets
 * continuous updates through one shared listener. fits and better pick the fix to keep, serialize
 * shapes it, and the finally block releases the signals, the listener and the thread.
 */
package com.selrotia.shell;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.selrotia.tools.Json;
import com.selrotia.tools.LocationFix;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class LocationHost {
  private LocationHost() {}

  /**
   * The limits map must hold numbers under maxAgeMs, timeoutMs and accuracyMeters, or the unboxing
   * below throws. start anchors one timeout budget for every request and wait. realtimeNs marks
   * the moment of the call, so serialize can label older fixes as cached.
   */
  public static Map<String, Object> read(Context context, Map<String, Object> requested) {
    Map<String, Object> limits = LocationFix.limits(requested);
    long maxAge = ((Number) limits.get("maxAgeMs")).longValue();
    long timeout = ((Number) limits.get("timeoutMs")).longValue();
    double accuracy = ((Number) limits.get("accuracyMeters")).doubleValue();
    long start = SystemClock.elapsedRealtime();
    long realtimeNs = SystemClock.elapsedRealtimeNanos();
    LocationManager manager = context.getSystemService(LocationManager.class);
    List<String> warnings = new ArrayList<>();
    List<CancellationSignal> cancellations = new ArrayList<>();
    LocationListener listener = null;
    HandlerThread thread = null;
    try {
      // These early returns happen before any request is made, so the finally block has nothing to
      // cancel or remove.
      if (manager == null || !manager.isLocationEnabled()) {
        return Json.mapOf("ok", false, "code", "location_disabled", "error",
            "Turn on Location in phone settings, then try again.", "fix", null);
      }
      List<String> providers = new ArrayList<>(manager.getProviders(true));
      providers.remove(LocationManager.PASSIVE_PROVIDER);
      // On API 31 and later, an enabled fused provider is moved to the front if missing, so it is
      // read and requested first.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.hasProvider(LocationManager.FUSED_PROVIDER)
          && manager.isProviderEnabled(LocationManager.FUSED_PROVIDER)
          && !providers.contains(LocationManager.FUSED_PROVIDER)) {
        providers.add(0, LocationManager.FUSED_PROVIDER);
      }
      if (providers.isEmpty()) {
        return Json.mapOf("ok", false, "code", "location_unavailable", "error",
            "This device has no enabled location provider.", "fix", null);
      }

      Location best = null;
      // A SecurityException on one provider becomes a warning, and the scan goes on with the other
      // providers.
      for (String provider : providers) {
        try {
          best = better(best, manager.getLastKnownLocation(provider), maxAge, accuracy);
        } catch (SecurityException e) {
          warnings.add(provider + ": location access denied");
        }
      }

      // Live requests are made only when the cached fixes fail the limits. With a timeout of 0 or
      // less, the cached result is returned as it is.
      if (!fits(best, maxAge, accuracy) && timeout > 0) {
        // offer never blocks: once 64 events are waiting, new ones are dropped. Listener events
        // carry current=false, so they never cause another registration.
        LinkedBlockingQueue<ProviderFix> events = new LinkedBlockingQueue<>(64);
        listener = locationUpdate -> {
          if (locationUpdate != null) {
            events.offer(new ProviderFix(locationUpdate.getProvider(), new Location(locationUpdate), false));
          }
        };
        // Every callback is posted to this thread, because the calling thread is blocked in poll
        // below.
        thread = new HandlerThread("backstage-location");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        int currentRequests = 0;
        for (String provider : providers) {
          try {
            long current = SystemClock.elapsedRealtime();
            // All requests share one overall budget measured from start. With timeout 10000 ms
            // and 3000 ms used, remaining is 7000 ms.
            long remaining = timeout - (current - start);
            if (remaining <= 0) break;
            CancellationSignal cancellation = new CancellationSignal();
            cancellations.add(cancellation);
            // A one-shot result may be null when the provider gives no fix. It is still queued
            // with current=true, so the wait loop wakes, better keeps the old best, and continuous
            // updates may follow.
            Consumer<Location> currentConsumer = locationUpdate ->
                events.offer(new ProviderFix(provider,
                    locationUpdate == null ? null : new Location(locationUpdate), true));
            // Before API 31 the overload without a LocationRequest is used, so only the wait loop
            // enforces the remaining budget.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
              manager.getCurrentLocation(provider, cancellation, runnable -> handler.post(runnable),
                  currentConsumer);
            } else {
              manager.getCurrentLocation(provider, request(remaining), cancellation,
                  runnable -> handler.post(runnable), currentConsumer);
            }
            // Only requests that registered without an exception are counted. If there are none,
            // the wait is skipped.
            currentRequests++;
          } catch (SecurityException | IllegalArgumentException e) {
            warnings.add(provider + ": " + e.getClass().getSimpleName());
          }
        }

        // Wait for fixes until one meets the limits or the timeout runs out.
        if (currentRequests > 0) {
          while (!fits(best, maxAge, accuracy)) {
            long remaining = timeout - (SystemClock.elapsedRealtime() - start);
            if (remaining <= 0) break;
            ProviderFix eventFix = events.poll(remaining, TimeUnit.MILLISECONDS);
            // poll returns null when the remaining time runs out with no event, which ends the
            // wait.
            if (eventFix == null) break;
            Location candidate = eventFix.fix();
            best = better(best, candidate, maxAge, accuracy);
            // A one-shot fix missed the limits: keep listening on that provider.
            if (eventFix.current() && !fits(best, maxAge, accuracy)) {
              long retryTimeout = timeout - (SystemClock.elapsedRealtime() - start);
              if (retryTimeout <= 0) continue;
              try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  manager.requestLocationUpdates(eventFix.provider(), request(retryTimeout),
                      runnable -> handler.post(runnable), listener);
                } else {
                  // Before API 31, updates come every 1000 ms with no minimum distance, delivered
                  // on the handler thread's looper.
                  manager.requestLocationUpdates(eventFix.provider(), 1000, 0, listener,
                      thread.getLooper());
                }
              } catch (SecurityException | IllegalArgumentException e) {
                warnings.add(eventFix.provider() + ": " + e.getClass().getSimpleName());
              }
            }
          }
        }
      }

      // ok follows fits. Without a fitting fix, the code is location_unavailable when nothing
      // arrived and location_limits_not_met when some fix exists.
      boolean fits = fits(best, maxAge, accuracy);
      String outcome = fits ? "location_observed" : "partial";
      Map<String, Object> fix = null;
      if (best != null) fix = serialize(best, realtimeNs);
      String observedAt = Instant.now().toString();
      long elapsed = SystemClock.elapsedRealtime() - start;
      Map<String, Object> payload = Json.mapOf("ok", fits,
          "outcome", outcome, "limits", limits, "fix", fix, "observedAt", observedAt,
          "elapsedMs", elapsed);
      if (!fits) {
        payload.put("code", best == null ? "location_unavailable"
            : "location_limits_not_met");
        payload.put("warning", best == null
            ? "No location fix arrived before the timeout. Check Location and location access in phone settings, then retry."
            : "This fix misses the requested age or accuracy. Move near a window or outdoors and retry; do not treat this fix as current.");
      }
      if (!warnings.isEmpty()) payload.put("warnings", warnings);
      return payload;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return Json.mapOf("ok", false, "code", "interrupted", "error",
          "Location request interrupted.");
    } catch (SecurityException e) {
      return Json.mapOf("ok", false, "code", "location_permission_denied", "error",
          "Android denied location access. Allow location access before trying again.");
    } finally {
      // Each cleanup step swallows RuntimeException, so one failure does not skip the rest.
      // quitSafely stops the looper after the messages already due are handled.
      for (CancellationSignal cancellation : cancellations) {
        try {
          cancellation.cancel();
        } catch (RuntimeException ignored) {}
      }
      if (listener != null) {
        try {
          manager.removeUpdates(listener);
        } catch (RuntimeException ignored) {}
      }
      if (thread != null) thread.quitSafely();
    }
  }

  /**
   * Asks for high-accuracy fixes every 1000 ms with no minimum gap, and ends the request after
   * durationMs. With a budget of 4200 ms left, updates stop after 4200 ms.
   */
  private static LocationRequest request(long durationMs) {
    return new LocationRequest.Builder(1000L).setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
        .setMinUpdateIntervalMillis(0L).setDurationMillis(durationMs).build();
  }

  /**
   * A fix without an accuracy value never fits. Age is measured on the elapsed-realtime clock, and
   * LocationFix.acceptable makes the final check.
   */
  private static boolean fits(Location location, long maxAge, double accuracyMeters) {
    return location != null && location.hasAccuracy()
        && LocationFix.acceptable(LocationFix.ageMs(SystemClock.elapsedRealtimeNanos(),
        location.getElapsedRealtimeNanos()), location.getAccuracy(), maxAge, accuracyMeters);
  }

  /**
   * A fitting fix beats a non-fitting one. Otherwise the one with the later elapsed-realtime stamp
   * wins, and a tie keeps current. For example, a fitting 5 s-old fix beats a non-fitting 1 s-old
   * one. The kept candidate is always copied.
   */
  private static Location better(Location current, Location candidate, long maxAge,
      double accuracyMeters) {
    if (candidate == null) return current;
    if (current == null) return new Location(candidate);
    boolean candidateFits = fits(candidate, maxAge, accuracyMeters);
    boolean currentFits = fits(current, maxAge, accuracyMeters);
    if (candidateFits && !currentFits) return new Location(candidate);
    if (currentFits && !candidateFits) return current;
    return candidate.getElapsedRealtimeNanos() > current.getElapsedRealtimeNanos()
        ? new Location(candidate) : current;
  }

  /**
   * ageMs is null when LocationFix.ageMs returns Long.MAX_VALUE. A fix stamped before read began
   * is reported as cached, otherwise as fresh. fixedAt comes from the fix's wall-clock time.
   */
  private static Map<String, Object> serialize(Location location, long observationBaseNs) {
    long age = LocationFix.ageMs(SystemClock.elapsedRealtimeNanos(),
        location.getElapsedRealtimeNanos());
    return Json.mapOf(
        "latitude", location.getLatitude(),
        "longitude", location.getLongitude(),
        "ageMs", age == Long.MAX_VALUE ? null : age,
        "accuracyMeters", location.hasAccuracy() ? location.getAccuracy() : null,
        "fixedAt", Instant.ofEpochMilli(location.getTime()).toString(),
        "source", location.getElapsedRealtimeNanos() < observationBaseNs ? "cached" : "fresh",
        "provider", location.getProvider(),
        "mock", location.isFromMockProvider(),
        // Direction of movement, not compass heading.
        "movementBearingDegrees",
        location.hasBearing() ? location.getBearing() : null,
        "bearingAccuracyDegrees",
        location.hasBearingAccuracy() ? location.getBearingAccuracyDegrees() : null,
        "speedMetersPerSecond",
        location.hasSpeed() ? location.getSpeed() : null);
  }

  /**
   * current is true for one-shot results and false for listener updates. fix can be null only when
   * current is true.
   */
  private record ProviderFix(String provider, Location fix, boolean current) {}
}
