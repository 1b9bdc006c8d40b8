/*
 * Keeps the device's pairing and link state in one private SharedPreferences file and copies it
 * into a mutable AgentConfig. load reads every key, clamps the daemon port, parses the stored
 * links and, when needed, makes and saves a new local token. save writes the relay, identity,
 * token, links and port back, then passes this config to StartScripts.write. save never writes the
 * ADB ports, the paired flag or the access switch; saveAdbState and setAccessEnabled store those
 * as single keys. Per-client connection names live in the same file under keys prefixed
 * client_name_.
 */
package com.selrotia.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrotia.daemon.DaemonConfig;
import com.selrotia.tools.Json;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Everything device-local: the paired relay, the local token, and each link key. */
public final class AgentConfig {

    /**
     * Every key of this class, including the client_name_ entries, lives in this one file.
     */
    private static final String PREFS = "backstage";

    public String relayUrl       = "";
    public String deviceToken    = "";
    public String deviceName     = "";
    public String deviceId       = "";
    public String localToken     = "";
    /**
     * paired, accessEnabled and the two last ports are read by load but never written by save, so
     * changing these fields alone persists nothing.
     */
    public boolean paired;
    public boolean accessEnabled;
    public int lastConnectPort;
    public int lastPairPort;
    /**
     * Used when no port is stored or the stored value lies outside 1 to 65535.
     */
    public int daemonPort = 18422;
    /** One link per assistant that is allowed to act on this device. */
    public List<DaemonConfig.Link> links = new ArrayList<>();

    public static AgentConfig load(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AgentConfig c = new AgentConfig();
        c.relayUrl       = p.getString("relay_url", "");
        c.deviceToken    = p.getString("device_token", "");
        c.deviceName     = p.getString("device_name", "");
        c.deviceId       = p.getString("device_id", "");
        c.localToken     = p.getString("local_token", "");
        c.paired         = p.getBoolean("paired", false);
        c.accessEnabled  = p.getBoolean("access_enabled", false);
        c.lastConnectPort = p.getInt("last_connect_port", 0);
        c.lastPairPort    = p.getInt("last_pair_port", 0);
        int port = p.getInt("daemon_port", 18422);
        // For example, a stored 0 or 70000 gives 18422, while 8080 stays 8080.
        c.daemonPort = port > 0 && port < 65536 ? port : 18422;

        try {
            // If parsing throws a RuntimeException, the catch below leaves an empty list rather
            // than failing the whole load.
            c.links = DaemonConfig.parseLinks(Json.parse(p.getString("links_json", "[]")));
        } catch (RuntimeException e) {
            c.links = new ArrayList<>();
        }

        // A missing token, or one stored before token version 2, is replaced by a
        // fresh random one and saved right away.
        String token = c.localToken;
        if (token == null || token.isBlank() || p.getInt("local_token_version", 0) < 2) {
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            // 32 random bytes encode to 43 URL-safe characters with no padding.
            c.localToken = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
            // save writes local_token_version 2, so the next load keeps this token instead of
            // making another.
            c.save(context);
        }
        return c;
    }

