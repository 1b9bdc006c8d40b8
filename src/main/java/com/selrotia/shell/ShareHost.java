/*
 * Shares local files with another app from a process running as the shell. For each file, open
 * computes a SHA-256 hash, asks the provider at the given authority plus ".shares" to create an
 * entry, and copies the bytes into it with the shell's content write command. It then asks the
 * provider to finish the entry with the hash. callProvider carries each of these requests as a
 * shell content call and unwraps the JSON reply. The resulting URIs go into a send intent, which
 * is started by reflection on the requested display.
 */
package com.selrotia.shell;

import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.selrotia.protocol.ShellCommand;
import com.selrotia.tools.ActionDeadline;
import com.selrotia.tools.Json;
import com.selrotia.tools.PrimitiveArguments;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class ShareHost {
    static Map<String, Object> callProvider(String authority, String method, Map<String, Object> arguments) {
        // The call has a 30 second limit, and missing stdout is treated as empty text, which then
        // fails the parse below.
        byte[] output = LocalShell.run(
                "content call --uri " + ShellCommand.quote("content://" + authority)
                        + " --method " + method + " --arg " + ShellCommand.quote(Json.stringify(arguments)), null, 30_000L).getByteArray("stdout");
        String text = output == null ? "" : new String(output, StandardCharsets.UTF_8);
        // The JSON lies between "result=" and the last "}]". For output ending in
        // result={"ok":true}}], skipping the seven characters of "result=" leaves {"ok":true}.
        int start = text.indexOf("result=");
        int end = text.lastIndexOf("}]");
        if (start < 0 || end <= start) throw new IllegalStateException("Backstage could not prepare the file. Update the phone app and try again.");
        Map<String, Object> response = Json.object(text.substring(start + 7, end));
        // Any reply without ok set to true throws, using the provider's error text when there is
        // one.
        if (!Boolean.TRUE.equals(response.get("ok")))
            throw new IllegalStateException(Objects.toString(response.get("error"), "The file could not be prepared"));
        return response;
    }

    static Map<String, Object> open(
            final Context context, String authority, Map<String, Object> arguments, int displayId,
            Runnable beforeLaunch) {
        String shareAuthority = authority + ".shares";
        List<Uri> uris = new ArrayList<>();
        List<Map<String, Object>> files = new ArrayList<>();
        // Records whether the launch may have reached the receiver; both the reported code and the
        // cleanup depend on it.
        boolean delivered = false;
        try {
            // A missing files list means a text-only share, which skips all provider work.
            for (Object item : (List<?>) arguments.getOrDefault("files", List.of())) {
                // The deadline is checked once per file and once per 64 KiB read, so hashing a
                // large file can still be cut off.
                ActionDeadline.check();
                Map<String, Object> file = PrimitiveArguments.map(item);
                Path path = Paths.get(Json.string(file, "path"));
                if (!Files.isRegularFile(path)) throw new IllegalArgumentException("Choose a regular file to share");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = Files.newInputStream(path)) {
                    byte[] buffer = new byte[0x10000];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        ActionDeadline.check();
                        digest.update(buffer, 0, read);
                    }
                }
                StringBuilder sha = new StringBuilder();
                // Each byte becomes two lowercase hex digits, giving a 64-character hash string.
                for (byte value : digest.digest()) sha.append(String.format(Locale.ROOT, "%02x", value));
                // The shared name defaults to the file's own name when none is given.
                Map<String, Object> prepared = callProvider(shareAuthority, "create", Json.mapOf(
                        "name", file.getOrDefault("name", path.getFileName().toString()), "mimeType", file.get("mimeType")));
                Uri uri = Uri.parse((String) prepared.get("uri"));
                uris.add(uri);
                // The URI is already in uris, so if this copy fails the created entry is still
                // removed in finally.
                if (LocalShell.run(
                        "content write --uri " + ShellCommand.quote(uri.toString()) + " < " + ShellCommand.quote(path.toString()),
                        null, 30_000L).getInt("exit") != 0) throw new IllegalStateException("The attachment could not be copied");
                // The provider's finish reply is what the caller gets back under files.
                files.add(callProvider(shareAuthority, "finish", Map.of("uri", uri.toString(), "sha256", sha.toString())));
            }
            // More than one URI needs the multiple-send action and a list-valued stream extra.
            Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                    .setType(Json.string(arguments, "mimeType"));
            if (arguments.containsKey("text")) intent.putExtra(Intent.EXTRA_TEXT, Json.string(arguments, "text"));
            if (arguments.containsKey("subject")) intent.putExtra(Intent.EXTRA_SUBJECT, Json.string(arguments, "subject"));
            if (!uris.isEmpty()) {
                // Every item is labelled with the single request mime type, and the clip together
                // with the read-grant flag lets the receiver open the URIs.
                ClipData clip = new ClipData("Attachments", new String[]{Json.string(arguments, "mimeType")}, new ClipData.Item(uris.get(0)));
                for (int index = 1; index < uris.size(); index++) clip.addItem(new ClipData.Item(uris.get(index)));
                intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
            }
            // An activity name starting with "." is appended to the package, so com.example with
            // .Share becomes com.example.Share.
            if (arguments.containsKey("activity")) intent.setComponent(new ComponentName(
                    Json.string(arguments, "package"),
                    Json.string(arguments, "activity").startsWith(".") ? Json.string(arguments, "package") + Json.string(arguments, "activity") : Json.string(arguments, "activity")
            ));
            else if (arguments.containsKey("package")) intent.setPackage(Json.string(arguments, "package"));
            // Without a target package, the user picks the receiver from a chooser.
            if (!arguments.containsKey("package")) intent = Intent.createChooser(intent, null);
            // A new task is required because no calling activity exists here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(displayId);
            ActionDeadline.check();
            // The hook runs after the last deadline check and before any launch is attempted.
            beforeLaunch.run();
            // Launch through the hidden task manager service as the shell package.
            Class<?> taskManagerClass = Class.forName("android.app.ActivityTaskManager");
            Object activityTaskManager = taskManagerClass.getMethod("getService").invoke(null);
            Class<?> managerInterface = Class.forName("android.app.IActivityTaskManager");
            // The parameter types must match the hidden interface exactly, or getMethod throws and
            // the share is reported as a preparation failure.
            Method start = managerInterface.getMethod("startActivityAsUser",
                    Class.forName("android.app.IApplicationThread"), String.class, String.class, Intent.class, String.class,
                    IBinder.class, String.class, int.class, int.class, Class.forName("android.app.ProfilerInfo"), Bundle.class, int.class);
            // Set before the call, so an exception thrown during the launch counts as an unknown
            // outcome and the entries are kept.
            delivered = true;
            // The user id is the uid divided by 100000, so uid 1010123 gives user 10; a negative
            // result means Android refused the start.
            int result = (Integer) start.invoke(activityTaskManager, null, "com.android.shell", null, intent, intent.getType(),
                    null, null, 0, 0, null, options.toBundle(), android.os.Process.myUid() / 100000);
            // A launch that Android refused delivered nothing, so the entries are removed.
            delivered = result >= 0;
            if (result < 0) return Json.mapOf("ok", false, "inputDelivered", false, "code", "share_rejected", "error", "Android could not open the receiving app.", "androidResult", result);
            return Json.mapOf("ok", true, "inputDelivered", true, "display", displayId, "files", files);
        } catch (Exception e) {
            // When delivery is unknown, inputDelivered is null rather than false, and the message
            // asks the caller to check the receiving app.
            return Json.mapOf("ok", false, "inputDelivered", delivered ? null : false, "code",            (delivered ? "input_outcome_unknown" : "share_prepare_failed"), "error", delivered ? "Check the receiving app before sharing again." : Objects.toString(e.getMessage(), "The files could not be prepared"));
        } finally {
            // Entries already created are removed unless a launch was tried and not refused.
            // Failures while removing them are ignored so they do not replace the reported error.
            if (!delivered) {
                for (Uri uri : uris) {
                    try {
                        callProvider(shareAuthority, "remove", Map.of("uri", uri.toString()));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
