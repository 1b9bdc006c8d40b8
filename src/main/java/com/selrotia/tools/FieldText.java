package com.selrotia.tools;

/** Whether a field shows the text that was typed into it. */
public final class FieldText {
    private static final String MASKS = "•●*·∙⋅";

    private FieldText() {}

    public static boolean matches(String expected, String actual, boolean phone, boolean secure) {
        if (expected == null || actual == null) return false;
        if (secure) {
            // A secure field shows one masking character per character typed.
            return actual.codePointCount(0, actual.length()) == expected.codePointCount(0, expected.length())
                    && actual.chars().allMatch(c -> MASKS.indexOf(c) >= 0);
        }
        return phone ? dialable(expected).equals(dialable(actual)) : expected.equals(actual);
    }

    /** Digits and a leading plus: formatting such as spaces, dashes and brackets is ignored. */
    private static String dialable(String value) {
        return (value.trim().startsWith("+") ? "+" : "") + value.replaceAll("[^0-9]", "");
    }
}
