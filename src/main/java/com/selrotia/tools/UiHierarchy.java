/*
 * Turns a raw UI dump into flat node maps and picks one node for a text query. displaySection cuts
 * out the part of the dump for one display id. parse scans node tags with regular expressions, not
 * an XML parser, and keeps only nodes that carry text, a description, a resource id or a clickable
 * flag. find ranks those maps by how closely their text or description matches, preferring
 * on-screen and clickable nodes; it reads the enabled, text, contentDescription, clickable,
 * centerX and centerY keys that parse writes.
 */
package com.selrotia.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiHierarchy {
    /**
     * Each node tag is matched on its own, whether opening or self-closing, so nesting does not
     * matter; group 1 is the raw attribute text, and DOTALL lets a tag span lines.
     */
    private static final Pattern NODE = Pattern.compile("<node\\b([^>]*?)/?>", Pattern.DOTALL);
    /**
     * Only quoted values are read, and a value runs up to the next single or double quote.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z0-9:-]+)=['\"]([^'\"]*)['\"]");
    /**
     * Bounds read left, top, right, bottom, as in [0,100][1080,220].
     */
    private static final Pattern BOUNDS = Pattern.compile("\\[(\\d+),(\\d+)\\]\\[(\\d+),(\\d+)\\]");

    private UiHierarchy() {}

    public static String displaySection(String rawXml, int displayId) {
        if (rawXml == null) return null;
        // displayId is an int, so splicing it into the pattern needs no escaping; the lazy group
        // ends at the first closing display tag.
        Pattern pattern = Pattern.compile(
                "<display\\b[^>]*\\bid=['\"]" + displayId + "['\"][^>]*>(.*?)</display>",
                Pattern.DOTALL);
        Matcher matcher = pattern.matcher(rawXml);
        if (matcher.find()) return matcher.group(1);
        // A dump with no display tags at all counts as display 0; any other miss returns null.
        return displayId == 0 && !rawXml.contains("<display") ? rawXml : null;
    }

    public static List<Map<String, Object>> parse(String rawXml) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        Matcher matcher = NODE.matcher(rawXml);
        // Only kept nodes advance index, so it is a position in the returned list, not in the
        // dump.
        int index = 0;
        while (matcher.find()) {
            Map<String, String> attrs = attributes(matcher.group(1));
            String text = attrs.getOrDefault("text", "");
            String description = attrs.getOrDefault("content-desc", "");
            String resourceId = attrs.getOrDefault("resource-id", "");
            boolean clickable = "true".equals(attrs.get("clickable"));
            // Drops plain layout containers, for example a node with empty text, description and
            // id and clickable="false"; such a node also uses no index.
            if (text.isEmpty() && description.isEmpty() && resourceId.isEmpty() && !clickable) continue;
            int[] bounds = bounds(attrs.getOrDefault("bounds", ""));
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("index", index++);
            String className = attrs.getOrDefault("class", "");
            int dot = className.lastIndexOf('.');
            // "android.widget.Button" is stored as "Button".
            node.put("class", dot >= 0 ? className.substring(dot + 1) : className);
            node.put("package", attrs.getOrDefault("package", ""));
            node.put("resourceId", resourceId);
            node.put("text", text);
            node.put("contentDescription", description);
            node.put("clickable", clickable);
            // A missing enabled attribute counts as enabled; only an explicit "false" disables.
            node.put("enabled", !"false".equals(attrs.get("enabled")));
            node.put("bounds", attrs.getOrDefault("bounds", ""));
            // For [0,100][1080,220] the center is (540,160). Without parsable bounds there is no
            // center, and find then treats the node as offscreen whenever a screen size is given.
            if (bounds != null) {
                node.put("centerX", (bounds[0] + bounds[2]) / 2);
                node.put("centerY", (bounds[1] + bounds[3]) / 2);
            }
            nodes.add(node);
        }
        return nodes;
    }

    public static Map<String, Object> find(List<Map<String, Object>> nodes, String query) {
        // A width and height of 0 turn off the visibility check, so every match counts as on
        // screen.
        return find(nodes, query, 0, 0);
    }

    public static Map<String, Object> find(
            List<Map<String, Object>> nodes,
            String query, int width, int height
    ) {
        if (query == null || query.isBlank()) throw new IllegalArgumentException("text is required");
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // Preference order: exact text, exact text or description, substring match, then offscreen.
        Map<String, Object> textExact = null;
        Map<String, Object> exact = null;
        Map<String, Object> contains = null;
        Map<String, Object> offscreen = null;
        for (Map<String, Object> node : nodes) {
            // Disabled nodes are never returned, not even as an offscreen fallback.
            if (Boolean.FALSE.equals(node.get("enabled"))) continue;
            boolean textMatch =
                    String.valueOf(node.getOrDefault("text", "")).equalsIgnoreCase(query.trim());
            boolean exactMatch = textMatch
                    || String.valueOf(node.getOrDefault("contentDescription", "")).equalsIgnoreCase(query.trim());
            String label = (node.getOrDefault("text", "") + " " + node.getOrDefault("contentDescription", ""))
                    .trim().toLowerCase(Locale.ROOT);
            boolean containsMatch = label.contains(needle);
            if (!exactMatch && !containsMatch) continue;
            if (!visible(node, width, height)) {
                boolean offscreenExact = offscreen != null && Boolean.TRUE.equals(offscreen.get("_exact"));
                // The first offscreen match is kept, and a later exact one replaces it only if it
                // was a substring match. The copy keeps the "_exact" marker out of the caller's
                // node.
                if (offscreen == null || (exactMatch && !offscreenExact)) {
                    Map<String, Object> report = new LinkedHashMap<>(node);
                    report.put("_exact", exactMatch);
                    offscreen = report;
                }
                continue;
            }
            if (textMatch) {
                textExact = preferClickable(textExact, node);
            }
            if (exactMatch) {
                exact = preferClickable(exact, node);
            }
            // Exact matches never fall into the substring bucket.
            if (exactMatch) continue;
            contains = preferClickable(contains, node);
        }
        // For the query "OK", a node whose text is "OK" beats one whose description is "OK", and
        // that beats text "OK button".
        Map<String, Object> match = textExact != null ? textExact : exact != null ? exact : contains;
        // The offscreen match is used only when nothing visible matched; its marker is removed and
        // "offscreen" is set on the copy.
        if (match == null && offscreen != null) {
            match = offscreen;
            match.remove("_exact");
            match.put("offscreen", true);
        }
        if (match != null) return match;
        throw new InputNotSentException(
                "target_not_found",
                "No matching control. Read the UI tree or scroll before trying again.");
    }

    private static boolean visible(Map<String, Object> node, int width, int height) {
        // With no known screen size, every node counts as visible.
        if (width <= 0 || height <= 0) return true;
        // A node lacking either center counts as not visible.
        if (!(node.get("centerX") instanceof Number x) || !(node.get("centerY") instanceof Number y)) {
            return false;
        }
        int px = x.intValue();
        int py = y.intValue();
        return px >= 0 && py >= 0 && px < width && py < height;
    }

    private static Map<String, Object> preferClickable(
            Map<String, Object> current, Map<String, Object> candidate
    ) {
        if (current == null) return candidate;
        boolean currentClickable = Boolean.TRUE.equals(current.get("clickable"));
        boolean candidateClickable = Boolean.TRUE.equals(candidate.get("clickable"));
        // The earlier node wins ties; a later one replaces it only when it is clickable and the
        // current one is not.
        return !currentClickable && candidateClickable ? candidate : current;
    }

    private static Map<String, String> attributes(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher matcher = ATTR.matcher(raw);
        while (matcher.find()) {
            // A repeated attribute name keeps its last value; only the five named entities are
            // decoded.
            values.put(matcher.group(1), matcher.group(2)
                    .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&apos;", "'"));
        }
        return values;
    }

    private static int[] bounds(String raw) {
        Matcher matcher = BOUNDS.matcher(raw);
        // Returns null when no bounds pattern is present; parseInt throws on digit runs too large
        // for an int.
        if (!matcher.find()) return null;
        return new int[]{
                Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))
        };
    }
}
