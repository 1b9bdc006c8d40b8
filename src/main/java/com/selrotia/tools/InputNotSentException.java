package com.selrotia.tools;

import java.util.Map;

/** A tool failure reported before any input reached the device. */
public class InputNotSentException extends RuntimeException {
    public final String code;
    public final Map<String, Object> details;

    public InputNotSentException(String code, String message) {
        this(code, message, Map.of());
    }

    public InputNotSentException(String code, String message, Map<String, Object> details) {
        super(message);
        this.code = code;
        this.details = details == null ? Map.of() : details;
    }
}