    /**
     * Null strings are stored as empty. apply writes to disk asynchronously, but the in-memory
     * preferences see the values at once.
     */
    public void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("relay_url", relayUrl == null ? "" : relayUrl)
            .putString("device_token", deviceToken == null ? "" : deviceToken)
            .putString("device_name", deviceName == null ? "" : deviceName)
            .putString("device_id", deviceId == null ? "" : deviceId)
            .putInt("local_token_version", 2)
            .putString("local_token", localToken == null ? "" : localToken)
            .putString("links_json", linksJson())
            .putInt("daemon_port", daemonPort)
            .apply();
        // This runs on every save, including the one inside load when a token is regenerated.
        StartScripts.write(context, this);
    }

    public static void saveAdbState(Context context, Integer connectPort, Integer pairPort,
                                    Boolean paired) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // A null argument leaves that key unchanged, so callers can update one value at a time.
        if (connectPort != null) e.putInt("last_connect_port", connectPort);
        if (pairPort != null) e.putInt("last_pair_port", pairPort);
        if (paired != null) e.putBoolean("paired", paired);
        e.apply();
    }

    public static void setAccessEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("access_enabled", enabled).apply();
        // Only disabling triggers ScreenControlProvider.clear; enabling just stores the flag.
        if (!enabled) ScreenControlProvider.clear(context);
    }

    public static void savePort(Context context, int port) {
        // Committed synchronously so the reloaded config below sees the new port.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt("daemon_port", port).commit();
        // load clamps an out-of-range port back to 18422 and may itself call save, so the scripts
        // get the value load settles on.
        StartScripts.write(context, load(context));
    }

    /**
     * An assistant needs a usable relay and at least one link. hasRelay requires both a non-blank
     * relay URL and a non-blank device token.
     */
    public boolean hasAssistant() { return hasRelay() && links != null && !links.isEmpty(); }
    public boolean hasRelay() { return relayUrl != null && !relayUrl.isBlank() && deviceToken != null && !deviceToken.isBlank(); }

    public void upsertLink(String clientId, String linkKey) {
        if (clientId == null || clientId.isBlank() || linkKey == null || linkKey.isBlank()) return;
        // Null or blank input is ignored. Any link with the same trimmed id is removed first, so
        // repeated calls replace rather than duplicate. The new link starts with lastCallCounter 0
        // and resultCounter set to the current time in milliseconds. The change stays in memory
        // until save.
        forgetLink(clientId);
        DaemonConfig.Link l = new DaemonConfig.Link();
        l.agentId = clientId.trim();
        l.linkKey = linkKey.trim();
        l.lastCallCounter = "0";
        l.resultCounter = Long.toUnsignedString(System.currentTimeMillis());
        links.add(l);
    }

    public void forgetLink(String clientId) {
        if (clientId == null || clientId.isBlank()) return;
        String cleaned = clientId.trim();
        // Ids are compared after trimming, which matches how upsertLink stores them, and null
        // entries are skipped.
        links.removeIf(l -> l != null && cleaned.equals(l.agentId));
    }

    public String linksJson() {
        List<Object> out = new ArrayList<>();
        // Null entries are dropped and null fields become empty or 0, so each stored link object
        // carries all four keys.
        if (links != null) for (DaemonConfig.Link l : links) {
            if (l == null) continue;
            out.add(Json.mapOf(
                "agentId", l.agentId == null ? "" : l.agentId,
                "linkKey", l.linkKey == null ? "" : l.linkKey,
                "lastCallCounter", l.lastCallCounter == null ? "0" : l.lastCallCounter,
                "resultCounter", l.resultCounter == null ? "0" : l.resultCounter));
        }
        return Json.stringify(out);
    }

    // -- In-app connection names, scoped by paired client ----------------------

    public static String connectionName(Context context, String clientId) {
        // For example, with no saved name, the client id abcdef123456 yields "Unnamed connection ·
        // 123456"; an id shorter than six characters is shown whole.
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("client_name_" + clientId, "");
        return name == null || name.isBlank()
                ? "Unnamed connection · " + clientId.substring(Math.max(0, clientId.length() - 6))
                : name;
    }

    public static void renameConnection(Context context, String clientId, String requestedName) {
        // The requested name goes through SetupRules.connectionName before the client is checked.
        // The check reloads the links from storage, so a link added by upsertLink but not yet
        // saved counts as missing.
        String name = SetupRules.connectionName(requestedName);
        if (load(context).links.stream().noneMatch(l -> clientId.equals(l.agentId)))
            throw new IllegalArgumentException("This connection no longer exists.");
        // commit is synchronous and returns false when the write fails, which becomes an
        // IllegalStateException here.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("client_name_" + clientId, name)
                .commit()) throw new IllegalStateException("The name could not be saved.");
    }

    // -- Recovery ---------------------------------------------------------

    /** A missing, garbled or out-of-range value falls back to the given value. */
    static int parsePort(String value, int fallback) {
        // " 8080 " gives 8080, while "0", "70000" and "abc" give the fallback. A null value throws
        // NullPointerException, which the catch also turns into the fallback.
        try { int p = Integer.parseInt(value.trim()); return p > 0 && p < 65536 ? p : fallback; }
        catch (RuntimeException e) { return fallback; }
    }
}
