/*
 * Runs EvidenceFlow's tool calls against Phone, a scripted backend whose tree changes when actions
 * reach it. This lets each test check both what the flow sends and how it verifies the outcome.
 * Every call goes through flow.run with a tool name and an argument map. Observe returns an
 * observation id and target ids, and the action tools take those back. Phone records the arguments
 * of every action, so tests can assert on the reply and on the exact input that reached the
 * device.
 */
package com.selrotia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The primitives through a Backend that serves a small accessibility tree on private display 5. */
public class EvidenceFlowTest {
    /**
     * Builds one node whose default bounds are a 90-pixel row starting at index × 100, so index 2
     * spans [0,200][1080,290]. The flags are key, value pairs put after the defaults, so a bounds
     * flag replaces the computed one.
     */
    static Map<String, Object> node(int index, Object parent, String id, String text, Object... flags) {
        Map<String, Object> node = Json.mapOf("index", index, "parent", parent, "nodeId", id, "window", 1,
                "package", "com.example", "text", text, "bounds", "[0," + index * 100 + "][1080," + (index * 100 + 90) + "]");
        for (int at = 0; at < flags.length; at += 2) node.put((String) flags[at], flags[at + 1]);
        return node;
    }

    /** A sign-up screen: a button, a phone field and a list that grows when scrolled. */
    static final class Phone implements EvidenceFlow.Backend {
        /**
         * Mutable because tests move nodes and actions add new ones; each tree call serves
         * whatever the list holds at that moment.
         */
        final List<Map<String, Object>> nodes = new ArrayList<>(List.of(
                node(0, null, "root", "", "bounds", "[0,0][1080,2400]"),
                node(1, 0, "continue", "Continue", "clickable", true),
                node(2, 0, "phone", "", "editable", true, "hint", "Phone", "inputType", 3),
                node(3, 0, "list", "", "scrollable", true, "bounds", "[0,400][1080,2000]"),
                node(4, 3, "item1", "Item 1", "clickable", true)));
        /**
         * Each entry is a JSON copy of one action's arguments, so later changes to the caller's
         * map do not show here.
         */
        final List<Map<String, Object>> actions = new ArrayList<>();
        /**
         * When true, a scroll reports endReached and adds no item.
         */
        boolean listEnds;
        /**
         * The state of display 0. It starts inactive, so foreground calls are refused until a test
         * replaces it.
         */
        Map<String, Object> foreground = Json.mapOf("active", false, "displayId", 0);

        /**
         * With no display argument, the backend answers for display 5.
         */
        @Override public Map<String, Object> display() { return display(5); }
        @Override public Map<String, Object> display(int display) {
            return display == 0 ? foreground
                    : Json.mapOf("active", true, "displayId", display, "createdAt", 1000, "width", 1080, "height", 2400);
        }
        /**
         * Serialising and parsing hands the flow a copy, so nothing the flow does to the tree can
         * alter nodes.
         */
        @Override public Map<String, Object> tree(int display) {
            return Json.object(Json.stringify(Json.mapOf("nodes", nodes, "windows", List.of(Json.mapOf("id", 1,
                    "focused", true, "title", "Sign up", "bounds", "[0,0][1080,2400]")))));
        }
        /**
         * The screenshot is half the source size, so screenshot coordinates scale by 1080 / 540 =
         * 2 to reach the display.
         */
        @Override public Map<String, Object> screen(int display) {
            return Json.mapOf("ok", true, "displayId", display, "width", 540, "height", 1200, "sourceWidth", 1080,
                    "sourceHeight", 2400, "pngBase64", "iVBORw0KGgo=");
        }
        @Override public String focus(int display) { return "com.example/.SignUp"; }
        @Override public synchronized Map<String, Object> action(String tool, Map<String, Object> arguments) {
            actions.add(Json.object(Json.stringify(arguments)));
            // Only target actions change the tree. Any target action on continue adds a Done node,
            // type fills fieldValue with a formatted number, and scroll adds a new list item
            // unless listEnds is set. An unknown nodeId throws from get().
            if (tool.equals("target")) {
                Map<String, Object> target = nodes.stream().filter(n -> n.get("nodeId").equals(arguments.get("nodeId"))).findFirst().get();
                if (target.get("nodeId").equals("continue")) nodes.add(node(9, 0, "done", "Done"));
                if ("type".equals(arguments.get("operation"))) target.put("fieldValue", "+1 555-010-0000");
                if ("scroll".equals(arguments.get("operation"))) {
                    if (listEnds) return Json.mapOf("ok", true, "inputDelivered", true, "endReached", true);
                    nodes.add(node(5, 3, "item9", "Item 9", "clickable", true));
                }
            }
            return Json.mapOf("ok", true, "inputDelivered", true);
        }
    }

    private final Phone phone = new Phone();
    private final EvidenceFlow flow = new EvidenceFlow(phone);

    /**
     * Returns the target id of the control with the given label, or fails the test and shows the
     * whole observation.
     */
    private String targetOf(Map<String, Object> observed, String label) {
        for (Object control : (List<?>) observed.get("controls"))
            if (label.equals(((Map<?, ?>) control).get("label"))) return (String) ((Map<?, ?>) control).get("id");
        throw new AssertionError(label + " not in " + observed);
    }

