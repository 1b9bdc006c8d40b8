/*
 * Keeps recent UI snapshots (node and window maps) under random observation ids and gives short
 * target ids to labeled controls. Later it turns a target id back into a reference that is checked
 * against a fresh snapshot before input is sent. observe builds the summary view, stores an Entry
 * with JSON copies of the tree and view plus the target nodes, and keeps at most 32 entries. get
 * applies the 60-second TTL and the display check; target and refreshTarget build references whose
 * targetSignature must match again in the current tree. Instance methods share the entries map and
 * the id counter under this object's lock, while the static helpers read only the maps passed to
 * them. Rejections are thrown as InputNotSentException with a code string.
 */
package com.selrotia.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

/**
 * Remembers recent observation contexts so their controls can be resolved and validated later.
 */
public final class Observations {
    /**
     * get rejects an entry once now minus its stamp exceeds this many clock units. Example: stored
     * at 1000, it is still valid at 61000 (difference 60000, not greater) and expired at 61001.
     */
    public static final long TTL_MS = 60_000;
    /**
     * Only differences between its readings are used, for the stored stamp and the expiry check.
     */
    private final LongSupplier clock;
    /**
     * Insertion order lets the pruning loop in observe drop the oldest observation first; the map
     * is touched only inside synchronized methods.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Source of fresh ids "t1", "t2" and so on; neither clear nor pruning resets it, so a fresh id
     * is not handed out twice by one instance.
     */
    private long nextTarget = 1;

