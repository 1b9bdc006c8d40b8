package com.selrotia.protocol;

/** Shell quoting for commands run through sh -c. */
public final class ShellCommand {
    private ShellCommand() {}

    /** POSIX single quotes; an embedded quote becomes '\''. */
    public static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