    @Test public void observeListsControlsWithTargets() {
        Map<String, Object> observed = flow.run("android.observe", Json.mapOf("display", 5));
        assertEquals(true, observed.get("ok"));
        assertEquals("Sign up", observed.get("screen"));
        assertTrue(targetOf(observed, "Continue").startsWith("t"));
        // The numeric input type 3 on the phone field is reported as phone; Continue comes first
        // among the controls and the field second.
        assertEquals("phone", ((Map<?, ?>) ((List<?>) observed.get("controls")).get(1)).get("inputType"));
    }

    @Test public void tapByTargetIsVerifiedAndAMovedTargetIsRefreshedOnce() {
        Map<String, Object> observed = flow.run("android.observe", Json.mapOf("display", 5));
        // Moves Continue 50 pixels down after the observation, which makes the tap's target stale.
        // The flow refreshes the observation once and retries. The single recorded action shows
        // that the old position was never tapped.
        phone.nodes.get(1).put("bounds", "[0,150][1080,240]");
        Map<String, Object> tapped = flow.run("android.tap", Json.mapOf("display", 5, "observation", observed.get("observation"),
                "target", targetOf(observed, "Continue"),
                "verify", Json.mapOf("conditions", List.of(Json.mapOf("kind", "exists", "selector", Json.mapOf("label", "Done"))))));
        assertEquals("verified", ((Map<?, ?>) tapped.get("verification")).get("status"));
        assertEquals(Map.of("observationRefreshed", true, "retries", 1), tapped.get("recovery"));
        assertEquals(1, phone.actions.size());
    }

    @Test public void typedPhoneNumberMatchesDespiteFormatting() {
        Map<String, Object> observed = flow.run("android.observe", Json.mapOf("display", 5));
        Map<String, Object> typed = flow.run("android.type", Json.mapOf("display", 5, "observation", observed.get("observation"),
                "target", targetOf(observed, "Phone"), "text", "+15550100000", "mode", "replace",
                "verify", Json.mapOf("kind", "field", "selector", Json.mapOf("label", "Phone"), "value", "+15550100000")));
        // The field ends up holding a number with spaces and a dash, yet verification passes; the
        // text sent is the unformatted one.
        assertEquals("verified", ((Map<?, ?>) typed.get("verification")).get("status"));
        assertEquals("+15550100000", phone.actions.get(0).get("text"));
    }

    @Test public void scrollUntilFindsTheControlOrReportsTheEnd() {
        Map<String, Object> observed = flow.run("android.observe", Json.mapOf("display", 5));
        Map<String, Object> found = flow.run("android.scroll_until", Json.mapOf("display", 5, "observation", observed.get("observation"),
                "target", targetOf(observed, "Scroll area"), "until", Json.mapOf("label", "Item 9"), "direction", "down"));
        assertEquals(true, found.get("found"));
        assertEquals(1, found.get("scrolls"));
        // From here on, scrolls report the end. A fresh observation is taken first, and the
        // end_reached failure still says the input was delivered.
        phone.listEnds = true;
        Map<String, Object> again = flow.run("android.observe", Json.mapOf("display", 5));
        Map<String, Object> missing = flow.run("android.scroll_until", Json.mapOf("display", 5, "observation", again.get("observation"),
                "target", targetOf(again, "Scroll area"), "until", Json.mapOf("label", "Item 99"), "direction", "down"));
        assertEquals("end_reached", missing.get("code"));
        assertEquals(true, missing.get("inputDelivered"));
    }

    @Test public void screenshotCoordinatesAreConvertedForGestures() {
        // image only skips the accessibility tree, and the reply marks it as not_requested.
        Map<String, Object> shot = flow.run("android.observe", Json.mapOf("display", 5, "image", "only"));
        Map<?, ?> image = (Map<?, ?>) shot.get("image");
        assertEquals("not_requested", shot.get("accessibility"));
        Map<String, Object> dragged = flow.run("android.gesture", Json.mapOf("display", 5, "preset", "drag",
                "screenshotId", image.get("screenshotId"), "x1", 100, "y1", 100, "x2", 300, "y2", 500, "observe", false));
        assertEquals(true, dragged.get("ok"));
        // Screenshot points (100,100) and (300,500) become display points (200,200) and (600,1000)
        // at scale 2.
        assertEquals(200.0, phone.actions.get(0).get("x1"));
        assertEquals(1000.0, phone.actions.get(0).get("y2"));
        // x2 = 900 lies outside the 540-pixel-wide screenshot, so the drag is refused.
        assertEquals("invalid_argument", flow.run("android.gesture", Json.mapOf("display", 5, "preset", "drag",
                "screenshotId", image.get("screenshotId"), "x1", 100, "y1", 100, "x2", 900, "y2", 500)).get("code"));
    }

    @Test public void badArgumentsAndAStoppedForegroundSessionSendNothing() {
        // An unknown key, and image only combined with since, are refused before anything is sent.
        assertEquals("invalid_argument", flow.run("android.tap", Json.mapOf("display", 5, "bogus", 1)).get("code"));
        assertEquals("invalid_argument", flow.run("android.observe", Json.mapOf("display", 5, "image", "only", "since", "obs_1")).get("code"));
        // On display 0 the session id must match an active foreground session. Inactive, and then
        // owned by other, both stop the call with no action recorded.
        assertEquals("screen_control_stopped", flow.run("android.tap", Json.mapOf("display", 0, "sessionId", "s", "x", 1, "y", 1)).get("code"));
        phone.foreground = Json.mapOf("active", true, "displayId", 0, "sessionId", "other");
        assertEquals("screen_control_stopped", flow.run("android.key", Json.mapOf("display", 0, "sessionId", "s", "key", "home")).get("code"));
        assertTrue(phone.actions.isEmpty());
    }
}
