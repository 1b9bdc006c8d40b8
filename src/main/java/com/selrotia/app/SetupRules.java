package com.selrotia.app;

import java.net.URI;
import java.util.Locale;

/** Rules that setup and the connection list share. */
public final class SetupRules {
    private SetupRules() {}

    /** Same scheme, same host ignoring case, and the same port once defaults are applied. */
    public static boolean sameServer(String a, String b) {
        try {
            URI left = new URI(a.trim()), right = new URI(b.trim());
            return left.getScheme() != null && left.getHost() != null
                    && left.getScheme().equalsIgnoreCase(right.getScheme())
                    && left.getHost().equalsIgnoreCase(right.getHost() == null ? "" : right.getHost())
                    && port(left) == port(right);
        } catch (Exception e) {
            return false;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return switch (uri.getScheme().toLowerCase(Locale.ROOT)) {
            case "https" -> 443;
            case "http" -> 80;
            default -> -1;
        };
    }

    /** A connection's display name: trimmed, 1 to 40 printable characters. */
    public static String connectionName(String requested) {
        String name = requested == null ? "" : requested.trim();
        if (name.isEmpty()) throw new IllegalArgumentException("Enter a name for this connection.");
        if (name.codePointCount(0, name.length()) > 40) throw new IllegalArgumentException("Use at most 40 characters.");
        if (name.codePoints().anyMatch(c -> Character.isISOControl(c) || Character.getType(c) == Character.FORMAT
                || Character.getType(c) == Character.PRIVATE_USE || Character.getType(c) == Character.UNASSIGNED))
            throw new IllegalArgumentException("Use letters, digits, spaces and punctuation only.");
        return name;
    }
}
