/*
 * Abstracts a connection that runs commands on a device. Implementations must supply only exec and
 * status; the other methods either do nothing or throw UnsupportedOperationException. The scope
 * methods return no-op closers by default, so callers can always wrap work in try-with-resources.
 */
package com.selrotia.transport;

import com.selrotia.protocol.ProcessResult;

import java.util.Map;

public interface DeviceExecutor extends AutoCloseable {
    interface AccessibilityScope extends AutoCloseable {
        /**
         * Narrowing close to throw no checked exception lets try-with-resources compile without a
         * catch.
         */
        @Override void close();
    }

    ProcessResult exec(String command);

    default AccessibilityScope accessibilityScope() { return () -> {}; }

    default AccessibilityScope executionScope() { return () -> {}; }

    /**
     * By default the timeout is ignored and the command runs as the plain exec would run it.
     */
    default ProcessResult exec(String command, long timeoutMillis) { return exec(command); }

    Map<String, Object> status();

    default byte[] pull(String path) {
        throw new UnsupportedOperationException("pull is not supported by this transport");
    }

    /**
     * Chunked download that takes an offset, a maximum chunk size and an expected SHA-256 digest.
     */
    default Map<String, Object> pull(String path, Long offset, Integer maxBytes, String expectedSha256) {
        throw new UnsupportedOperationException("Update Android Backstage to download file chunks");
    }

    default void push(String path, String content) {
        throw new UnsupportedOperationException("push is not supported by this transport");
    }

    default Map<String, Object> virtualDisplay(String operation, Map<String, Object> settings) {
        throw new UnsupportedOperationException("virtual display is not supported by this transport");
    }

    default Map<String, Object> accessibility(String method, Map<String, Object> params) {
        throw new UnsupportedOperationException("accessibility reads are not supported by this transport");
    }

    default Map<String, Object> interaction(String tool, Map<String, Object> params) {
        throw new UnsupportedOperationException("Update Android Backstage to use " + tool);
    }

    @Override default void close() {}
}