    public Observations(LongSupplier clock) {
        this.clock = clock;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> nodes(Map<String, Object> snapshot) {
        // A missing "nodes" key yields an empty immutable list; the cast is unchecked, so a
        // wrongly typed element fails only when it is read.
        return (List<Map<String, Object>>) snapshot.getOrDefault("nodes", List.of());
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> windows(Map<String, Object> snapshot) {
        return (List<Map<String, Object>>) snapshot.getOrDefault("windows", List.of());
    }

    /**
     * Turns null into the empty string so callers can test isEmpty or equals without null checks.
     */
    public static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean actionable(Map<String, Object> node) {
        // Only a real Boolean TRUE counts, so a string "true" or a missing flag leaves the node
        // non-actionable.
        return Boolean.TRUE.equals(node.get("clickable")) || Boolean.TRUE.equals(node.get("editable"))
                || Boolean.TRUE.equals(node.get("scrollable")) || Boolean.TRUE.equals(node.get("longClickable"));
    }

    public static String windowKey(Map<String, Object> node) {
        // getOrDefault falls back to "window" only when "windowKey" is absent; a present but null
        // windowKey gives the empty string.
        return str(node.getOrDefault("windowKey", node.get("window")));
    }

    public static String label(Map<String, Object> node) {
        // For editable nodes fieldLabel and hint come before text, because observe treats a
        // field's text as its typed value; other nodes put text ahead of hint.
        List<String> fields = Boolean.TRUE.equals(node.get("editable"))
                ? List.of("accessibilityLabel", "fieldLabel", "hint", "contentDescription", "text", "tooltip") : List.of(
                "accessibilityLabel", "contentDescription", "text", "tooltip", "hint");
        for (String name : fields) {
            // A password field's text is never used as its label.
            if (name.equals("text") && Boolean.TRUE.equals(node.get("password"))) continue;
            // Private-use code points are stripped before trimming, so a value made only of them
            // counts as empty and the next field is tried.
            String value = str(node.get(name)).codePoints().filter(c -> Character.getType(c) != Character.PRIVATE_USE)
                    .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString().trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    public static String windowSignature(Map<String, Object> snapshot) {
        List<Map<String, Object>> focused = new ArrayList<>();
        for (Map<String, Object> window : windows(snapshot))
            if (Boolean.TRUE.equals(window.get("focused")))
                focused.add(Json.mapOf("key", window.getOrDefault("key", window.get("id")), "title",
                        window.get("title"), "type", window.get("type"), "bounds", window.get("bounds")));
        // Window "key" falls back to "id" the same way as in fingerprint and targetSignature.
        return Json.stringify(Json.mapOf("activity", snapshot.get("focusedActivity"), "windows", focused));
    }

    public static String role(Map<String, Object> node) {
        // Editability wins over everything, so an editable node whose class names a switch is
        // still a field.
        if (Boolean.TRUE.equals(node.get("editable"))) return "field";
        String className = str(node.get("class")).toLowerCase(Locale.ROOT);
        String roleDescription = str(node.get("roleDescription")).toLowerCase(Locale.ROOT);
        // The class name decides the role before the clickable or scrollable flags do.
        if (className.contains("switch")) return "switch";
        if (className.contains("checkbox")) return "checkbox";
        if (className.contains("radio")) return "radio";
        // After lower-casing, roleDescription must equal one of the three phrases exactly, so
        // "Visited Link" matches but "link button" does not.
        if (roleDescription.matches("(?:link|visited link|link visited)") || className.contains("link")) return "link";
        if (Boolean.TRUE.equals(node.get("clickable")) || Boolean.TRUE.equals(node.get("longClickable")))
            return "button";
        // Only nodes with no matching class, link role or click flag reach the scroll and text
        // fallbacks.
        if (Boolean.TRUE.equals(node.get("scrollable"))) return "scroll";
        return "text";
    }

    /** The visible nodes of the observed window, matching the range used by fingerprints. */
    public static List<Map<String, Object>> appNodes(Map<String, Object> snapshot) {
        // Window "id" values are collected here, while nodes point at their window through the
        // "window" key.
        Set<Object> allowed = new HashSet<>();
        for (Map<String, Object> window : windows(snapshot))
            if (selectedWindow(snapshot, window)) allowed.add(window.get("id"));
        List<Map<String, Object>> nodes = new ArrayList<>();
        // A node with no "visible" key counts as visible. With no windows and no snapshot windowId
        // every visible node passes; with a windowId but no windows, none do.
        for (Map<String, Object> node : nodes(snapshot))
            if (!Boolean.FALSE.equals(node.get("visible"))
                    && ((windows(snapshot).isEmpty() && !snapshot.containsKey("windowId"))
                    || allowed.contains(node.get("window")))) nodes.add(node);
        return nodes;
    }

    public static boolean selectedWindow(Map<String, Object> snapshot, Map<String, Object> window) {
        // With a snapshot-level windowId, windows are matched by their own windowId, so a null
        // windowId also matches windows lacking that key; otherwise the focused flag decides.
        return snapshot.containsKey("windowId") ? Objects.equals(snapshot.get("windowId"), window.get("windowId"))
                : Boolean.TRUE.equals(window.get("focused"));
    }

    /** Derives a window id from the first 12 bytes of a SHA-256 hash of its parts. */
    public static String windowId(int display, int task, String packageName) {
        try {
            // The hashed text is "display:task:package", so a null package becomes the literal
            // text "null".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (display + ":" + task + ":" + packageName).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder("window_");
            // Twelve bytes give 24 lowercase hex digits after the "window_" prefix.
            for (int index = 0; index < 12; index++) value.append(String.format(Locale.ROOT, "%02x", digest[index] & 0xff));
            return value.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /**
     * Copies only the listed fields that are present, in list order, so the JSON is stable
     * whatever the source map's order; "index" and "parent" are excluded, so renumbering alone
     * changes nothing.
     */
    private static Map<String, Object> signatureNode(Map<String, Object> node) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String field : List.of("nodeId", "windowKey", "package", "class", "resourceId", "text",
                "contentDescription", "hint", "bounds", "clickable", "editable", "enabled", "checked",
                "selected", "scrollable", "longClickable", "visible", "showingHintText", "tooltip",
                "fieldValue", "fieldLabel", "inputType", "stateDescription", "accessibilityLabel",
                "labeledBy", "roleDescription", "actions")) if (node.containsKey(field)) result.put(field, node.get(field));
        return result;
    }

    /** SHA-256 hash of the observed nodes, including field values, and the focused windows. */
    public static String fingerprint(Map<String, Object> snapshot) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        List<Map<String, Object>> focused = new ArrayList<>();
        // Node order follows appNodes, so reordering nodes changes the hash even when their
        // contents are the same.
        for (Map<String, Object> node : appNodes(snapshot)) nodes.add(signatureNode(node));
        // Windows here are chosen by the focused flag alone, unlike appNodes, which uses
        // selectedWindow.
        for (Map<String, Object> window : windows(snapshot))
            if (Boolean.TRUE.equals(window.get("focused"))) {
                focused.add(Json.mapOf("key", window.getOrDefault("key", window.get("id")), "title",
                        window.get("title"), "type", window.get("type"), "bounds", window.get("bounds")));
            }
        try {
            return Json.b64(MessageDigest.getInstance("SHA-256").digest(Json.stringify(Json.mapOf(
                    "nodes", nodes, "windows", focused)).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Unknown ids and expired ids share the observation_expired code. Expiry is tested before the
     * display, so an old entry from another display reports expiry.
     */
    public synchronized Entry get(String id, int display) {
        Entry entry = entries.get(id);
        if (entry == null || clock.getAsLong() - entry.at > TTL_MS)
            throw new InputNotSentException("observation_expired", "Observe this display again before using its targets or conditions.");
        if (entry.display != display)
            throw new InputNotSentException("wrong_observation_display", "This observation belongs to another display. Observe the requested display.");
        return entry;
    }

    /**
     * Removes every entry for the display, whatever its age.
     */
    public synchronized void clear(int display) { entries.values().removeIf(entry -> entry.display == display); }

    public synchronized Map<String, Object> target(String observationId, String targetId, int display,
                                                   Map<String, Object> before) {
        // "tap" makes validateTarget require a clickable or long-clickable node.
        return target(observationId, targetId, display, before, "tap");
    }

    public synchronized Map<String, Object> target(String observationId, String targetId, int display,
                                                   Map<String, Object> before, String operation) {
        Entry entry = get(observationId, display);
        Map<String, Object> node = entry.targets.get(targetId);
        if (node == null) throw new InputNotSentException("target_not_found", "This target is not in the observation. Observe the display again.");
        // The signature is computed from the stored tree, so validateTarget below passes only if
        // the control, its ancestors, context and windows look identical, bounds included, in the
        // before snapshot.
        Map<String, Object> ref = Json.mapOf("display", display, "nodeId", node.get("nodeId"), "windowKey",
                windowKey(node), "targetSignature", targetSignature(entry.tree, node), "operation", operation);
        if (entry.tree.containsKey("windowId")) ref.put("windowId", entry.tree.get("windowId"));
        // Failures throw; the returned value is the reference, not the matched node.
        validateTarget(before, ref);
        return ref;
    }

    /** Rebuilds the reference for a stored target and reacquires it in the current tree. */
    public synchronized Map<String, Object> refreshTarget(String observationId, String targetId, int display,
                                                          Map<String, Object> current, String operation) {
        // Unlike target, no exact check against the stored signature happens here; the static
        // refreshTarget tolerates moved bounds.
        Entry entry = get(observationId, display);
        Map<String, Object> original = entry.targets.get(targetId);
        if (original == null) throw new InputNotSentException("target_not_found", "Observe this display again before choosing a target.");
        Map<String, Object> ref = Json.mapOf("display", display, "nodeId", original.get("nodeId"),
                "windowKey", windowKey(original), "targetSignature", targetSignature(entry.tree, original), "operation", operation);
        if (entry.tree.containsKey("windowId")) ref.put("windowId", entry.tree.get("windowId"));
        return refreshTarget(current, ref);
    }

    /** Reacquire the original control, then replace the stale bounding box by current geometry. */
    public static Map<String, Object> refreshTarget(Map<String, Object> current, Map<String, Object> ref) {
        // Matching uses nodeId plus windowKey among the nodes appNodes keeps for the current
        // snapshot.
        List<Map<String, Object>> matches = appNodes(current).stream()
                .filter(node -> Objects.equals(node.get("nodeId"), ref.get("nodeId"))
                        && windowKey(node).equals(ref.get("windowKey"))).collect(Collectors.toList());
        // Both zero and several matches report stale_target here, unlike validateTarget, which
        // separates ambiguous_target.
        if (matches.size() != 1) throw new InputNotSentException("stale_target", "The control changed. Choose a target from the new observation.");
        String currentSignature = targetSignature(current, matches.get(0));
        // Only the bounds inside control and state are ignored; label, context, parents and window
        // bounds must still match. Example: a button moving from [0,0,100,50] to [0,40,100,90]
        // passes, while a moved window fails.
        if (!withoutGeometry(currentSignature).equals(withoutGeometry(str(ref.get("targetSignature")))))
            { traceTarget(str(ref.get("targetSignature")), currentSignature); throw new InputNotSentException("stale_target", "The control changed. Choose a target from the new observation."); }
        // Works on a copy, so the caller's ref keeps its old signature.
        LinkedHashMap<String, Object> refreshed = new LinkedHashMap<>(ref);
        refreshed.put("targetSignature", currentSignature);
        // The new signature makes the exact comparison succeed, so this call mainly checks
        // uniqueness, operation support and enabled state again.
        validateTarget(current, refreshed);
        return refreshed;
    }

    /** Drops the bounds from the control and state parts of a signature. */
    private static Map<String, Object> withoutGeometry(String signature) {
        Map<String, Object> parsed = Json.object(signature);
        for (String field : List.of("control", "state"))
            if (parsed.get(field) instanceof Map<?, ?>) {
                // The field is replaced by a fresh copy that has "bounds" removed.
                LinkedHashMap<String, Object> copy = new LinkedHashMap<>(PrimitiveArguments.map(parsed.get(field)));
                copy.remove("bounds");
                parsed.put(field, copy);
            }
        return parsed;
    }

    public static Map<String, Object> validateTarget(Map<String, Object> current, Map<String, Object> ref) {
        List<Map<String, Object>> matches = appNodes(current).stream()
                .filter(node -> Objects.equals(node.get("nodeId"), ref.get("nodeId"))
                        && windowKey(node).equals(ref.get("windowKey"))).collect(Collectors.toList());
        // An empty match list gives stale_target and several matches give ambiguous_target.
        if (matches.size() != 1) throw new InputNotSentException(matches.isEmpty() ?
                "stale_target" : "ambiguous_target", "The control is no longer unique and available. Observe this display again.");
        Map<String, Object> node = matches.get(0);
        // A unique match with a blank nodeId is still rejected; this also covers a ref and a node
        // that both lack nodeId, which Objects.equals counts as equal.
        if (str(node.get("nodeId")).isBlank() || !targetSignature(current, node).equals(ref.get("targetSignature")))
            { traceTarget(str(ref.get("targetSignature")), targetSignature(current, node)); throw new InputNotSentException("stale_target", "The control or its window changed. Observe this display again."); }
        String operation = str(ref.get("operation"));
        // "type" needs editable and "scroll" needs scrollable; any other operation, including
        // "tap" or an empty one, needs clickable or longClickable.
        boolean supported = operation.equals("type") ? Boolean.TRUE.equals(node.get("editable"))
                : operation.equals("scroll") ? Boolean.TRUE.equals(node.get("scrollable"))
                : Boolean.TRUE.equals(node.get("clickable"))
                || Boolean.TRUE.equals(node.get("longClickable"));
        if (!supported) throw new InputNotSentException("target_unsupported", "Choose a control that supports this action.");
        // Support is checked before enabled state, and only an explicit false counts as disabled.
        if (Boolean.FALSE.equals(node.get("enabled"))) throw new InputNotSentException("target_disabled", "This control is disabled. Wait for it to become available.");
        return node;
    }

    private static void traceTarget(String expected, String actual) {
        // Prints only when the system property backstage.traceTargets is "true"; both signatures
        // are parsed back into maps so the logged line is one JSON object.
        if (Boolean.getBoolean("backstage.traceTargets"))
            System.err.println("TARGET_SIGNATURE_CHANGED " + Json.stringify(Json.mapOf(
                    "before", Json.object(expected), "after", Json.object(actual))));
    }

    /** Names the owning container of a control. */
    private static String controlContext(Map<String, Object> tree, Map<String, Object> control) {
        // Only nodes kept by appNodes are indexed, so a parent outside them ends the walk.
        Map<Object, Map<String, Object>> byIndex = new HashMap<>();
        for (Map<String, Object> node : appNodes(tree)) byIndex.put(node.get("index"), node);
        long screenArea = 0;
        for (Map<String, Object> window : windows(tree))
            if (selectedWindow(tree, window)) {
                int[] bounds = ObservationCondition.bounds(window.get("bounds"));
                // Area is the product of the bound differences, done in long so large screens do
                // not overflow int; with several selected windows, the last one wins.
                if (bounds != null) screenArea = (long) (bounds[2] - bounds[0]) * (bounds[3] - bounds[1]);
            }
        Object parent = control.get("parent");
        // At most 12 ancestors are visited.
        for (int depth = 0; parent != null && depth < 12; depth++) {
            Map<String, Object> node = byIndex.get(parent);
            if (node == null) break;
            String title = str(node.get("paneTitle"));
            if (title.isBlank()) title = label(node);
            // paneTitle is preferred over the ancestor's label, and a title equal to the control's
            // own label is skipped so it is not repeated as context.
            if (!title.isBlank() && !title.equals(label(control))) return title;
            int[] bounds = ObservationCondition.bounds(node.get("bounds"));
            // Siblings are searched only under an ancestor smaller than half the screen. Example:
            // a 1080x2400 screen is 2592000; a 1080x600 ancestor is 648000, which doubled is
            // 1296000 and below that, so it qualifies.
            if (bounds != null && screenArea > 0
                    && (long) (bounds[2] - bounds[0]) * (bounds[3] - bounds[1]) * 2 < screenArea) {
                for (Map<String, Object> sibling : appNodes(tree)) {
                    // Candidates are non-scrollable descendants of that ancestor that are not the
                    // control or inside it; the first labeled one in appNodes order wins.
                    if (Boolean.TRUE.equals(sibling.get("scrollable")) || sibling == control
                            || !ancestor(node, sibling, byIndex) || ancestor(control, sibling, byIndex)) continue;
                    if (!label(sibling).isBlank() && !label(sibling).equals(label(control))) return label(sibling);
                }
            }
            parent = node.get("parent");
        }
        // An empty string means no context was found.
        return "";
    }

    public static String targetSignature(Map<String, Object> tree, Map<String, Object> node) {
        ObservationLayout layout = new ObservationLayout(tree);
        ObservationLayout.Control selectedControl = layout.control(node);
        Map<Object, Map<String, Object>> byIndex = new HashMap<>();
        // Maps each "index" to its node for the parent walk; if two nodes share an index, the
        // later one wins.
        for (Map<String, Object> candidate : appNodes(tree)) byIndex.put(candidate.get("index"), candidate);
        List<Map<String, Object>> ancestors = new ArrayList<>();
        // Stops after 60 ancestors or at the first parent index that is not indexed.
        for (Object parent = node.get("parent"); parent != null && ancestors.size() < 60;
             parent = byIndex.get(parent) == null ? null : byIndex.get(parent).get("parent")) {
            Map<String, Object> parentNode = byIndex.get(parent);
            if (parentNode == null) break;
            ancestors.add(Json.mapOf("nodeId", parentNode.get("nodeId"), "resourceId", parentNode.get("resourceId"),
                    "label", label(parentNode), "paneTitle", parentNode.get("paneTitle")));
        }
        List<Map<String, Object>> focused = new ArrayList<>();
        // Focused or selected windows are included, without titles, so a title change alone does
        // not stale a target.
        for (Map<String, Object> window : windows(tree))
            if (Boolean.TRUE.equals(window.get("focused")) || selectedWindow(tree, window))
                focused.add(Json.mapOf("key", window.getOrDefault("key", window.get("id")),
                        "type", window.get("type"), "bounds", window.get("bounds")));
        // Any change to these parts makes validateTarget reject the reference; the label comes
        // from the layout's control when it has one for the node.
        return Json.stringify(Json.mapOf("control", signatureNode(node),
                "label", selectedControl == null ? layout.label(node) : selectedControl.label(),
                "state", selectedControl == null || selectedControl.state() == null ? Map.of() : signatureNode(selectedControl.state()),
                "context", controlContext(tree, node),
                "parents", ancestors, "windows", focused));
    }

    /** Field-level changes between two snapshots, compared node by node for at most 12 changed nodes. */
    public static Map<String, Object> differences(Map<String, Object> before, Map<String, Object> after) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, Object>> beforeNodes = appNodes(before), afterNodes = appNodes(after);
        // Nodes are paired by position, so one inserted node shifts every later pair; the loop
        // stops once 12 changed rows exist.
        for (int index = 0; index < Math.max(beforeNodes.size(), afterNodes.size()) && rows.size() < 12; index++) {
            // A missing side becomes an empty map, so each of its fields appears with a null
            // before or after.
            Map<String, Object> oldNode = index < beforeNodes.size() ? signatureNode(beforeNodes.get(index)) : Map.of();
            Map<String, Object> newNode = index < afterNodes.size() ? signatureNode(afterNodes.get(index)) : Map.of();
            Set<String> fields = new LinkedHashSet<>(oldNode.keySet());
            fields.addAll(newNode.keySet());
            Map<String, Object> changed = new LinkedHashMap<>();
            for (String field : fields)
                if (!Objects.equals(oldNode.get(field), newNode.get(field)))
                    changed.put(field, Json.mapOf("before", oldNode.get(field), "after", newNode.get(field)));
            if (!changed.isEmpty()) rows.add(Json.mapOf("index", index, "fields", changed));
        }
        // The counts are the full node counts, even when the rows stopped at 12.
        return Json.mapOf("changedNodes", rows,
                "beforeWindows", windows(before), "afterWindows", windows(after),
                "beforeNodeCount", beforeNodes.size(), "afterNodeCount", afterNodes.size());
    }

    private static String identity(Map<String, Object> node) {
        // nodeId and resourceId joined with the window key; observe uses it to carry a target id
        // into the next observation.
        return windowKey(node) + ":" + str(node.get("nodeId")) + ":" + str(node.get("resourceId"));
    }

    private static boolean ancestor(Map<String, Object> node, Map<String, Object> candidate,
                                    Map<Object, Map<String, Object>> byIndex) {
        // The walk starts from candidate's parent, so a node is never its own ancestor.
        Object parent = candidate.get("parent");
        for (int depth = 0; parent != null && depth < 60; depth++) {
            // A node without "index" never matches, since a non-null parent is never equal to
            // null.
            if (parent.equals(node.get("index"))) return true;
            Map<String, Object> parentNode = byIndex.get(parent);
            if (parentNode == null) return false;
            parent = parentNode.get("parent");
        }
        return false;
    }

    public synchronized Map<String, Object> observe(Map<String, Object> tree, int maxItems, String since) {
        // "display" must be a Number, otherwise the cast throws.
        int display = ((Number) tree.get("display")).intValue();
        // A since id must be live and for the same display, or get throws before anything is
        // stored.
        Entry previous = since == null ? null : get(since, display);
        List<Map<String, Object>> nodes = appNodes(tree);
        ObservationLayout layout = new ObservationLayout(tree);
        Map<String, Map<String, Object>> targets = new LinkedHashMap<>();
        List<Map<String, Object>> controls = new ArrayList<>();
        Map<String, String> ids = new HashMap<>();
        int omitted = 0;
        // Reuse the previous target id when a node with the same identity is still present.
        if (previous != null) previous.targets.forEach((id, old) -> ids.put(identity(old), id));
        // Controls are processed in the layout's order, which sets target numbering and output
        // order.
        for (ObservationLayout.Control layoutControl : layout.controls()) {
            Map<String, Object> node = layoutControl.node();
            String labelText = layoutControl.label();
            if (labelText.isEmpty()) {
                // Unlabeled controls are counted and omitted, except scroll areas.
                if (!Boolean.TRUE.equals(node.get("scrollable"))) {
                    omitted++;
                    continue;
                }
                labelText = "Scroll area";
            }
            String targetId = ids.get(identity(node));
            // Example: with the counter at 7 and no earlier identity, the id is "t7" and the
            // counter becomes 8.
            if (targetId == null) targetId = "t" + nextTarget++;
            // A copy of the node is stored so later target lookups do not depend on the caller's
            // tree.
            targets.put(targetId, new LinkedHashMap<>(node));
            Map<String, Object> summary = Json.mapOf("id", targetId, "label",
                    labelText.length() > 200 ? labelText.substring(0, 200) : labelText, "role", layoutControl.role());
            if (!str(node.get("resourceId")).isBlank()) summary.put("resourceId", node.get("resourceId"));
            // Context is left out when it repeats the label.
            String context = controlContext(tree, node);
            if (!context.isBlank() && !context.equals(labelText)) {
                if (context.length() > 200) context = context.substring(0, 200);
                summary.put("context", context);
            }
            // Values of editable fields are reported, except for password fields.
            if (Boolean.TRUE.equals(node.get("editable")) && !Boolean.TRUE.equals(node.get("password"))) {
                // When the hint is showing, the text holds the hint, so the value is reported as
                // empty; otherwise fieldValue is preferred over text.
                String value = Boolean.TRUE.equals(node.get("showingHintText")) ? ""
                        : str(node.getOrDefault("fieldValue", node.get("text")));
                summary.put("value", value.length() > 400 ? value.substring(0, 400) : value);
                if (value.length() > 400) summary.put("valueTruncated", true);
                // Only the low four bits are compared, so higher flag bits do not change the
                // result.
                if (node.get("inputType") instanceof Number n && (n.intValue() & 0xF) == 3)
                    summary.put("inputType", "phone");
            }
            // The layout may pair a control with a separate state node; without one, the node
            // itself supplies checked, selected and stateDescription.
            Map<String, Object> control = layoutControl.state() == null ? node : layoutControl.state();
            for (String field : List.of("checked", "selected", "stateDescription"))
                if (control.containsKey(field)) summary.put(field, control.get(field));
            // A separate state node with neither checked nor stateDescription is reported as
            // unknown state.
            if (layoutControl.state() != null && !control.containsKey("checked")
                    && !control.containsKey("stateDescription")) summary.put("state", "unknown");
            if (Boolean.FALSE.equals(node.get("enabled"))) summary.put("enabled", false);
            if (!Boolean.TRUE.equals(node.get("scrollable"))) {
                List<Object> details = layout.details(layoutControl);
                List<Object> bounded = new ArrayList<>();
                for (Object detail : details) {
                    // At most 8 details are kept, and a detail is dropped once the kept list's
                    // JSON plus its own would pass 1600 characters. Example: 1500 plus 120 is
                    // 1620, so the flag is set and the loop stops.
                    if (bounded.size() >= 8 || Json.stringify(bounded).length()
                            + Json.stringify(detail).length() > 1600) {
                        summary.put("detailsTruncated", true);
                        break;
                    }
                    bounded.add(detail);
                }
                if (!bounded.isEmpty()) summary.put("details", bounded);
            }
            controls.add(summary);
        }
        List<Object> content = layout.content();
        // The id is "obs_" plus the first 16 hex digits of a random UUID. "app" falls back to the
        // first non-empty package among appNodes, and "screen" is the first non-blank selected
        // window title.
        Map<String, Object> view = Json.mapOf("observation", "obs_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16),
                "display", display, "app", tree.getOrDefault("appLabel", nodes.stream().map(node -> str(node.get("package")))
                        .filter(value -> !value.isEmpty()).findFirst().orElse("")),
                "screen", windows(tree).stream().filter(window -> selectedWindow(tree, window))
                        .map(window -> str(window.get("title"))).filter(value -> !value.isBlank()).findFirst().orElse(""),
                "observedAt", tree.get("observedAt"), "controls", controls, "content", content);
        List<Map<String, Object>> proofWindows = new ArrayList<>();
        // Every window is listed here, not only the selected ones, with only the listed fields
        // copied.
        for (Map<String, Object> window : windows(tree)) {
            LinkedHashMap<String, Object> proof = new LinkedHashMap<>();
            for (String field : List.of("windowId", "title", "type", "focused", "active", "bounds", "layer", "package", "root"))
                if (window.containsKey(field)) proof.put(field, window.get(field));
            proofWindows.add(proof);
        }
        view.put("windows", proofWindows);
        if (tree.containsKey("windowId")) view.put("windowId", tree.get("windowId"));
        if (omitted > 0) view.put("unlabeledControls", omitted);
        // Counts every control whose label, role and context triple occurs more than once, so two
        // identical buttons give 2.
        long ambiguous = controls.stream().filter(control -> controls.stream()
                .filter(other -> Objects.equals(control.get("label"), other.get("label"))
                        && Objects.equals(control.get("role"), other.get("role"))
                        && Objects.equals(control.get("context"), other.get("context"))).count() > 1).count();
        if (ambiguous > 0) view.put("ambiguousControls", ambiguous);

        // result gets delta and truncation changes while view stays complete for storage.
        Map<String, Object> result = new LinkedHashMap<>(view);
        if (layout.textTruncated() || controls.stream().anyMatch(control -> Boolean.TRUE.equals(control.get("detailsTruncated")))) result.put("truncated", true);
        // A delta is considered only when the previous view shows the same app and screen.
        if (previous != null && Objects.equals(previous.view.get("app"), view.get("app"))
                && Objects.equals(previous.view.get("screen"), view.get("screen"))) {
            @SuppressWarnings("unchecked") List<Map<String, Object>> oldControls = (List<Map<String, Object>>) previous.view.get("controls");
            long reusable = controls.stream().filter(control -> oldControls.stream()
                    .anyMatch(old -> old.get("id").equals(control.get("id")))).count();
            @SuppressWarnings("unchecked") List<Object> oldContent = (List<Object>) previous.view.get("content");
            long reusableContent = content.stream().filter(oldContent::contains).count();
            // Delta mode needs reused items to be at least half the larger of the old and new
            // totals. Example: old 16 items, new 18, reused 10: 20 >= 18, so a delta is sent; with
            // both totals zero, 0 >= 1 fails.
            if ((reusable + reusableContent) * 2 >= Math.max(1, Math.max(oldControls.size() + oldContent.size(), controls.size() + content.size()))) {
                result.put("since", since);
                result.put("delta", true);
                // Summaries are compared whole, so a control with the same id but a changed value
                // is sent again.
                result.put("controls", controls.stream().filter(control -> !oldControls.contains(control)).collect(Collectors.toList()));
                // Ids of previous controls that are no longer present.
                result.put("removed", oldControls.stream().filter(old -> controls.stream()
                        .noneMatch(current -> current.get("id").equals(old.get("id")))).map(old -> old.get("id")).collect(Collectors.toList()));
                // Content items are compared by equality, so an edited item shows as one removal
                // and one addition.
                result.put("content", content.stream().filter(item -> !oldContent.contains(item)).collect(Collectors.toList()));
                result.put("removedContent", oldContent.stream().filter(item -> !content.contains(item)).collect(Collectors.toList()));
            }
        }
        // maxItems is one budget, spent on controls first and then on content. Example: 50 items,
        // 40 controls and 30 content keep all controls and cut content to 10.
        for (String key : List.of("controls", "content")) {
            List<?> items = (List<?>) result.get(key);
            int limit = Math.min(maxItems, items.size());
            if (items.size() > limit) {
                result.put(key, items.subList(0, limit));
                result.put("truncated", true);
            }
            maxItems -= limit;
        }
        // Truncation reported by the snapshot itself is passed on as well.
        if (Boolean.TRUE.equals(tree.get("truncated"))) result.put("truncated", true);

        // The stored tree and view are rebuilt by a JSON round trip, so later edits to the
        // caller's maps do not reach the entry; the full view, not the delta, is kept for the next
        // comparison.
        entries.put(str(view.get("observation")), new Entry(str(view.get("observation")), display, clock.getAsLong(),
                Json.object(Json.stringify(tree)), targets, Json.object(Json.stringify(view))));
        while (entries.size() > 32) entries.remove(entries.keySet().iterator().next());
        return result;
    }

    /**
     * at is the clock reading at store time; targets maps target ids to node copies; tree and view
     * are the JSON-copied snapshot and full summary.
     */
    public record Entry(String id, int display, long at, Map<String, Object> tree,
                        Map<String, Map<String, Object>> targets, Map<String, Object> view) {}
}
