package com.selrotia.tools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/** Argument rules of the primitives that EvidenceFlow runs. */
public final class PrimitiveArguments {
    public static final Set<String> TOOLS = Set.of("android.observe", "android.wait", "android.tap",
            "android.type", "android.scroll", "android.scroll_until", "android.key", "android.open",
            "android.gesture");
    /** Keys that act on the whole phone rather than on the focused app. */
    public static final Set<String> GLOBAL_KEYS = Set.of("home", "recents", "notifications",
            "quick_settings", "power");

    private static final Set<String> COMMON = Set.of("display", "sessionId", "windowId", "timing",
            "timeoutMs", "image", "scale", "detail", "maxItems", "verify", "observe", "expectedPackage");
    private static final Set<String> TARGET = Set.of("target", "observation", "selector");
    private static final Map<String, Set<String>> EXTRA = Map.of(
            "android.observe", Set.of("since"),
            "android.wait", Set.of("since"),
            "android.tap", Set.of("x", "y", "screenshotId", "focused", "holdMs"),
            "android.type", Set.of("text", "mode", "x", "y", "screenshotId", "focused", "clipboard"),
            "android.scroll", Set.of("direction", "amount", "x", "y", "screenshotId"),
            "android.scroll_until", Set.of("until", "direction", "amount", "maxScrolls"),
            "android.key", Set.of("key", "modifiers", "repeat", "screenshotId"),
            "android.open", Set.of("package", "activity", "uri"),
            "android.gesture", Set.of("preset", "paths", "x1", "y1", "x2", "y2", "durationMs", "holdMs", "screenshotId"));
    private static final Map<String, List<String>> REQUIRED = Map.of(
            "android.type", List.of("text"),
            "android.scroll_until", List.of("until", "direction"),
            "android.key", List.of("key"),
            "android.open", List.of("package"),
            "android.gesture", List.of("preset"));
    private static final Map<String, BiConsumer<Map<String, Object>, String>> RULES = new HashMap<>();

    static {
        for (String key : List.of("sessionId", "windowId", "observation", "target", "since", "screenshotId",
                "expectedPackage", "package", "activity", "uri")) RULES.put(key, (args, name) -> text(args, name, false, 2048));
        for (String key : List.of("timing", "observe", "focused", "clipboard")) RULES.put(key, PrimitiveArguments::bool);
        for (String key : List.of("x", "y", "x1", "y1", "x2", "y2")) RULES.put(key, (args, name) -> {
            if (GesturePlan.number(args, name, 0) < 0) throw new IllegalArgumentException(name + " must not be negative");
        });
        RULES.put("display", (args, name) -> GesturePlan.integer(args, name, 0, 0, Integer.MAX_VALUE));
        RULES.put("timeoutMs", (args, name) -> GesturePlan.integer(args, name, 0, 0, 20_000));
        RULES.put("maxItems", (args, name) -> GesturePlan.integer(args, name, 0, 1, 300));
        RULES.put("holdMs", (args, name) -> GesturePlan.integer(args, name, 0, 0, 10_000));
        RULES.put("durationMs", (args, name) -> GesturePlan.integer(args, name, 0, 1, 10_000));
        RULES.put("amount", (args, name) -> GesturePlan.integer(args, name, 0, 1, 20));
        RULES.put("maxScrolls", (args, name) -> GesturePlan.integer(args, name, 0, 1, 20));
        RULES.put("repeat", (args, name) -> GesturePlan.integer(args, name, 0, 1, 50));
        RULES.put("scale", (args, name) -> {
            double scale = GesturePlan.number(args, name, 0.5);
            if (scale <= 0 || scale > 1) throw new IllegalArgumentException("scale must be above 0 and at most 1");
        });
        RULES.put("image", (args, name) -> oneOf(args, name, "never", "only", "always", "if_needed"));
        RULES.put("detail", (args, name) -> oneOf(args, name, "summary", "debug"));
        RULES.put("mode", (args, name) -> oneOf(args, name, "replace", "insert"));
        RULES.put("direction", (args, name) -> oneOf(args, name, "up", "down", "left", "right"));
        RULES.put("preset", (args, name) -> oneOf(args, name, "paths", "swipe", "drag"));
        RULES.put("verify", (args, name) -> ObservationCondition.validate(map(args.get(name))));
        RULES.put("selector", (args, name) -> selector(args.get(name)));
        RULES.put("until", (args, name) -> selector(args.get(name)));
        RULES.put("text", (args, name) -> text(args, name, true, 10_000));
        RULES.put("key", (args, name) -> text(args, name, false, 64));
        RULES.put("modifiers", (args, name) -> {
            if (!(args.get(name) instanceof List<?> list) || !Set.of("ctrl", "alt", "shift", "meta").containsAll(list)
                    || new HashSet<>(list).size() != list.size())
                throw new IllegalArgumentException("modifiers must list ctrl, alt, shift or meta");
        });
        RULES.put("paths", (args, name) -> {
            if (!(args.get(name) instanceof List<?>)) throw new IllegalArgumentException("paths must be a list");
        });
    }

