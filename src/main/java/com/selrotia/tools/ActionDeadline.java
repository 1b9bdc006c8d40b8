package com.selrotia.tools;

/** The time budget of the running action; an interrupted thread has none left. */
public final class ActionDeadline {
    private ActionDeadline() {}

    public static void check() {
        if (Thread.currentThread().isInterrupted())
            throw new InputNotSentException("interrupted", "The action was stopped before input was sent.");
    }

    /** Milliseconds left; nothing in this source sets a deadline, so it is unlimited. */
    public static long remaining() {
        return Thread.currentThread().isInterrupted() ? 0 : Long.MAX_VALUE;
    }
}
