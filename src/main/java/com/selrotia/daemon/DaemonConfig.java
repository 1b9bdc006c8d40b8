package com.selrotia.daemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The links that let assistants act on this device, as AgentConfig stores them. */
public final class DaemonConfig {
    private DaemonConfig() {}

    public static final class Link {
        public String agentId;
        public String linkKey;
        public String lastCallCounter;
        public String resultCounter;
    }

    /** Reads the parsed links_json list; anything else is a RuntimeException. */
    public static List<Link> parseLinks(Object value) {
        if (!(value instanceof List<?> items)) throw new IllegalArgumentException("links must be a list");
        List<Link> links = new ArrayList<>();
        for (Object item : items) {
            if (!(item instanceof Map<?, ?> map) || !(map.get("agentId") instanceof String agentId)
                    || !(map.get("linkKey") instanceof String linkKey))
                throw new IllegalArgumentException("Each link needs agentId and linkKey");
            Link link = new Link();
            link.agentId = agentId;
            link.linkKey = linkKey;
            link.lastCallCounter = map.get("lastCallCounter") == null ? "0" : map.get("lastCallCounter").toString();
            link.resultCounter = map.get("resultCounter") == null ? "0" : map.get("resultCounter").toString();
            links.add(link);
        }
        return links;
    }
}
