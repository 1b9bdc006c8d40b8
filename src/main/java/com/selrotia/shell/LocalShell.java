package com.selrotia.shell;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/** Runs a command with sh -c as this process, killed at the timeout. */
public final class LocalShell {
    private LocalShell() {}

    /** exit (int; -1 when killed or not started), stdout and stderr (byte[]). */
    public static Bundle run(String command, byte[] stdin, long timeoutMs) {
        Bundle result = new Bundle();
        ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
        int exit = -1;
        try {
            Process process = new ProcessBuilder("sh", "-c", command).start();
            Thread out = drain(process.getInputStream(), stdout), err = drain(process.getErrorStream(), stderr);
            try (OutputStream in = process.getOutputStream()) {
                if (stdin != null) in.write(stdin);
            } catch (IOException ignored) {
                // The command did not read its input.
            }
            if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) exit = process.exitValue();
            else process.destroyForcibly().waitFor();
            out.join(1_000);
            err.join(1_000);
        } catch (IOException e) {
            stderr.writeBytes(String.valueOf(e.getMessage()).getBytes());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        result.putInt("exit", exit);
        synchronized (stdout) { result.putByteArray("stdout", stdout.toByteArray()); }
        synchronized (stderr) { result.putByteArray("stderr", stderr.toByteArray()); }
        return result;
    }

    private static Thread drain(InputStream in, ByteArrayOutputStream sink) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (in) {
                for (int read; (read = in.read(buffer)) >= 0; ) synchronized (sink) { sink.write(buffer, 0, read); }
            } catch (IOException ignored) {
                // The process ended.
            }
        }, "local-shell-output");
        thread.start();
        return thread;
    }
}
