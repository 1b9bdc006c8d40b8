package com.selrotia.tools;

import java.util.Map;
import java.util.Set;

/** Argument rules of the tools served outside EvidenceFlow. */
public final class ToolCatalog {
    private static final Map<String, Set<String>> ARGUMENTS = Map.of(
            "android.location", Set.of("maxAgeMs", "timeoutMs", "accuracyMeters"));

    private ToolCatalog() {}

    public static void validate(String tool, Map<String, Object> args) {
        Set<String> allowed = ARGUMENTS.get(tool);
        if (allowed == null) throw new IllegalArgumentException("Unknown tool " + tool);
        for (String key : args.keySet())
            if (!allowed.contains(key)) throw new IllegalArgumentException("Unknown argument " + key + " for " + tool);
        LocationFix.limits(args);
    }
}
