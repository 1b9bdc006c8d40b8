/*
 * Checks the setup rules that decide whether two relay addresses name the same server and whether
 * a connection name is acceptable.
 */
package com.selrotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SetupRulesTest {
    @Test public void sameServerComparesSchemeHostAndEffectivePort() {
        // Host case, a trailing slash and an explicit default port 443 all compare equal; a
        // different scheme or a different port does not, and an empty address returns false
        // instead of throwing.
        assertTrue(SetupRules.sameServer("https://Relay.AgentRelay.example/", "https://relay.agentrelay.example:443"));
        assertFalse(SetupRules.sameServer("http://relay.agentrelay.example", "https://relay.agentrelay.example"));
        assertFalse(SetupRules.sameServer("https://relay.agentrelay.example:8443", "https://relay.agentrelay.example"));
        assertFalse(SetupRules.sameServer("", "https://relay.agentrelay.example"));
    }

    @Test public void connectionNamesAreTrimmedBoundedAndPrintable() {
        assertEquals("Work laptop", SetupRules.connectionName("  Work laptop "));
        // Rejected: empty, blank, 41 characters, an embedded tab, and an invisible U+200E mark.
        for (String bad : new String[] {"", "   ", "x".repeat(41), "tab\there", "a\u200Eb"})
            assertThrows(bad, IllegalArgumentException.class, () -> SetupRules.connectionName(bad));
    }
}
