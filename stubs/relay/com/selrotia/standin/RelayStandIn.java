/*
 * Stand-in for the Backstage relay and account server (it commands other machines and can't be
 * had here). One HTTPS server on 127.0.0.1:443 answers both relay host names, which the JVM
 * settings in the build map to this machine; state lives in memory. It keeps the real
 * bookkeeping: accounts, devices, links, grants, requests and one-time codes that expire. The
 * assistant's side is reached through this class's public methods; mailed codes are readable here.
 */
package com.selrotia.standin;

import com.selrotia.tools.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RelayStandIn {
    public static final String RELAY = "https://relay.agentrelay.example";
    private static final long CODE_MS = 10 * 60_000L, WAIT_MS = 2_000L;
    private static RelayStandIn shared;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>(), devices = new LinkedHashMap<>(),
            links = new HashMap<>(), grants = new LinkedHashMap<>(), requests = new LinkedHashMap<>(),
            invitations = new HashMap<>(), codes = new HashMap<>(), tickets = new HashMap<>(), sessions = new HashMap<>(),
            adds = new HashMap<>();
    private final Map<String, String> nonces = new HashMap<>(), mailbox = new HashMap<>(), emailCodes = new HashMap<>();
    private Map<String, Object> latest = Json.mapOf("versionCode", 0);

    /** The one server of this JVM, started on first use with the keystore that the build made. */
    public static synchronized RelayStandIn shared() throws Exception {
        if (shared == null) shared = new RelayStandIn(System.getProperty("relay.keystore", "target/relay/relay.p12"));
        return shared;
    }

    private RelayStandIn(String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "relay-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/work/", this::exchange);
        server.start();
    }

    /** A failed call: the status and the message the phone shows. */
    private static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> in = body.isBlank() ? new HashMap<>() : Json.object(body);
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            reply = route(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), in,
                    bearer == null ? null : bearer.replaceFirst("^Bearer ", ""));
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = Json.mapOf("message", refusal.getMessage());
        } catch (RuntimeException bad) {
            status = 400;
            reply = Json.mapOf("message", "Bad request: " + bad.getMessage());
        } catch (InterruptedException stopped) {
            status = 503;
            reply = Json.mapOf("message", "Stopping");
        }
        byte[] bytes = Json.stringify(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized Object route(String path, String query, Map<String, Object> in, String bearer)
            throws InterruptedException {
        switch (path) {
            case "/work/app/latest": return latest;
            case "/work/native/options": return options(in);
            case "/work/native/verify": return verifyPasskey(in);
            case "/work/native/email/start": mail(text(in, "email")); return Json.mapOf("ok", true);
            case "/work/native/email/verify": {
                checkMailed(text(in, "email"), text(in, "code"));
                Map<String, Object> account = accountByEmail(text(in, "email"));
                if (account == null) account = newAccount(text(in, "email"));
                return signedIn(account, in);
            }
            case "/work/native/recovery": {
                for (Map<String, Object> account : accounts.values())
                    if (list(account, "recovery").remove(text(in, "code").trim())) return signedIn(account, in);
                throw new Refusal(401, "That recovery code is not valid.");
            }
            case "/work/native/enroll": {
                Map<String, Object> ticket = tickets.get(text(in, "ticket"));
                if (ticket == null || expired(ticket)) throw new Refusal(410, "This setup expired. Sign in again.");
                return ticket.get("deviceId") == null ? Json.mapOf("pending", true) : Json.mapOf("deviceId", ticket.get("deviceId"));
            }
            case "/work/link": return redeem(in);
            case "/work/phone/challenge": {
                if (!links.containsKey(text(in, "agentId"))) throw new Refusal(404, "This link is not known.");
                String nonce = token();
                nonces.put(nonce, text(in, "agentId"));
                return Json.mapOf("nonce", nonce);
            }
            case "/work/phone/session": return session(in);
            default:
                break;
        }
        Map<String, Object> caller = sessions.get(bearer);
        if (caller == null || expired(caller)) throw new Refusal(401, "Sign in again.");
        Map<String, Object> account = accounts.get((String) caller.get("accountId"));
        String thisDevice = (String) caller.get("deviceId");
        switch (path) {
            case "/work/phone/account": return account(account, thisDevice);
            case "/work/phone/invitations": {
                String code = digits(8);
                invitations.put(code, Json.mapOf("accountId", account.get("id"), "status", "waiting",
                        "expiresAt", System.currentTimeMillis() + CODE_MS));
                return Json.mapOf("code", code, "expiresAt", Instant.now().plusMillis(CODE_MS).toString());
            }
            case "/work/phone/invitations/status": {
                Map<String, Object> invitation = invitation(account, text(in, "code"));
                Map<String, Object> out = Json.mapOf("status", invitation.get("status"));
                if ("approval".equals(invitation.get("status")))
                    out.putAll(Json.mapOf("approval", text(in, "code"), "check", invitation.get("check"),
                            "clientName", invitation.get("clientName")));
                return out;
            }
            case "/work/phone/invitations/cancel": invitation(account, text(in, "code")).put("status", "cancelled"); return Json.mapOf("ok", true);
            case "/work/phone/approvals/preview": {
                Map<String, Object> invitation = approval(account, text(in, "code"));
                return Json.mapOf("clientName", invitation.get("clientName"), "clientOrigin", invitation.get("clientOrigin"),
                        "icon", invitation.get("icon"));
            }
            case "/work/phone/approvals/approve": {
                Map<String, Object> invitation = approval(account, text(in, "code"));
                invitation.put("status", "connected");
                invitation.put("grantId", grant(account, (String) invitation.get("clientName"),
                        (String) invitation.get("clientOrigin"), (String) invitation.get("icon"), access(account, in)));
                notifyAll();
                return Json.mapOf("ok", true);
            }
            case "/work/phone/approvals/deny": approval(account, text(in, "code")).put("status", "denied"); notifyAll(); return Json.mapOf("ok", true);
            case "/work/phone/devices/rename": device(account, text(in, "deviceId")).put("name", text(in, "name")); return Json.mapOf("ok", true);
            case "/work/phone/devices/remove": {
                device(account, text(in, "deviceId"));
                devices.remove(text(in, "deviceId"));
                links.values().removeIf(link -> link.get("deviceId").equals(text(in, "deviceId")));
                return Json.mapOf("ok", true);
            }
            case "/work/phone/devices/add": {
                String ticket = token(), code = digits(8);
                adds.put(ticket, Json.mapOf("accountId", account.get("id"), "code", code,
                        "expiresAt", System.currentTimeMillis() + CODE_MS));
                codes.put(code, Json.mapOf("accountId", account.get("id"), "addTicket", ticket, "deviceName", text(in, "name"),
                        "expiresAt", System.currentTimeMillis() + CODE_MS));
                return Json.mapOf("ticket", ticket, "code", code, "expiresAt", Instant.now().plusMillis(CODE_MS).toString());
            }
            case "/work/phone/devices/add/poll": {
                Map<String, Object> add = adds.get(text(in, "ticket"));
                if (add == null || !account.get("id").equals(add.get("accountId"))) throw new Refusal(404, "This code is gone.");
                if (Boolean.TRUE.equals(in.get("cancel"))) {
                    adds.remove(text(in, "ticket"));
                    codes.remove((String) add.get("code"));
                    return Json.mapOf("ok", true);
                }
                long until = System.currentTimeMillis() + WAIT_MS;
                while (add.get("deviceId") == null && !expired(add) && System.currentTimeMillis() < until)
                    wait(Math.max(1, until - System.currentTimeMillis()));
                if (add.get("deviceId") == null && expired(add)) throw new Refusal(410, "The code expired. Add the device again.");
                return add.get("deviceId") == null ? Json.mapOf("pending", true) : Json.mapOf("deviceId", add.get("deviceId"));
            }
            case "/work/phone/assistants/access": grantOf(account, in).put("access", access(account, in)); return Json.mapOf("ok", true);
            case "/work/phone/assistants/remove": grantOf(account, in); grants.remove(text(in, "grantId")); return Json.mapOf("ok", true);
            case "/work/phone/assistants/pause": grantOf(account, in).put("paused", Boolean.TRUE.equals(in.get("paused"))); return Json.mapOf("ok", true);
            case "/work/phone/assistants/stop": {
                List<Object> running = list(grantOf(account, in), "sessions");
                int stopped = running.size();
                running.clear();
                return Json.mapOf("stopped", stopped);
            }
            case "/work/phone/requests": {
                long until = System.currentTimeMillis() + ("wait=1".equals(query) ? WAIT_MS : 0);
                while (pending(account).isEmpty() && System.currentTimeMillis() < until)
                    wait(Math.max(1, until - System.currentTimeMillis()));
                return Json.mapOf("requests", pending(account));
            }
            case "/work/phone/requests/decide": {
                Map<String, Object> request = requests.get(text(in, "request"));
                if (request == null || !account.get("id").equals(request.get("accountId")) || !"pending".equals(request.get("status")))
                    throw new Refusal(404, "This request is no longer waiting.");
                boolean allow = Boolean.TRUE.equals(in.get("allow"));
                request.put("status", allow ? "allowed" : "denied");
                if (allow) request.put("grantId", grant(account, String.join(", ", strings(request.get("names"))), "", "mcp", "all"));
                notifyAll();
                return Json.mapOf("ok", true);
            }
            case "/work/phone/methods":
                return Json.mapOf("email", account.get("email"), "emailAvailable", true,
                        "recoveryCodesLeft", list(account, "recovery").size(), "passkeys", new ArrayList<>(((Map<?, ?>) account.get("passkeys")).values().stream()
                                .map(key -> Json.mapOf("id", ((Map<?, ?>) key).get("id"), "label", ((Map<?, ?>) key).get("label"))).toList()));
            case "/work/phone/email/start": mail(text(in, "email")); return Json.mapOf("ok", true);
            case "/work/phone/email/verify":
                checkMailed(text(in, "email"), text(in, "code"));
                if (accountByEmail(text(in, "email")) != null) throw new Refusal(409, "That email belongs to another account.");
                account.put("email", text(in, "email"));
                return Json.mapOf("ok", true);
            case "/work/phone/email/remove": account.put("email", ""); return Json.mapOf("ok", true);
            case "/work/phone/recovery": {
                List<Object> fresh = list(account, "recovery");
                fresh.clear();
                for (int index = 0; index < 10; index++) fresh.add(digits(4) + "-" + digits(4) + "-" + digits(4));
                return Json.mapOf("codes", new ArrayList<>(fresh));
            }
            case "/work/phone/passkeys/remove":
                if (((Map<?, ?>) account.get("passkeys")).remove(text(in, "id")) == null) throw new Refusal(404, "No such passkey.");
                return Json.mapOf("ok", true);
            default:
                throw new Refusal(404, "Unknown path " + path);
        }
    }

    // --- the assistant's side ---

    /** An assistant asks for access to the account with this email; returns the request id. */
    public synchronized String createRequest(String email, List<String> names, String check) {
        String id = "req_" + token();
        requests.put(id, Json.mapOf("id", id, "accountId", accountByEmail(email).get("id"), "names", names, "check", check,
                "status", "pending", "expiresAt", System.currentTimeMillis() + CODE_MS));
        notifyAll();
        return id;
    }

    /** "pending", "allowed" or "denied". */
    public synchronized String requestStatus(String id) { return (String) requests.get(id).get("status"); }

    /** An assistant redeems a phone's invitation code; returns the six digits both sides show. */
    public synchronized String redeemInvitation(String code, String clientName, String clientOrigin) {
        Map<String, Object> invitation = invitations.get(code);
        if (invitation == null || expired(invitation) || !"waiting".equals(invitation.get("status")))
            throw new IllegalStateException("invitation unavailable");
        String check = digits(6);
        invitation.putAll(Json.mapOf("status", "approval", "check", check, "clientName", clientName,
                "clientOrigin", clientOrigin, "icon", "mcp"));
        return check;
    }

    /** The grants of the account with this email, as the phone's account view lists them. */
    public synchronized List<Object> assistants(String email) {
        return (List<Object>) account(accountByEmail(email), null).get("assistants");
    }

    /** An assistant starts working on a device under its grant. */
    public synchronized void startWork(String grantId) { list(grants.get(grantId), "sessions").add(token()); }

    /** The newest code mailed to this address. */
    public synchronized String mailed(String email) { return mailbox.get(email); }

    public synchronized void publishApp(int versionCode, String versionName, String url, String sha256) {
        latest = Json.mapOf("versionCode", versionCode, "versionName", versionName, "url", url, "sha256", sha256);
    }

    // --- bookkeeping ---

    private Map<String, Object> options(Map<String, Object> in) {
        String ticket = token(), challenge = token();
        boolean register = "register".equals(text(in, "mode"));
        tickets.put(ticket, Json.mapOf("challenge", challenge, "register", register, "expiresAt", System.currentTimeMillis() + CODE_MS));
        return Json.mapOf("ticket", ticket, "options", register
                ? Json.mapOf("challenge", challenge, "rp", Json.mapOf("id", "relay.service.example", "name", "Backstage"),
                        "user", Json.mapOf("id", token(), "name", "Backstage", "displayName", "Backstage"),
                        "pubKeyCredParams", List.of(Json.mapOf("type", "public-key", "alg", -7)))
                : Json.mapOf("challenge", challenge, "rpId", "relay.service.example", "allowCredentials", List.of()));
    }

    private Map<String, Object> verifyPasskey(Map<String, Object> in) {
        Map<String, Object> ticket = tickets.remove(text(in, "ticket"));
        if (ticket == null || expired(ticket)) throw new Refusal(410, "Sign-in expired. Try again.");
        Map<String, Object> response = (Map<String, Object>) ((Map<String, Object>) in.get("response")).get("response");
        String credential = Json.string((Map<String, Object>) in.get("response"), "id");
        byte[] clientData = Base64.getUrlDecoder().decode(text(response, "clientDataJSON"));
        Map<String, Object> client = Json.object(new String(clientData, StandardCharsets.UTF_8));
        boolean register = Boolean.TRUE.equals(ticket.get("register"));
        if (!ticket.get("challenge").equals(client.get("challenge"))
                || !(register ? "webauthn.create" : "webauthn.get").equals(client.get("type")))
            throw new Refusal(401, "This passkey answer does not match.");
        if (register) {
            Map<String, Object> account = newAccount("");
            ((Map<String, Object>) account.get("passkeys")).put(credential, Json.mapOf("id", credential,
                    "label", "Passkey " + (accounts.size()), "publicKey", text(response, "publicKey")));
            return signedIn(account, in);
        }
        for (Map<String, Object> account : accounts.values()) {
            Map<String, Object> key = (Map<String, Object>) ((Map<String, Object>) account.get("passkeys")).get(credential);
            if (key == null) continue;
            try {
                byte[] authenticatorData = Base64.getUrlDecoder().decode(text(response, "authenticatorData"));
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                        new X509EncodedKeySpec(Base64.getUrlDecoder().decode((String) key.get("publicKey")))));
                verifier.update(authenticatorData);
                verifier.update(MessageDigest.getInstance("SHA-256").digest(clientData));
                if (verifier.verify(Base64.getUrlDecoder().decode(text(response, "signature")))) return signedIn(account, in);
            } catch (Exception ignored) {
                // A malformed answer is refused below.
            }
        }
        throw new Refusal(401, "This passkey is not registered.");
    }

    /** A one-time link code and an enrollment ticket for this account. */
    private Map<String, Object> signedIn(Map<String, Object> account, Map<String, Object> in) {
        String code = digits(8), ticket = token();
        Map<String, Object> enrollment = Json.mapOf("accountId", account.get("id"), "expiresAt", System.currentTimeMillis() + CODE_MS);
        tickets.put(ticket, enrollment);
        codes.put(code, Json.mapOf("accountId", account.get("id"), "enrollment", enrollment,
                "deviceName", in.get("deviceName"), "expiresAt", System.currentTimeMillis() + CODE_MS));
        return Json.mapOf("code", code, "ticket", ticket);
    }

    private Map<String, Object> redeem(Map<String, Object> in) {
        Map<String, Object> code = codes.remove(text(in, "code"));
        if (code == null) throw new Refusal(404, "That code is not valid.");
        if (expired(code)) throw new Refusal(410, "That code expired. Ask for a new one.");
        Map<String, Object> device = null;
        for (Map<String, Object> known : devices.values())
            if (known.get("token").equals(in.get("token")) && known.get("accountId").equals(code.get("accountId"))) device = known;
        if (device == null) {
            String id = "dev_" + token();
            String name = code.get("deviceName") instanceof String given && !given.isBlank() ? given : text(in, "model");
            device = Json.mapOf("id", id, "accountId", code.get("accountId"), "name", name, "model", text(in, "model"),
                    "token", token(), "status", "active");
            devices.put(id, device);
        }
        String agentId = "owner_" + token(), linkKey = token();
        links.put(agentId, Json.mapOf("accountId", code.get("accountId"), "deviceId", device.get("id"), "linkKey", linkKey));
        if (code.get("enrollment") instanceof Map<?, ?> enrollment) ((Map<String, Object>) enrollment).put("deviceId", device.get("id"));
        if (code.get("addTicket") instanceof String ticket && adds.containsKey(ticket)) adds.get(ticket).put("deviceId", device.get("id"));
        notifyAll();
        return Json.mapOf("relay", RELAY, "token", device.get("token"), "name", device.get("name"), "deviceId", device.get("id"),
                "agentId", agentId, "linkKey", linkKey);
    }

    private Map<String, Object> session(Map<String, Object> in) {
        Map<String, Object> link = links.get(text(in, "agentId"));
        String nonce = text(in, "nonce");
        if (!text(in, "agentId").equals(nonces.remove(nonce))) nonce = null;
        if (link == null) throw new Refusal(404, "This link is not known.");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode((String) link.get("linkKey")), "HmacSHA256"));
            byte[] expected = mac.doFinal(("backstage owner v1\n" + nonce).getBytes(StandardCharsets.UTF_8));
            if (nonce == null || !MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(text(in, "mac"))))
                throw new Refusal(401, "This link key is not valid.");
        } catch (Refusal refusal) {
            throw refusal;
        } catch (Exception e) {
            throw new Refusal(401, "This link key is not valid.");
        }
        String token = token();
        sessions.put(token, Json.mapOf("accountId", link.get("accountId"), "deviceId", link.get("deviceId"),
                "expiresAt", System.currentTimeMillis() + 3_600_000L));
        return Json.mapOf("token", token, "expiresIn", 3600);
    }

    private Map<String, Object> account(Map<String, Object> account, String thisDevice) {
        List<Object> deviceList = new ArrayList<>(), assistantList = new ArrayList<>();
        for (Map<String, Object> device : devices.values())
            if (device.get("accountId").equals(account.get("id")))
                deviceList.add(Json.mapOf("id", device.get("id"), "name", device.get("name"), "status", device.get("status"),
                        "model", device.get("model"), "online", true, "needsReconnect", false,
                        "thisDevice", device.get("id").equals(thisDevice)));
        for (Map<String, Object> grant : grants.values())
            if (grant.get("accountId").equals(account.get("id"))) assistantList.add(new LinkedHashMap<>(grant));
        return Json.mapOf("thisDevice", thisDevice, "devices", deviceList, "assistants", assistantList);
    }

    private String grant(Map<String, Object> account, String name, String origin, String icon, Object access) {
        String id = "grant_" + token();
        grants.put(id, Json.mapOf("id", id, "accountId", account.get("id"), "name", name, "icon", icon, "origin", origin,
                "access", access, "createdAt", System.currentTimeMillis(), "paused", false, "lastUsedAt", "",
                "sessions", new ArrayList<>()));
        return id;
    }

    private Object access(Map<String, Object> account, Map<String, Object> in) {
        if (Boolean.TRUE.equals(in.get("allDevices"))) return "all";
        List<String> chosen = strings(in.get("devices"));
        for (String id : chosen) device(account, id);
        return chosen;
    }

    private List<Object> pending(Map<String, Object> account) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> request : requests.values())
            if (request.get("accountId").equals(account.get("id")) && "pending".equals(request.get("status")) && !expired(request))
                out.add(Json.mapOf("request", request.get("id"), "names", request.get("names"), "check", request.get("check"),
                        "expiresAt", Instant.ofEpochMilli((Long) request.get("expiresAt")).toString()));
        return out;
    }

    private Map<String, Object> newAccount(String email) {
        String id = "acct_" + token();
        Map<String, Object> account = Json.mapOf("id", id, "email", email, "recovery", new ArrayList<>(),
                "passkeys", new LinkedHashMap<>());
        accounts.put(id, account);
        return account;
    }

    private Map<String, Object> accountByEmail(String email) {
        for (Map<String, Object> account : accounts.values())
            if (!email.isBlank() && email.equalsIgnoreCase((String) account.get("email"))) return account;
        return null;
    }

    private void mail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "Enter a valid email address.");
        String code = digits(6);
        mailbox.put(email, code);
        emailCodes.put(email, code + "@" + (System.currentTimeMillis() + CODE_MS));
    }

    private void checkMailed(String email, String code) {
        String sent = emailCodes.get(email);
        if (sent == null || !sent.startsWith(code.trim() + "@") || Long.parseLong(sent.substring(sent.indexOf('@') + 1)) < System.currentTimeMillis())
            throw new Refusal(400, "That code is not valid. Check the newest email.");
        emailCodes.remove(email);
    }

    private Map<String, Object> invitation(Map<String, Object> account, String code) {
        Map<String, Object> invitation = invitations.get(code);
        if (invitation == null || !account.get("id").equals(invitation.get("accountId"))) throw new Refusal(404, "This invitation is gone.");
        if (expired(invitation) && "waiting".equals(invitation.get("status"))) invitation.put("status", "expired");
        return invitation;
    }

    private Map<String, Object> approval(Map<String, Object> account, String code) {
        Map<String, Object> invitation = invitation(account, code);
        if (!"approval".equals(invitation.get("status"))) throw new Refusal(404, "Nothing is waiting for approval.");
        return invitation;
    }

    private Map<String, Object> device(Map<String, Object> account, String id) {
        Map<String, Object> device = devices.get(id);
        if (device == null || !account.get("id").equals(device.get("accountId"))) throw new Refusal(404, "No such device.");
        return device;
    }

    private Map<String, Object> grantOf(Map<String, Object> account, Map<String, Object> in) {
        Map<String, Object> grant = grants.get(text(in, "grantId"));
        if (grant == null || !account.get("id").equals(grant.get("accountId"))) throw new Refusal(404, "No such assistant.");
        return grant;
    }

    private static boolean expired(Map<String, Object> record) {
        return record.get("expiresAt") instanceof Number at && at.longValue() < System.currentTimeMillis();
    }

    private static String text(Map<String, Object> in, String key) {
        if (!(in.get(key) instanceof String value)) throw new IllegalArgumentException(key + " is required");
        return value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> record, String key) { return (List<Object>) record.get(key); }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> items) for (Object item : items) out.add(String.valueOf(item));
        return out;
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String digits(int count) {
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < count; index++) out.append(random.nextInt(10));
        return out.toString();
    }
}
