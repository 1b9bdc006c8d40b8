/*
 * Keeps one record per task session in its own directory under root: a state.json file plus a
 * files subdirectory for temporary files. It starts, checks, shares and releases a private display
 * or foreground screen control by passing an operation name and an argument map to the injected
 * call function. begin saves the record as "starting", asks the backend to start, then marks it
 * "active". use checks ownership, expiry and live backend status before renewing the lease. finish
 * and sweep both end in cleanup, which stops the resource, deletes temporary files and marks the
 * record "finished". Every public method is synchronized on the instance, so record reads and
 * writes made through one instance do not interleave.
 */
package com.selrotia.tools;

import com.selrotia.crypto.PrivateState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Tracks the display and foreground lease that belong to each task session.
 */
public final class TaskResources {
  /**
   * Lifetime of a join code in milliseconds: fifteen minutes, so a share made at clock 1000
   * expires at 1000 + 900000 = 901000.
   */
  private static final long SHARE_MS = 15 * 60_000L;
  private final Path root;
  /**
   * Backend bridge: it receives an operation name such as "display_start" or "foreground_status"
   * with its arguments and returns a reply map, and every start, stop, status, renew and activity
   * query goes through it.
   */
  private final BiFunction<String, Map<String, Object>, Map<String, Object>> call;
  /**
   * Supplies the current time in milliseconds for lease expiry, share expiry and finishedAt.
   */
  private final LongSupplier clock;

  /**
   * Uses the system wall clock for all expiry times.
   */
  public TaskResources(Path root, String unusedHomeState, BiFunction<String, Map<String, Object>, Map<String, Object>> call) {
    this(root, call, System::currentTimeMillis);
  }

  public TaskResources(Path root, BiFunction<String, Map<String, Object>, Map<String, Object>> call, LongSupplier clock) {
    this.root = root;
    this.call = call;
    this.clock = clock;
  }

  /**
   * Accepts only "session_" followed by 32 lowercase hex digits, so a caller-supplied id can
   * contain no separator or dot and always resolves to a direct child of root.
   */
  private Path directory(String sessionId) {
    if (sessionId == null || !sessionId.matches("session_[a-f0-9]{32}")) {
      throw new IllegalArgumentException("Use sessionId from task_begin");
    }
    return root.resolve(sessionId);
  }

