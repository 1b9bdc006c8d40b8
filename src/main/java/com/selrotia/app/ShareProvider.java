package com.selrotia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.OpenableColumns;

import com.selrotia.crypto.FileCipher;
import com.selrotia.crypto.PrivateState;
import com.selrotia.tools.Json;
import com.selrotia.tools.PrimitiveArguments;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Files that the helper shares into another app: create an entry, copy the bytes in with
 * {@code content write}, finish it against their SHA-256, and the receiving app reads it by URI.
 */
public final class ShareProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!LocationAccess.callerAllowed(Binder.getCallingUid(), Process.myUid()))
            throw new SecurityException("Only the Backstage helper may share files");
        long identity = Binder.clearCallingIdentity();
        try {
            Map<String, Object> args = Json.object(arg == null ? "{}" : arg);
            switch (method) {
                case "create": {
                    String name = PrimitiveArguments.text(args, "name", false, 255).replace('/', '_');
                    String mimeType = args.get("mimeType") instanceof String type ? type : "application/octet-stream";
                    File directory = directory(UUID.randomUUID().toString().replace("-", ""));
                    Files.createDirectories(directory.toPath());
                    Files.write(new File(directory, "data").toPath(), new byte[0]);
                    Map<String, Object> meta = Json.mapOf("name", name, "mimeType", mimeType, "finished", false);
                    PrivateState.write(new File(directory, "meta.json").toPath(), Json.stringify(meta));
                    return reply(Json.mapOf("ok", true, "uri", uri(directory.getName(), name).toString()));
                }
                case "finish": {
                    Uri uri = Uri.parse(PrimitiveArguments.text(args, "uri", false, 2048));
                    File directory = entry(uri);
                    Map<String, Object> meta = meta(directory);
                    File data = new File(directory, "data");
                    String actual = FileCipher.sha256Hex(data.toPath());
                    if (!actual.equals(PrimitiveArguments.text(args, "sha256", false, 64).toLowerCase(Locale.ROOT)))
                        return reply(Json.mapOf("ok", false, "code", "sha256_mismatch",
                                "error", "The copied file does not match. Share it again."));
                    meta.put("finished", true);
                    PrivateState.write(new File(directory, "meta.json").toPath(), Json.stringify(meta));
                    return reply(Json.mapOf("ok", true, "uri", uri.toString(), "name", meta.get("name"),
                            "size", data.length(), "sha256", actual, "mimeType", meta.get("mimeType")));
                }
                case "remove": {
                    File directory = entry(Uri.parse(PrimitiveArguments.text(args, "uri", false, 2048)));
                    File[] files = directory.listFiles();
                    if (files != null) for (File file : files) Files.deleteIfExists(file.toPath());
                    Files.deleteIfExists(directory.toPath());
                    return reply(Json.mapOf("ok", true));
                }
                default:
                    throw new IllegalArgumentException("Unknown share operation");
            }
        } catch (IllegalArgumentException | FileNotFoundException invalid) {
            return reply(Json.mapOf("ok", false, "code", "invalid_argument", "error", invalid.getMessage()));
        } catch (IOException failed) {
            return reply(Json.mapOf("ok", false, "code", "share_failed", "error", "The file could not be stored."));
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /** Writing is for the helper while the entry is open; reading is for finished entries. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        boolean write = mode.contains("w");
        if (write && !LocationAccess.callerAllowed(Binder.getCallingUid(), Process.myUid()))
            throw new SecurityException("Only the Backstage helper may write shared files");
        File directory = entry(uri);
        if (Boolean.TRUE.equals(meta(directory).get("finished")) == write)
            throw new FileNotFoundException(write ? "This file is already finished" : "This file is not ready");
        return ParcelFileDescriptor.open(new File(directory, "data"), write
                ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                  String sortOrder) {
        try {
            File directory = entry(uri);
            String[] columns = projection == null
                    ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++)
                row[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index]) ? meta(directory).get("name")
                        : OpenableColumns.SIZE.equals(columns[index]) ? new File(directory, "data").length() : null;
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    @Override public String getType(Uri uri) {
        try {
            return Json.string(meta(entry(uri)), "mimeType");
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }

    private File directory(String id) { return new File(new File(getContext().getFilesDir(), "shares"), id); }

    private Uri uri(String id, String name) {
        return new Uri.Builder().scheme("content").authority(getContext().getPackageName() + ".shares")
                .appendPath(id).appendPath(name).build();
    }

    private File entry(Uri uri) throws FileNotFoundException {
        String id = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        File directory = directory(id);
        if (!id.matches("[a-f0-9]{32}") || !new File(directory, "meta.json").isFile())
            throw new FileNotFoundException("No such shared file");
        return directory;
    }

    private static Map<String, Object> meta(File directory) throws FileNotFoundException {
        try {
            return Json.object(new String(Files.readAllBytes(new File(directory, "meta.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FileNotFoundException("No such shared file");
        }
    }

    private static Bundle reply(Map<String, Object> value) {
        Bundle out = new Bundle();
        out.putString("result", Json.stringify(value));
        return out;
    }
}