    private PrimitiveArguments() {}

    public static void validate(String name, Map<String, Object> args) {
        if (!TOOLS.contains(name)) throw new IllegalArgumentException("Unknown tool " + name);
        Set<String> extra = EXTRA.get(name);
        boolean targets = !name.equals("android.observe") && !name.equals("android.wait")
                && !name.equals("android.key") && !name.equals("android.open") && !name.equals("android.gesture");
        for (String key : args.keySet()) {
            if (!COMMON.contains(key) && !extra.contains(key) && !(targets && TARGET.contains(key)))
                throw new IllegalArgumentException("Unknown argument " + key + " for " + name);
            if (args.get(key) == null) throw new IllegalArgumentException(key + " must not be null");
            RULES.get(key).accept(args, key);
        }
        if (!args.containsKey("display")) throw new IllegalArgumentException("display is required");
        for (String key : REQUIRED.getOrDefault(name, List.of()))
            if (!args.containsKey(key)) throw new IllegalArgumentException(key + " is required");
        if (args.containsKey("target") != args.containsKey("observation") && !args.containsKey("selector"))
            throw new IllegalArgumentException("Use target together with its observation");
        if (args.containsKey("target") && args.containsKey("selector"))
            throw new IllegalArgumentException("Use a target or a selector, not both");
        if ("only".equals(args.get("image")) && (args.containsKey("verify") || args.containsKey("since")
                || args.containsKey("detail")))
            throw new IllegalArgumentException("image=only cannot be combined with verify, since or detail");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object value) {
        if (!(value instanceof Map<?, ?>)) throw new IllegalArgumentException("Expected an object");
        return (Map<String, Object>) value;
    }

    /** A non-empty map of label, role, resourceId, context, id and value strings. */
    public static Map<String, Object> selector(Object value) {
        Map<String, Object> selector = map(value);
        if (selector.isEmpty()) throw new IllegalArgumentException("selector needs at least one field");
        for (String key : selector.keySet()) {
            if (!Set.of("label", "role", "resourceId", "context", "id", "value").contains(key))
                throw new IllegalArgumentException("Unknown selector field " + key);
            text(selector, key, key.equals("value"), 2048);
        }
        return selector;
    }

    public static String text(Map<String, Object> map, String key, boolean allowEmpty, int max) {
        if (!(map.get(key) instanceof String value)) throw new IllegalArgumentException(key + " must be text");
        if (!allowEmpty && value.isBlank()) throw new IllegalArgumentException(key + " must not be empty");
        if (value.length() > max) throw new IllegalArgumentException(key + " must be at most " + max + " characters");
        return value;
    }

    private static void bool(Map<String, Object> args, String key) {
        if (!(args.get(key) instanceof Boolean)) throw new IllegalArgumentException(key + " must be true or false");
    }

    private static void oneOf(Map<String, Object> args, String key, String... values) {
        if (!List.of(values).contains(args.get(key)))
            throw new IllegalArgumentException(key + " must be one of " + String.join(", ", values));
    }
}
