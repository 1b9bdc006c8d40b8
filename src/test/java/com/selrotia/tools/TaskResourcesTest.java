/*
 * Drives TaskResources against an in-memory fake of the display service and a clock that the tests
 * move by hand. The fake's display map and foreground holder are the shared state: TaskResources
 * changes them through service, and the tests read or clear them to see what was started or
 * stopped, or to make a lease vanish. setUp builds a fresh TaskResources over a temporary root
 * before each test, so no test sees another's sessions.
 */
package com.selrotia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;

/** Sessions over a display service that keeps virtual displays and the foreground lease in memory. */
public class TaskResourcesTest {
    /**
     * Starts at 1_000_000 ms and only moves when a test calls addAndGet; TaskResources reads it
     * through now::get.
     */
    private final AtomicLong now = new AtomicLong(1_000_000);
    /**
     * Maps a display id to its creation time; an id counts as active only while it is a key here.
     */
    private final Map<Integer, Long> displays = new HashMap<>();
    private String foreground;
    /**
     * The first display started is 7, which is why new private sessions report display 7.
     */
    private int nextDisplay = 7;
    private TaskResources tasks;
    private Path root;

    /**
     * Answers each service method by name and records its effect in displays and foreground, so
     * the assertions can check what TaskResources asked for.
     */
    private Map<String, Object> service(String method, Map<String, Object> args) {
        Object id = args.get("displayId");
        switch (method) {
            case "display_start":
                displays.put(nextDisplay, now.get());
                return Json.mapOf("created", true, "displayId", nextDisplay++, "createdAt", now.get());
            case "display_status":
                // Status reports active only while the id is still in the map, so a stopped
                // display reads as inactive.
                return Json.mapOf("active", displays.containsKey(id), "displayId", id, "createdAt", displays.get(id),
                        "width", 1080, "height", 2400, "displayState", "on");
            case "display_stop": displays.remove(id); return Json.mapOf("ok", true);
            case "foreground_start": foreground = (String) args.get("sessionId"); return Json.mapOf("created", true, "displayId", 0);
            case "foreground_status":
            // Status and renew both report active while a session id is held, so clearing
            // foreground makes the lease look lost.
            case "foreground_renew": return Json.mapOf("active", foreground != null, "sessionId", foreground);
            case "foreground_stop": foreground = null; return Json.mapOf("ok", true);
            // Any other method gets an empty activity list.
            default: return Json.mapOf("activities", List.of());
        }
    }

    @Before public void setUp() throws Exception {
        root = Files.createTempDirectory("tasks");
        tasks = new TaskResources(root, this::service, now::get);
    }

    @Test public void privateSessionIsRenewedSharedJoinedAndReleasedByItsOwner() throws Exception {
        Map<String, Object> begun = tasks.begin(Json.mapOf("leaseMinutes", 2), "alice");
        String session = (String) begun.get("sessionId");
        assertEquals(7, begun.get("display"));
        Path files = Path.of((String) begun.get("temporaryDirectory"));
        Files.writeString(files.resolve("draft.txt"), "x");
        // One minute passes before use, so use must renew the lease from the new time.
        now.addAndGet(60_000);
        assertEquals(7, tasks.use(session, "alice", 7));
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) tasks.list("alice").get("sessions")).get(0);
        // A 2-minute lease renewed at 1_060_000 ms must now run to 1_060_000 + 120_000 = 1_180_000
        // ms.
        assertEquals(now.get() + 120_000, ((Number) listed.get("leaseExpiresAt")).longValue());
        assertEquals("session_not_owned", assertThrows(InputNotSentException.class, () -> tasks.use(session, "bob")).code);
        assertEquals("wrong_session_display", assertThrows(InputNotSentException.class, () -> tasks.use(session, "alice", 8)).code);

        String code = (String) tasks.share(Json.mapOf("sessionId", session), "alice").get("joinCode");
        // Joining with the share code yields the same session id, not a new session.
        assertEquals(session, tasks.begin(Json.mapOf("join", code), "bob").get("sessionId"));
        assertEquals(7, tasks.use(session, "bob"));
        assertEquals("session_not_owned", assertThrows(InputNotSentException.class,
                () -> tasks.share(Json.mapOf("sessionId", session), "bob")).code);
        // A joiner finishing only leaves; display 7 must still exist afterwards.
        assertEquals(true, tasks.finish(Json.mapOf("sessionId", session), "bob").get("left"));
        assertTrue(displays.containsKey(7));
        // Only the owner's finish releases the display and the temporary directory, and both are
        // gone afterwards.
        assertEquals(List.of("display", "temporaryFiles"), tasks.finish(Json.mapOf("sessionId", session), "alice").get("released"));
        assertFalse(displays.containsKey(7));
        assertFalse(Files.exists(files));
        // Once the session is over the code can't be joined, and begin returns the error code
        // instead of throwing.
        assertEquals("join_unavailable", tasks.begin(Json.mapOf("join", code), "carol").get("code"));
    }

    @Test public void foregroundNeedsConfirmationAndOneSessionAtATime() {
        // A foreground session without confirmed set is refused outright.
        assertThrows(IllegalArgumentException.class, () -> tasks.begin(Json.mapOf("mode", "foreground"), "alice"));
        String session = (String) tasks.begin(Json.mapOf("mode", "foreground", "confirmed", true), "alice").get("sessionId");
        // While one foreground lease is held, a second begin gets display_in_use as a result, not
        // an exception.
        assertEquals("display_in_use", tasks.begin(Json.mapOf("mode", "foreground", "confirmed", true), "bob").get("code"));
        // Foreground sessions use display 0, the id that foreground_start returns.
        assertEquals(0, tasks.use(session, "alice"));
        // Dropping the fake's holder makes the next status check find no lease, so use throws
        // display_unavailable.
        foreground = null;
        assertEquals("display_unavailable", assertThrows(InputNotSentException.class, () -> tasks.use(session, "alice")).code);
    }

    @Test public void sweepFinishesExpiredSessions() {
        String session = (String) tasks.begin(Json.mapOf("leaseMinutes", 1), "alice").get("sessionId");
        // A 1-minute lease begun at 1_000_000 ms ends at 1_060_000 ms, exactly where the clock now
        // stands, so sweep must treat it as expired.
        now.addAndGet(60_000);
        tasks.sweep();
        // Sweep stopped the session's display through the service.
        assertTrue(displays.isEmpty());
        assertEquals("session_expired", assertThrows(InputNotSentException.class, () -> tasks.use(session, "alice")).code);
        assertEquals(List.of(), tasks.list("alice").get("sessions"));
    }
}