  /**
   * Any failure, whether a bad id, a missing file or unparsable JSON, becomes the same
   * session_unavailable error, so callers cannot tell these cases apart.
   */
  private Map<String, Object> read(String sessionId) {
    try {
      return Json.object(new String(Files.readAllBytes(directory(sessionId).resolve("state.json")), StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new InputNotSentException("session_unavailable", "This session is unavailable. Begin a new task.");
    }
  }

  /**
   * The directory is created with owner-only permissions when it does not exist yet. Any failure
   * becomes an IllegalStateException rather than the InputNotSentException that read throws.
   */
  private void save(String sessionId, Map<String, Object> state) {
    try {
      Path directory = directory(sessionId);
      Files.createDirectories(directory, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
      PrivateState.write(directory.resolve("state.json"), Json.stringify(state));
    } catch (Exception e) {
      throw new IllegalStateException("The task resource record could not be saved", e);
    }
  }

  /**
   * Returns an empty list when "members" is absent or is not a list, so membership tests need no
   * null check.
   */
  private static List<?> members(Map<String, Object> state) {
    Object value = state.get("members");
    return value instanceof List<?> list ? list : List.of();
  }

  /**
   * Access check for ordinary operations: it passes for the recorded owner or for any connection
   * that joined through a share code.
   */
  private void owner(Map<String, Object> state, String connection) {
    if (!Objects.equals(state.get("owner"), connection) && !members(state).contains(connection)) {
      throw new InputNotSentException("session_not_owned",
          "This session belongs to another connection. Begin your own task, or ask its owner to share it.");
    }
  }

  /**
   * Stricter than owner(): only the recorded owner passes, and members are refused.
   */
  private void creator(Map<String, Object> state, String connection) {
    if (!Objects.equals(state.get("owner"), connection)) {
      throw new InputNotSentException("session_not_owned", "Only the connection that began this session can share it.");
    }
  }

  /**
   * Works on a saved record and on begin's arguments alike; a missing or different mode counts as
   * private.
   */
  private static boolean foreground(Map<String, Object> state) {
    return "foreground".equals(state.get("mode"));
  }

  /**
   * Asks the backend for live state. A private record sends its stored display id, or no arguments
   * at all while no numeric display has been stored yet.
   */
  private Map<String, Object> status(Map<String, Object> state) {
    return foreground(state)
        ? call.apply("foreground_status", Map.of())
        : call.apply("display_status",
            state.get("display") instanceof Number display ? Map.of("displayId", display.intValue()) : Map.of());
  }

  /**
   * A string "join" argument turns the call into a join and skips every other check. A foreground
   * start needs confirmed:true, and it is refused while the backend reports an active foreground
   * lease.
   */
  public synchronized Map<String, Object> begin(Map<String, Object> arguments, String connection) {
    Object join = arguments.get("join");
    if (join instanceof String code) return join(code, connection);
    boolean foreground = foreground(arguments);
    if (foreground && !Boolean.TRUE.equals(arguments.get("confirmed"))) {
      throw new IllegalArgumentException("Foreground sessions require confirmed:true after user authorization");
    }
    // Releasing expired sessions first lets a lapsed foreground lease stop blocking the status
    // check below.
    sweep();
    // The arguments carry mode "foreground" here, so status(arguments) queries foreground_status.
    if (foreground && Boolean.TRUE.equals(status(arguments).get("active"))) {
      return Json.mapOf("ok", false, "code", "display_in_use", "inputDelivered", false,
          "error", "Another task is using the screen. Finish it first, or ask its owner to share the session.");
    }
    // A random UUID with its dashes removed yields exactly the 32 hex digits that directory()
    // requires.
    String sessionId = "session_" + UUID.randomUUID().toString().replace("-", "");
    long minutes = GesturePlan.integer(arguments, "leaseMinutes", 15, 1, 30);
    // leaseMs and expiresAt both derive from minutes: 15 gives a leaseMs of 900000 and an
    // expiresAt of now + 900000.
    Map<String, Object> state = Json.mapOf(
        "sessionId", sessionId,
        "owner", connection,
        "mode", foreground ? "foreground" : "private",
        "leaseMs", minutes * 60_000L,
        "expiresAt", clock.getAsLong() + minutes * 60_000L,
        "state", "starting");
    // The record is saved as "starting" before the backend is called, so even a failed start
    // leaves a record that finish can clean up.
    save(sessionId, state);
    try {
      Files.createDirectories(directory(sessionId).resolve("files"),
          PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
      // The start operation receives a copy of the caller's arguments with idleMinutes forced to 0
      // and the new session id and expiry added.
      Map<String, Object> started = new LinkedHashMap<>(arguments);
      started.put("idleMinutes", 0);
      started.put("sessionId", sessionId);
      started.put("expiresAt", state.get("expiresAt"));
      Map<String, Object> result = call.apply(foreground ? "foreground_start" : "display_start", started);
      // When a private start is not created, whatever display id came back is stopped (or -1 if
      // none), and then the backend's own code and error are raised.
      if (!Boolean.TRUE.equals(result.get("created"))) {
        if (!foreground) {
          call.apply("display_stop",
              result.get("displayId") instanceof Number display ? Map.of("displayId", display.intValue()) : Map.of("displayId", -1));
        }
        throw new InputNotSentException(Observations.str(result.getOrDefault("code", "task_start_failed")),
            Observations.str(result.getOrDefault("error", "The session could not access its display")));
      }
      // displayId and createdAt are stored together because owns() matches both. A display later
      // reported with the same id but a different creation time no longer counts as this
      // session's.
      state.put("display", result.get("displayId"));
      state.put("createdAt", result.get("createdAt"));
      state.put("state", "active");
      save(sessionId, state);
      return Json.mapOf("ok", true, "sessionId", sessionId, "mode", state.get("mode"), "display", state.get("display"),
          "leaseExpiresAt", state.get("expiresAt"), "temporaryDirectory", directory(sessionId).resolve("files").toString());
    } catch (Exception e) {
      // Every failure in the start path, including a failed save, is returned as ok=false with the
      // session id instead of being thrown. The record keeps its last saved state.
      String code = e instanceof InputNotSentException input ? input.code : "task_start_failed";
      return Json.mapOf("ok", false, "sessionId", sessionId, "inputDelivered", false,
          "code", code, "error", e.getMessage(), "recovery", "Finish this session to release any resources it created.");
    }
  }

  /**
   * Checks the session and renews its lease without comparing any display id.
   */
  public synchronized int use(String sessionId, String connection) {
    return use(sessionId, connection, null);
  }

  public synchronized int use(String sessionId, String connection, Integer expectedDisplayId) {
    return use(sessionId, connection, expectedDisplayId, true);
  }

  /**
   * Order of checks: read the record, check access, require an active and unexpired state, compare
   * the expected display, and confirm the backend still reports this session's resource. Only
   * after all of these is the lease optionally renewed. Returns the stored display id.
   */
  public synchronized int use(String sessionId, String connection, Integer expectedDisplayId, boolean renewLease) {
    Map<String, Object> state = read(sessionId);
    owner(state, connection);
    // Expiry is inclusive: an expiresAt equal to the current time already counts as expired.
    if (!"active".equals(state.get("state")) || ((Number) state.get("expiresAt")).longValue() <= clock.getAsLong()) {
      throw new InputNotSentException("session_expired", "This session expired. Begin a new task.");
    }
    // sameNumber compares long values, so the Integer argument matches a stored number of another
    // numeric type.
    if (expectedDisplayId != null && !sameNumber(expectedDisplayId, state.get("display"))) {
      throw new InputNotSentException("wrong_session_display", "The display does not belong to this session.");
    }
    if (!owns(state, status(state))) {
      throw new InputNotSentException("display_unavailable",
          "The session display is no longer available. Finish it and begin a new task.");
    }
    // Without renewal the record is not rewritten.
    if (!renewLease) return ((Number) state.get("display")).intValue();
    // The new expiry counts from now, not from the old expiry: a leaseMs of 900000 at time 5000
    // gives 905000.
    long expiresAt = clock.getAsLong() + ((Number) state.get("leaseMs")).longValue();
    // Foreground control must also be renewed in the backend. If the reply does not show this
    // session as active, the call fails and the new expiry is not saved.
    if (foreground(state)
        && !owns(state, call.apply("foreground_renew", Map.of("sessionId", sessionId, "expiresAt", expiresAt)))) {
      throw new InputNotSentException("screen_control_stopped", "Screen control stopped. Begin a new task when the user is ready.");
    }
    state.put("expiresAt", expiresAt);
    save(sessionId, state);
    return ((Number) state.get("display")).intValue();
  }

  /**
   * Sweeps first, then reports every unfinished session this connection owns or has joined, in
   * sorted directory-name order, with its role and member count.
   */
  public synchronized Map<String, Object> list(String connection) {
    sweep();
    List<Map<String, Object>> sessions = new ArrayList<>();
    // A missing root yields an empty list. Unreadable records are skipped, and an IOException
    // while listing leaves whatever was gathered.
    if (Files.isDirectory(root)) {
      try (var stream = Files.list(root)) {
        for (var path : stream.sorted().collect(Collectors.toList())) {
          String sessionId = path.getFileName().toString();
          if (!sessionId.matches("session_[a-f0-9]{32}")) continue;
          Map<String, Object> state;
          try {
            state = read(sessionId);
          } catch (RuntimeException unreadable) {
            continue;
          }
          if ("finished".equals(state.get("state"))) continue;
          if (!Objects.equals(state.get("owner"), connection) && !members(state).contains(connection)) continue;
          sessions.add(Json.mapOf("sessionId", sessionId, "mode", state.getOrDefault("mode", "private"),
              "display", state.get("display"), "state", state.get("state"),
              "leaseExpiresAt", state.get("expiresAt"),
              "role", Objects.equals(state.get("owner"), connection)
                  ? "owner" : "member",
              "members", members(state).size()));
        }
      } catch (IOException ignored) {
      }
    }
    return Json.mapOf("ok", true, "sessions", sessions);
  }

  /**
   * Unlike list, this does not sweep first, and it reports finished or expired sessions as they
   * are stored.
   */
  public synchronized Map<String, Object> inspect(String sessionId, String connection) {
    Map<String, Object> state = read(sessionId);
    owner(state, connection);
    Map<String, Object> status = status(state);
    Map<String, Object> result = Json.mapOf("ok", true, "sessionId", sessionId,
        "mode", state.getOrDefault("mode", "private"), "leaseExpiresAt", state.get("expiresAt"),
        "state", state.get("state"),
        "role", Objects.equals(state.get("owner"), connection)
            ? "owner" : "member",
        "members", members(state).size(),
        "ownedDisplay", owns(state, status) ? Json.mapOf(
        "display", status.get("displayId"), "width", status.get("width"),
        "height", status.get("height"), "state", status.get("displayState")) : null);
    // putAll lets keys in the activities reply replace keys already placed in the result.
    if (owns(state, status)) result.putAll(call.apply("activities", Map.of("display", state.get("display"))));
    return result;
  }

  /**
   * True only when both values are numbers with equal long values, so 3 and 3L match, while null
   * on either side gives false.
   */
  private static boolean sameNumber(Object left, Object right) {
    return left instanceof Number a && right instanceof Number b && a.longValue() == b.longValue();
  }

  /**
   * Status must report active=true. A foreground session then matches on session id; a private one
   * must match both display id and createdAt.
   */
  private boolean owns(Map<String, Object> state, Map<String, Object> status) {
    return Boolean.TRUE.equals(status.get("active")) && (foreground(state)
        ? Objects.equals(state.get("sessionId"), status.get("sessionId"))
        : sameNumber(state.get("display"), status.get("displayId"))
          && sameNumber(state.get("createdAt"), status.get("createdAt")));
  }

  /**
   * A member who finishes only leaves the session, and the resources stay with the owner. Only the
   * owner's finish runs cleanup. The owner() check runs first, so strangers get session_not_owned.
   */
  public synchronized Map<String, Object> finish(Map<String, Object> arguments, String connection) {
    String sessionId = Json.string(arguments, "sessionId");
    Map<String, Object> state = read(sessionId);
    owner(state, connection);
    if (!Objects.equals(state.get("owner"), connection)) {
      var remaining = new ArrayList<>(members(state));
      // remove(Object) drops the first matching entry; join never adds a connection that is
      // already listed.
      remaining.remove(connection);
      state.put("members", remaining);
      save(sessionId, state);
      return Json.mapOf("ok", true, "sessionId", sessionId, "left", true, "released", List.of());
    }
    return cleanup(sessionId, state);
  }

  /**
   * Only the creator may share, and only while the session is active. Each call issues a new code,
   * and earlier unexpired codes stay valid.
   */
  public synchronized Map<String, Object> share(Map<String, Object> arguments, String connection) {
    String sessionId = Json.string(arguments, "sessionId");
    Map<String, Object> state = read(sessionId);
    creator(state, connection);
    if (!"active".equals(state.get("state"))) throw new InputNotSentException("session_expired", "This session ended. Begin a new task.");
    String code = "join_" + UUID.randomUUID().toString().replace("-", "");
    Map<String, Object> shares = new LinkedHashMap<>();
    // Expired codes are dropped whenever a new one is issued, so the map keeps only live codes
    // plus the new one.
    if (state.get("shares") instanceof Map<?, ?> old) {
      old.forEach((key, value) -> {
        if (value instanceof Number expires && expires.longValue() > clock.getAsLong()) shares.put(key.toString(), value);
      });
    }
    long joinExpiresAt = clock.getAsLong() + SHARE_MS;
    // Only the SHA-256 hex of the code is stored; the plain code appears only in this reply.
    shares.put(hash(code), joinExpiresAt);
    state.put("shares", shares);
    save(sessionId, state);
    return Json.mapOf("ok", true, "sessionId", sessionId, "joinCode", code,
        "joinExpiresAt", joinExpiresAt, "display", state.get("display"), "mode", state.get("mode"));
  }

  /**
   * Scans every session directory, in listing order, for an active record whose shares hold the
   * hashed code with a future expiry. The first such record is joined.
   */
  private Map<String, Object> join(String code, String connection) {
    if (!code.matches("join_[a-f0-9]{32}")) throw new IllegalArgumentException("Use the joinCode from task_share");
    sweep();
    String target = hash(code);
    if (Files.isDirectory(root)) {
      try (var stream = Files.list(root)) {
        for (var path : stream.collect(Collectors.toList())) {
          String sessionId = path.getFileName().toString();
          if (!sessionId.matches("session_[a-f0-9]{32}")) continue;
          Map<String, Object> state;
          try {
            state = read(sessionId);
          } catch (RuntimeException unreadable) {
            continue;
          }
          if (!(state.get("shares") instanceof Map<?, ?> shares)) continue;
          Object expires = shares.get(target);
          if (!(expires instanceof Number number) || number.longValue() <= clock.getAsLong()) continue;
          if (!"active".equals(state.get("state"))) continue;
          // Owners and existing members are not added again, so repeating a join does not
          // duplicate the member entry.
          if (!Objects.equals(state.get("owner"), connection) && !members(state).contains(connection)) {
            var association = new ArrayList<Object>(members(state));
            association.add(connection);
            state.put("members", association);
            save(sessionId, state);
          }
          return Json.mapOf("ok", true, "sessionId", sessionId, "joined", true,
              "mode", state.get("mode"), "display", state.get("display"),
              "leaseExpiresAt", state.get("expiresAt"),
              "temporaryDirectory", directory(sessionId).resolve("files").toString());
        }
      } catch (IOException ignored) {
      }
    }
    return Json.mapOf("ok", false, "code", "join_unavailable", "inputDelivered", false,
        "error", "That join code expired or its session ended. Ask the session owner to share it again.");
  }

  /**
   * Lowercase hex of the SHA-256 digest, 64 characters. For bytes, %02x prints the unsigned value,
   * so the byte -1 becomes "ff".
   */
  private static String hash(String code) {
    try {
      var digest = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
      var text = new StringBuilder();
      for (byte value : digest) text.append(String.format("%02x", value));
      return text.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Safe to repeat: a finished record returns an empty release list. The backend stop runs only
   * while owns() still holds, so a display that is already gone is skipped.
   */
  private Map<String, Object> cleanup(String sessionId, Map<String, Object> state) {
    if ("finished".equals(state.get("state"))) return Json.mapOf("ok", true, "sessionId", sessionId, "released", List.of());
    List<String> released = new ArrayList<>();
    if (owns(state, status(state))) {
      var stopped = call.apply(foreground(state) ? "foreground_stop" : "display_stop", foreground(state)
          ? Map.of("sessionId", sessionId)
          : Map.of("sessionId", sessionId, "displayId", ((Number) state.get("display")).intValue()));
      // On an explicit ok=false from the backend, the record is not marked finished, so a later
      // finish or sweep tries the stop again.
      if (Boolean.FALSE.equals(stopped.get("ok"))) {
        return Json.mapOf("ok", false, "sessionId", sessionId, "code", "cleanup_incomplete",
            "released", released, "error", "The display could not be released. Run task_finish again.");
      }
      released.add(foreground(state) ? "screenControl" : "display");
    }
    try {
      Path files = directory(sessionId).resolve("files");
      // The existence check does not follow a symbolic link named files.
      if (Files.exists(files, LinkOption.NOFOLLOW_LINKS)) {
        try (var stream = Files.walk(files)) {
          // Reverse path order lists each directory's contents before the directory itself, so
          // every directory is empty by the time it is deleted.
          for (Path path : stream.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(path);
        }
        released.add("temporaryFiles");
      }
    } catch (Exception e) {
      return Json.mapOf("ok", false, "sessionId", sessionId, "code", "cleanup_incomplete",
          "released", released, "error", "Some files remain. Run task_finish again.");
    }
    // The record is kept but marked finished, so list and sweep skip it and cleanup becomes a
    // no-op.
    state.put("state", "finished");
    state.put("finishedAt", clock.getAsLong());
    save(sessionId, state);
    return Json.mapOf("ok", true, "sessionId", sessionId, "released", released);
  }

  /**
   * Runs cleanup for every unfinished record whose expiresAt has passed. It is called at the start
   * of begin, list and join.
   */
  public synchronized void sweep() {
    if (!Files.isDirectory(root)) return;
    try (var stream = Files.list(root)) {
      for (Path directory : stream.collect(Collectors.toList())) {
        if (!directory.getFileName().toString().matches("session_[a-f0-9]{32}")) continue;
        try {
          Map<String, Object> state = read(directory.getFileName().toString());
          // A record without a numeric expiresAt throws here and is skipped along with any other
          // per-record failure, so one bad record never stops the rest.
          if (!"finished".equals(state.get("state")) && ((Number) state.get("expiresAt")).longValue() <= clock.getAsLong()) {
            cleanup(directory.getFileName().toString(), state);
          }
        } catch (RuntimeException ignored) {
          // Skip records that cannot be read or cleaned up.
        }
      }
    } catch (Exception ignored) {
    }
  }
}
