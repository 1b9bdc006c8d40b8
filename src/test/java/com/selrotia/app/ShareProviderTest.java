/*
 * Exercises the share provider's lifecycle. A create call returns a content URI, the file is
 * written through openFile, and a finish call checks its SHA-256 before the file becomes readable.
 * Until finish succeeds the file can only be written; afterwards it can only be read, and remove
 * makes it unreachable. The second test checks that a caller with a different UID can neither
 * create an entry nor write to one.
 */
package com.selrotia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.selrotia.adb.Bytes;
import com.selrotia.tools.Json;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    /**
     * A field initialiser, so each test method works on its own freshly set-up provider.
     */
    private final ShareProvider provider = Robolectric.setupContentProvider(ShareProvider.class, "com.androidbackstage.app.shares");

    private Map<String, Object> call(String method, Object... arguments) {
        return Json.object(provider.call(method, Json.stringify(Json.mapOf(arguments)), null).getString("result"));
    }

    @Test public void fileIsCreatedWrittenCheckedReadAndRemoved() throws Exception {
        byte[] content = "shared notes".getBytes(StandardCharsets.UTF_8);
        String uri = Json.string(call("create", "name", "notes.txt", "mimeType", "text/plain"), "uri");
        assertEquals("com.androidbackstage.app.shares", Uri.parse(uri).getAuthority());
        try (ParcelFileDescriptor descriptor = provider.openFile(Uri.parse(uri), "w");
             FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            out.write(content);
        }
        // Reading is refused while the hash has not yet been checked.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse(uri), "r"));
        // A wrong hash comes back as a code and leaves the entry in place, so the correct finish
        // below still succeeds.
        assertEquals("sha256_mismatch", call("finish", "uri", uri, "sha256", "0".repeat(64)).get("code"));
        String sha = Bytes.toHex(MessageDigest.getInstance("SHA-256").digest(content));
        // The hex is upper-cased to show the hash comparison ignores case; a size of 12 is the
        // UTF-8 byte length of the text.
        Map<String, Object> finished = call("finish", "uri", uri, "sha256", sha.toUpperCase());
        assertEquals(12, finished.get("size"));
        assertEquals("notes.txt", finished.get("name"));
        assertEquals("text/plain", provider.getType(Uri.parse(uri)));
        try (Cursor cursor = provider.query(Uri.parse(uri), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("notes.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        try (ParcelFileDescriptor descriptor = provider.openFile(Uri.parse(uri), "r");
             FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            assertArrayEquals(content, in.readAllBytes());
        }
        // Once finished, the file can no longer be opened for writing.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse(uri), "w"));
        assertEquals(true, call("remove", "uri", uri).get("ok"));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse(uri), "r"));
        // A URI whose path climbs with .. is rejected as an argument error, not looked up.
        assertEquals("invalid_argument", call("finish", "uri", "content://com.androidbackstage.app.shares/../x", "sha256", sha).get("code"));
    }

    @Test public void onlyTheHelperCreatesAndWrites() throws Exception {
        String uri = Json.string(call("create", "name", "a.bin"), "uri");
        // Later calls appear to come from another app's UID; the create above ran with the test's
        // own UID and succeeded.
        ShadowBinder.setCallingUid(10_999);
        assertThrows(SecurityException.class, () -> call("create", "name", "b.bin"));
        assertThrows(SecurityException.class, () -> provider.openFile(Uri.parse(uri), "w"));
    }
}
