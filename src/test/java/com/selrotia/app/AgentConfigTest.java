/*
 * Checks that AgentConfig persists across save and load in the app context. Links are matched by
 * trimmed id, so a repeated upsert replaces the key. The daemon port is range-checked and written
 * into a start script, and corrupt stored links load as none. Renaming a connection validates both
 * the id and the name.
 */
package com.selrotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AgentConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void savesLinksTokenPortAndStartScript() throws Exception {
        AgentConfig config = AgentConfig.load(context);
        // A fresh load yields a 43-character local token, which must survive save and reload
        // unchanged.
        assertEquals(43, config.localToken.length());
        config.relayUrl = "https://relay.agentrelay.example";
        config.deviceToken = "device";
        // The padded and plain ids count as one link, so the second upsert replaces the key and a
        // single link with key-2 remains.
        config.upsertLink(" agent-1 ", "key-1");
        config.upsertLink("agent-1", "key-2");
        config.save(context);
        AgentConfig loaded = AgentConfig.load(context);
        assertEquals(config.localToken, loaded.localToken);
        assertEquals(1, loaded.links.size());
        assertEquals("key-2", loaded.links.get(0).linkKey);
        assertTrue(loaded.hasAssistant());

        // 70000 is above the largest TCP port, so the following load reports 18422. 18500 is kept
        // and also written into start.sh in external files, with the token single-quoted.
        AgentConfig.savePort(context, 70000);
        assertEquals(18422, AgentConfig.load(context).daemonPort);
        AgentConfig.savePort(context, 18500);
        assertEquals(18500, AgentConfig.load(context).daemonPort);
        String script = Files.readString(new File(context.getExternalFilesDir(null), "start.sh").toPath());
        assertTrue(script.contains("--port 18500 --token '" + config.localToken + "'"));
        // An unparsable string falls back to the given default.
        assertEquals(17, AgentConfig.parsePort("x", 17));

        // Corrupt links_json under the backstage preferences must load as no links rather than
        // throw.
        context.getSharedPreferences("backstage", 0).edit().putString("links_json", "{garbled").commit();
        assertFalse(AgentConfig.load(context).hasAssistant());
    }

    @Test public void renamesOnlyExistingConnectionsWithValidNames() {
        AgentConfig config = AgentConfig.load(context);
        config.upsertLink("client-9f3a21", "key");
        config.save(context);
        assertEquals("Unnamed connection · 9f3a21", AgentConfig.connectionName(context, "client-9f3a21"));
        AgentConfig.renameConnection(context, "client-9f3a21", "  Laptop  ");
        assertEquals("Laptop", AgentConfig.connectionName(context, "client-9f3a21"));
        // Both a name that is blank after trimming and an unknown id are rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AgentConfig.renameConnection(context, "client-9f3a21", " "));
        assertThrows(IllegalArgumentException.class, () -> AgentConfig.renameConnection(context, "gone", "Name"));
        config.forgetLink("client-9f3a21");
        config.save(context);
        assertTrue(AgentConfig.load(context).links.isEmpty());
    }
}
