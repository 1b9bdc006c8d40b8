package com.selrotia.app;

import android.content.Context;
import android.util.Log;

import com.selrotia.protocol.ShellCommand;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/** Writes start.sh, which the shell user runs to start the Backstage helper from the installed APK. */
public final class StartScripts {
    static final String HELPER = "com.selrotia.daemon.Main";

    private StartScripts() {}

    /** The script in the app's external files folder, else its files folder; null when it could not be written. */
    public static File write(Context context, AgentConfig config) {
        File directory = context.getExternalFilesDir(null);
        if (directory == null) directory = context.getFilesDir();
        File script = new File(directory, "start.sh");
        String apk = context.getApplicationInfo().sourceDir;
        String text = "#!/system/bin/sh\n"
                + "echo " + ShellCommand.quote("Starting " + BuildInfo.PRODUCT + " helper on port " + config.daemonPort) + "\n"
                + "CLASSPATH=" + ShellCommand.quote(String.valueOf(apk)) + " exec app_process /system/bin " + HELPER
                + " --port " + config.daemonPort + " --token " + ShellCommand.quote(config.localToken) + " 2>&1\n";
        try {
            Files.createDirectories(directory.toPath());
            Files.write(script.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.setPosixFilePermissions(script.toPath(), PosixFilePermissions.fromString("rwx------"));
            return script;
        } catch (IOException | UnsupportedOperationException e) {
            Log.w("BackstageStart", "start script not written: " + e);
            return null;
        }
    }
}
