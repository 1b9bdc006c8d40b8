package com.selrotia.protocol;

/** The outcome of a command run on the device. */
public record ProcessResult(int exitCode, String stdout, String stderr) {}
