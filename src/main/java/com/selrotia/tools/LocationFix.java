package com.selrotia.tools;

import java.util.Map;

/** Limits of a location request and whether a fix meets them. */
public final class LocationFix {
    private LocationFix() {}

    /** maxAgeMs (default 60 s), timeoutMs (default 10 s; 0 takes a cached fix only), accuracyMeters (default 100). */
    public static Map<String, Object> limits(Map<String, Object> requested) {
        long maxAge = GesturePlan.integer(requested, "maxAgeMs", 60_000, 0, 86_400_000);
        long timeout = GesturePlan.integer(requested, "timeoutMs", 10_000, 0, 60_000);
        double accuracy = GesturePlan.number(requested, "accuracyMeters", 100.0);
        if (accuracy < 1 || accuracy > 100_000) throw new IllegalArgumentException("accuracyMeters must be from 1 to 100000");
        return Json.mapOf("maxAgeMs", maxAge, "timeoutMs", timeout, "accuracyMeters", accuracy);
    }

    public static boolean acceptable(long ageMs, double accuracy, long maxAgeMs, double accuracyMeters) {
        return ageMs != Long.MAX_VALUE && ageMs <= maxAgeMs && accuracy <= accuracyMeters;
    }

    /** Long.MAX_VALUE when the fix time is unknown or lies in the future. */
    public static long ageMs(long nowNs, long fixNs) {
        return fixNs <= 0 || fixNs > nowNs ? Long.MAX_VALUE : (nowNs - fixNs) / 1_000_000L;
    }
}
