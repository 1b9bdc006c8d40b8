/*
 * Checks the observation store and the rule classes around it, using a fixed tree on display 5
 * with three clickable controls and one plain text node. Observations reads its clock from now, so
 * expiry can be stepped by hand. Conditions are evaluated against a tree together with a history
 * map that carries stable timing between calls. The remaining tests pin the argument checks for
 * the primitives, gesture bounds, field text comparison and location limits.
 */
package com.selrotia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class ObservationsTest {
    /**
     * Starts at 1,000 ms; tests advance it by hand to cross the TTL boundary.
     */
    private final AtomicLong now = new AtomicLong(1_000);
    private final Observations observations = new Observations(now::get);

    /**
     * Extra nodes are appended after the five fixed ones, which lets a test add exactly one new
     * item.
     */
    static Map<String, Object> tree(int display, Map<String, Object>... extra) {
        List<Map<String, Object>> nodes = new ArrayList<>(List.of(
                EvidenceFlowTest.node(0, null, "root", "", "bounds", "[0,0][1080,2400]"),
                EvidenceFlowTest.node(1, 0, "ok", "OK", "clickable", true),
                EvidenceFlowTest.node(2, 0, "cancel", "Cancel", "clickable", true),
                EvidenceFlowTest.node(3, 0, "wifi", "Wi-Fi", "clickable", true, "checked", false),
                EvidenceFlowTest.node(4, 0, "note", "Saved")));
        nodes.addAll(List.of(extra));
        return Json.mapOf("display", display, "focusedActivity", "com.example/.Main", "nodes", nodes,
                "windows", List.of(Json.mapOf("id", 1, "focused", true, "title", "Settings", "bounds", "[0,0][1080,2400]")));
    }

    @Test public void deltaBudgetExpiryAndDisplayRules() {
        Map<String, Object> first = observations.observe(tree(5), 40, null);
        // The three clickable nodes become controls; the plain Saved text goes to content, and the
        // empty root goes to neither.
        assertEquals(3, ((List<?>) first.get("controls")).size());
        assertEquals(List.of("Saved"), first.get("content"));
        // Passing the first observation id makes the reply a delta that holds only the new More
        // control.
        Map<String, Object> second = observations.observe(tree(5, EvidenceFlowTest.node(5, 0, "more", "More", "clickable", true)),
                40, (String) first.get("observation"));
        assertEquals(true, second.get("delta"));
        assertEquals(1, ((List<?>) second.get("controls")).size());
        assertEquals("More", ((Map<?, ?>) ((List<?>) second.get("controls")).get(0)).get("label"));

        // With a budget of 2 items, two controls fill it, content is left empty and truncated is
        // set.
        Map<String, Object> budget = observations.observe(tree(5), 2, null);
        assertEquals(2, ((List<?>) budget.get("controls")).size());
        assertEquals(List.of(), budget.get("content"));
        assertEquals(true, budget.get("truncated"));

        String id = (String) first.get("observation");
        // An observation taken on display 5 cannot be used for display 6.
        assertEquals("wrong_observation_display", assertThrows(InputNotSentException.class, () -> observations.get(id, 6)).code);
        // Exactly TTL_MS after creation the observation is still valid; one millisecond later it
        // has expired.
        now.addAndGet(Observations.TTL_MS);
        observations.get(id, 5);
        now.incrementAndGet();
        assertEquals("observation_expired", assertThrows(InputNotSentException.class, () -> observations.get(id, 5)).code);
    }

    @Test public void conditionsAreValidated() {
        // Accepted: an any-match list of conditions, and a stable condition over a region.
        ObservationCondition.validate(Json.mapOf("conditions", List.of(Json.mapOf("kind", "exists", "selector", Json.mapOf("label", "OK"))), "match", "any"));
        ObservationCondition.validate(Json.mapOf("kind", "stable", "region", Json.mapOf("left", 0, "top", 0, "right", 10, "bottom", 10)));
        // Rejected in turn: an unknown kind, an empty or unknown selector, state with no boolean
        // checked, window with no fields, stable with durationMs 50, stable with neither selectors
        // nor region, a zero-width region, and empty condition lists at any depth.
        for (Map<String, Object> bad : List.of(
                Json.mapOf("kind", "blinking"),
                Json.mapOf("kind", "exists", "selector", Json.mapOf()),
                Json.mapOf("kind", "exists", "selector", Json.mapOf("colour", "red")),
                Json.mapOf("kind", "state", "selector", Json.mapOf("label", "Wi-Fi")),
                Json.mapOf("kind", "state", "selector", Json.mapOf("label", "Wi-Fi"), "checked", "yes"),
                Json.mapOf("kind", "window"),
                Json.mapOf("kind", "stable", "durationMs", 50, "selectors", List.of(Json.mapOf("label", "OK"))),
                Json.mapOf("kind", "stable"),
                Json.mapOf("kind", "stable", "region", Json.mapOf("left", 5, "top", 0, "right", 5, "bottom", 10)),
                Json.mapOf("conditions", List.of()),
                Json.mapOf("all", List.of(Json.mapOf("any", List.of()))))) {
            assertThrows(bad.toString(), IllegalArgumentException.class, () -> ObservationCondition.validate(bad));
        }
    }

    @Test public void conditionsMatchTheTree() {
        // before records the tree without Copied, so appeared holds for Copied but not for OK.
        Map<String, Object> before = observations.observe(tree(5), 40, null);
        Map<String, Object> tree = tree(5, EvidenceFlowTest.node(5, 0, "toast", "Copied"));
        Map<String, Object> history = new HashMap<>();
        assertTrue(matches(Json.mapOf("kind", "exists", "selector", Json.mapOf("label", "Copied")), tree, history, 0));
        assertFalse(matches(Json.mapOf("kind", "absent", "selector", Json.mapOf("label", "OK")), tree, history, 0));
        assertTrue(matches(Json.mapOf("kind", "appeared", "selector", Json.mapOf("label", "Copied"),
                "observation", before.get("observation")), tree, history, 0));
        assertFalse(matches(Json.mapOf("kind", "appeared", "selector", Json.mapOf("label", "OK"),
                "observation", before.get("observation")), tree, history, 0));
        assertTrue(matches(Json.mapOf("kind", "state", "selector", Json.mapOf("label", "Wi-Fi"), "checked", false), tree, history, 0));
        assertFalse(matches(Json.mapOf("kind", "state", "selector", Json.mapOf("label", "Wi-Fi"), "checked", true), tree, history, 0));
        // Window conditions compare title, package and the focused activity; the tree's activity
        // is .Main, so .Other fails.
        assertTrue(matches(Json.mapOf("kind", "window", "title", "Settings", "package", "com.example"), tree, history, 0));
        assertFalse(matches(Json.mapOf("kind", "window", "activity", "com.example/.Other"), tree, history, 0));
        assertTrue(matches(Json.mapOf("any", List.of(Json.mapOf("kind", "exists", "selector", Json.mapOf("label", "Nope")),
                Json.mapOf("kind", "exists", "selector", Json.mapOf("label", "OK")))), tree, history, 0));

        // Stable needs the selected nodes unchanged for durationMs. First seen at 1,000, the
        // condition is still false at 1,299 and becomes true at exactly 1,300.
        Map<String, Object> stable = Json.mapOf("kind", "stable", "selectors", List.of(Json.mapOf("label", "OK")), "durationMs", 300);
        assertFalse(matches(stable, tree, history, 1_000));
        assertFalse(matches(stable, tree, history, 1_299));
        assertTrue(matches(stable, tree, history, 1_300));
        ((Map<String, Object>) ((List<?>) tree.get("nodes")).get(1)).put("text", "Okay");
        // After the OK node's text changes, the same condition is false again at 1,400.
        assertFalse(matches(stable, tree, history, 1_400));
    }

    /**
     * All conditions here run on display 5 against the shared store, which appeared uses to look
     * up the earlier observation.
     */
    private boolean matches(Map<String, Object> condition, Map<String, Object> tree, Map<String, Object> history, long at) {
        return ObservationCondition.matches(condition, tree, observations, 5, history, at);
    }

    @Test public void argumentRulesOfThePrimitives() {
        // A tap by observation and target, and a key with one modifier, both pass.
        PrimitiveArguments.validate("android.tap", Json.mapOf("display", 5, "observation", "obs_1", "target", "t1", "holdMs", 500));
        PrimitiveArguments.validate("android.key", Json.mapOf("display", 0, "key", "home", "modifiers", List.of("ctrl")));
        // Rejected: swipe with only a display, a missing or negative display, a target without its
        // observation, selector and target together, non-string text, mode append, an unknown
        // image or preset value, image only with detail, maxItems 301, a repeated modifier,
        // scroll_until with no target, and an empty package.
        for (Object[] bad : new Object[][] {
                {"android.swipe", Json.mapOf("display", 5)},
                {"android.tap", Json.mapOf("x", 1, "y", 1)},
                {"android.tap", Json.mapOf("display", -1)},
                {"android.tap", Json.mapOf("display", 5, "target", "t1")},
                {"android.tap", Json.mapOf("display", 5, "selector", Json.mapOf("label", "OK"), "target", "t1", "observation", "o")},
                {"android.type", Json.mapOf("display", 5, "text", 5)},
                {"android.type", Json.mapOf("display", 5, "text", "a", "mode", "append")},
                {"android.observe", Json.mapOf("display", 5, "image", "sometimes")},
                {"android.observe", Json.mapOf("display", 5, "image", "only", "detail", "debug")},
                {"android.observe", Json.mapOf("display", 5, "maxItems", 301)},
                {"android.gesture", Json.mapOf("display", 5, "preset", "pinch")},
                {"android.key", Json.mapOf("display", 5, "key", "a", "modifiers", List.of("ctrl", "ctrl"))},
                {"android.scroll_until", Json.mapOf("display", 5, "until", Json.mapOf("label", "x"))},
                {"android.open", Json.mapOf("display", 5, "package", "")}}) {
            assertThrows(bad[0] + " " + bad[1], IllegalArgumentException.class,
                    () -> PrimitiveArguments.validate((String) bad[0], (Map<String, Object>) bad[1]));
        }
        // In a 10 × 10 area, y = 9 is accepted and y = 10 is out of range.
        assertEquals(1, GesturePlan.create("multi_touch", Json.mapOf("paths", List.of(List.of(Json.mapOf("x", 0, "y", 9)))), 10, 10).paths.size());
        assertThrows(IllegalArgumentException.class, () -> GesturePlan.create("multi_touch", Json.mapOf("paths", List.of(List.of(Json.mapOf("x", 0, "y", 10)))), 10, 10));
        // A fractional number is refused where an integer is read.
        assertThrows(IllegalArgumentException.class, () -> GesturePlan.integer(Json.mapOf("n", 1.5), "n", 0, 0, 9));
    }

    @Test public void fieldTextAndLocationRules() {
        // With the third flag set, spacing is ignored but a missing plus sign is not. With the
        // fourth set, six mask dots match a six-letter value and five do not. With neither set,
        // case matters.
        assertTrue(FieldText.matches("+44 20 7946 0000", "+442079460000", true, false));
        assertFalse(FieldText.matches("+442079460000", "442079460000", true, false));
        assertTrue(FieldText.matches("secret", "••••••", false, true));
        assertFalse(FieldText.matches("secret", "•••••", false, true));
        assertFalse(FieldText.matches("secret", "Secret", false, false));

        // A timeout of 0 is kept as 0, an absent maxAgeMs defaults to 60,000, and an accuracy of 0
        // is refused.
        Map<String, Object> limits = LocationFix.limits(Json.mapOf("timeoutMs", 0));
        assertEquals(0L, limits.get("timeoutMs"));
        assertEquals(60_000L, limits.get("maxAgeMs"));
        assertThrows(IllegalArgumentException.class, () -> LocationFix.limits(Json.mapOf("accuracyMeters", 0)));
        // fresh is refused for android.location, and an unknown tool name is refused too.
        assertThrows(IllegalArgumentException.class, () -> ToolCatalog.validate("android.location", Json.mapOf("fresh", true)));
        assertThrows(IllegalArgumentException.class, () -> ToolCatalog.validate("android.weather", Json.mapOf()));
        // Long.MAX_VALUE is returned when the second reading is later than the first or is 0.
        // Otherwise the difference is divided by 1,000,000, so 5,000,000 and 2,000,000 give 3.
        assertEquals(Long.MAX_VALUE, LocationFix.ageMs(1_000, 2_000));
        assertEquals(Long.MAX_VALUE, LocationFix.ageMs(1_000, 0));
        assertEquals(3, LocationFix.ageMs(5_000_000, 2_000_000));
        // Equal values pass, while the Long.MAX_VALUE age from above is refused even when paired
        // with Long.MAX_VALUE.
        assertTrue(LocationFix.acceptable(3, 10, 3, 10));
        assertFalse(LocationFix.acceptable(Long.MAX_VALUE, 1, Long.MAX_VALUE, 10));
    }
}
