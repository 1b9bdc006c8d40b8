package com.selrotia.rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One-attempt HTTP calls that return the body text; a non-2xx reply is an HttpException. */
public final class SimpleHttp {
    private SimpleHttp() {}

    public static final class HttpException extends IOException {
        public final int status;
        public final String body;

        public HttpException(int status, String body) {
            super("HTTP " + status);
            this.status = status;
            this.body = body == null ? "" : body;
        }
    }

    public static String postJsonOnce(String url, String json, int timeoutMs, String bearer) throws IOException {
        return request("POST", url, json, timeoutMs, bearer, true);
    }

    public static String getOnce(String url, int timeoutMs, String bearer) throws IOException {
        return request("GET", url, null, timeoutMs, bearer, true);
    }

    /** Like the others, but a redirect is an HttpException instead of being followed. */
    public static String requestNoRedirect(String method, String url, String body, int timeoutMs, String bearer)
            throws IOException {
        return request(method, url, body, timeoutMs, bearer, false);
    }

    private static String request(String method, String url, String body, int timeoutMs, String bearer,
                                  boolean followRedirects) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null && !bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int status = connection.getResponseCode();
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) throw new HttpException(status, text);
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
