/*
 * Checks whether the current screen satisfies a wait condition. validate has to accept the
 * expected map first, because matches casts its selector values to String and assumes package is
 * set whenever activity is. matches tests the activity first, then, when only a package is given,
 * that one of the package's nodes sits in a focused window, then looks for a node matching text or
 * resourceId. Each stage returns false as soon as it fails.
 */
package com.selrotia.tools;

import java.util.List;
import java.util.Map;

public final class UiPredicate {
    private UiPredicate() {}

    public static void validate(Map<String, Object> expected) {
        boolean selector = false;
        // A selector key that is present must hold a non-blank String; the "contains" flag is not
        // checked here.
        for (String key : List.of("text", "resourceId", "package", "activity")) {
            if (!expected.containsKey(key)) continue;
            Object value = expected.get(key);
            if (!(value instanceof String text) || text.isBlank()) {
                throw new IllegalArgumentException(key + " must be nonempty");
            }
            selector = true;
        }
        if (!selector) throw new IllegalArgumentException("Provide text, resourceId, package, or activity to wait for");
        if (expected.containsKey("activity") && !expected.containsKey("package")) {
            throw new IllegalArgumentException("activity requires package");
        }
    }

    public static boolean matches(
            Map<String, Object> expected,
            List<Map<String, Object>> nodes,
            List<Map<String, Object>> windows,
            String activity
    ) {
        String packageName = (String) expected.get("package");
        String expectedActivity = (String) expected.get("activity");
        if (expectedActivity != null) {
            // With package "com.example", the activity ".Main" becomes "com.example.Main".
            expectedActivity = expectedActivity.startsWith(".")
                    ? packageName + expectedActivity : expectedActivity;
            activity = activity == null ? "" : activity;
            String wanted = packageName + "/" + expectedActivity;
            // An observed "com.example/.Main" expands to "com.example/com.example.Main", so short
            // and full forms compare equal.
            String observed = activity.startsWith(packageName + "/.")
                    ? packageName + "/" + packageName
                    + activity.substring(packageName.length() + 1) : activity;
            if (!wanted.equals(observed)) return false;
        }
        if (packageName != null && expectedActivity == null) {
            boolean focused = false;
            for (Map<String, Object> window : windows) {
                if (!Boolean.TRUE.equals(window.get("focused"))) continue;
                for (Map<String, Object> node : nodes) {
                    // Window maps need an "id", and nodes link to their window through a "window"
                    // key.
                    if (window.get("id").equals(node.get("window"))
                            && packageName.equals(node.get("package"))) {
                        focused = true;
                    }
                }
            }
            if (!focused) return false;
        }
        String text = (String) expected.get("text");
        String resourceId = (String) expected.get("resourceId");
        // With only package or activity given, passing the checks above is enough.
        if (text == null && resourceId == null) return true;
        for (Map<String, Object> node : nodes) {
            // Only an explicit visible=false hides a node; a missing key counts as visible.
            if (Boolean.FALSE.equals(node.get("visible"))) continue;
            if (packageName != null && !packageName.equals(node.get("package"))) continue;
            if (resourceId != null && !resourceId.equals(node.get("resourceId"))) continue;
            // When text is absent, a resourceId match on its own is enough.
            if (text == null || textMatches(text, node.get("text"), expected)
                    || textMatches(text, node.get("contentDescription"), expected)) return true;
        }
        return false;
    }

    private static boolean textMatches(String expected, Object actual, Map<String, Object> selector) {
        String value = actual == null ? "" : actual.toString();
        // Comparison is case-sensitive; "contains": true switches from equality to substring.
        return Boolean.TRUE.equals(selector.get("contains"))
                ? value.contains(expected) : value.equals(expected);
    }
}
