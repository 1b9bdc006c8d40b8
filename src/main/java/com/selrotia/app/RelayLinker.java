package com.selrotia.app;

import com.selrotia.rpc.SimpleHttp;
import com.selrotia.tools.Json;

import java.io.IOException;
import java.util.Map;

/** Redeems a one-time code at the relay service for this device's relay identity and a new link. */
public final class RelayLinker {
    private RelayLinker() {}

    public interface Http { String post(String url, String json) throws IOException; }

    /** The production transport: one JSON POST, no redirects followed. */
    public static final Http HTTP = (url, json) -> SimpleHttp.requestNoRedirect("POST", url, json, 25_000, null);

    public static final class Result {
        public final String relay, token, name, deviceId, agentId, linkKey;

        public Result(String relay, String token, String name, String deviceId, String agentId, String linkKey) {
            this.relay = relay;
            this.token = token;
            this.name = name;
            this.deviceId = deviceId;
            this.agentId = agentId;
            this.linkKey = linkKey;
        }
    }

    /** The current relay and token, when this device already has them, keep its identity. */
    public static Result connect(String service, String code, String relay, String token, String model, int sdk,
                                 Http http) throws IOException {
        if (code == null || code.isBlank()) throw new IllegalArgumentException("Enter the connection code.");
        Map<String, Object> reply = Json.object(http.post(service.replaceAll("/+$", "") + "/work/link",
                Json.stringify(Json.mapOf("code", code.trim(), "relay", relay == null ? "" : relay,
                        "token", token == null ? "" : token, "model", model, "sdk", sdk))));
        for (String key : new String[] {"relay", "token", "agentId", "linkKey"})
            if (Json.string(reply, key) == null || Json.string(reply, key).isBlank())
                throw new IOException("The relay did not return " + key);
        return new Result(Json.string(reply, "relay"), Json.string(reply, "token"), Json.string(reply, "name"),
                Json.string(reply, "deviceId"), Json.string(reply, "agentId"), Json.string(reply, "linkKey"));
    }
}
