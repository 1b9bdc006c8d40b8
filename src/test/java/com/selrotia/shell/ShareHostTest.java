/*
 * Calls ShareHost.open under Robolectric with a single temp file whose entry has no MIME type of
 * its own, only the request-level one. It then checks the failure code and message returned.
 */
package com.selrotia.shell;

import static org.junit.Assert.assertEquals;

import com.selrotia.tools.Json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareHostTest {
    @Test public void aFileWithoutAMimeTypeReachesTheProvider() throws Exception {
        Path file = Files.createTempFile("share", ".txt");
        Files.writeString(file, "hello");
        Map<String, Object> result = ShareHost.open(RuntimeEnvironment.getApplication(), "com.androidbackstage.app",
                Json.mapOf("files", List.of(Json.mapOf("path", file.toString())), "mimeType", "text/plain"), 0, () -> {});
        // Off a phone there is no `content` command, so the share stops at the provider's create call.
        assertEquals("share_prepare_failed", result.get("code"));
        // The user-facing message is compared word for word, so any change to its wording must be
        // made here as well.
        assertEquals("Backstage could not prepare the file. Update the phone app and try again.", result.get("error"));
    }
}
