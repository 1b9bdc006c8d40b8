/*
 * Signs the phone in to the server and wraps each account action as an HTTP call under base.
 * signIn proves it holds a link key by computing an HMAC over a server nonce, then keeps the
 * returned bearer token and its expiry in fields that every later call reads. Any call that gets a
 * 401 clears them through signOut, so the next signIn starts a new session. Responses are parsed
 * leniently into small public holder classes: their text fields fall back to empty strings, and
 * their flags are true only for a JSON true. The other calls send whatever token is held, so
 * signIn normally comes first.
 */
package com.selrotia.app;

import com.selrotia.crypto.LinkPairing;
import com.selrotia.daemon.DaemonConfig;
import com.selrotia.rpc.SimpleHttp;
import com.selrotia.tools.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The phone's control channel to the Backstage server.
 *
 * Calls go to {server}/work/phone/... with a bearer token obtained by signing in
 * with one of this daemon's link keys.
 */
public final class AccountClient {

	private final String base;            // {server}/work
	private String token;
	/**
	 * Expiry in epoch milliseconds; 0 after signOut, so signedIn is false.
	 */
	private long expires;

	public AccountClient(String server) {
		this.base = server.replaceAll("/+$", "") + "/work";
	}

	public boolean signedIn() {
		// The token counts as expired one minute early: with expiresIn 3600, signedIn stays true
		// for 59 minutes.
		return token != null && System.currentTimeMillis() < expires - 60_000L;
	}

	/** A map's value as text; "" when missing or "null". */
	private static String stringOf(Map<String, Object> map, String key) {
		String v = Json.string(map, key);
		// Both a missing key and the literal text "null" become "", so callers never see null.
		return v == null || "null".equals(v) ? "" : v;
	}

	/**
	 * Authenticates with a saved link key: challenge → HMAC → token.
	 * Tries every saved link in turn; a 404 moves on to the next one.
	 */
	public synchronized void signIn(List<DaemonConfig.Link> links) throws IOException {
		// Runs under the same lock as signOut; a session still valid by signedIn's one-minute
		// margin is kept and no request is made.
		if (signedIn()) {
			return;
		}
		// Thrown as is when links is empty; otherwise it is replaced by the last 404 seen.
		IOException last = new IOException("This phone is not linked to a Backstage account yet.");
		for (DaemonConfig.Link link : links) {
			try {
				Map<String, Object> challenge = Json.object(SimpleHttp.postJsonOnce(
						base + "/phone/challenge",
						Json.stringify(Json.mapOf("agentId", link.agentId)), 8_000, null));
				// A missing nonce becomes "", and the MAC is then computed over the prefix alone.
				String nonce = stringOf(challenge, "nonce");

				Mac mac = Mac.getInstance("HmacSHA256");
				// The stored link key is base64url text and is decoded into the raw HMAC-SHA256
				// key.
				mac.init(new SecretKeySpec(LinkPairing.unb64url(link.linkKey), "HmacSHA256"));
				// The MAC covers the fixed line "backstage owner v1", a newline, then the nonce;
				// the tag is sent base64url-encoded.
				String tag = LinkPairing.b64url(mac.doFinal(
						("backstage owner v1\n" + nonce).getBytes(StandardCharsets.UTF_8)));

				Map<String, Object> session = Json.object(SimpleHttp.postJsonOnce(
						base + "/phone/session",
						Json.stringify(Json.mapOf("agentId", link.agentId, "nonce", nonce, "mac", tag)),
						8_000, null));
				token = stringOf(session, "token");
				// expiresIn is in seconds and defaults to 3600, so the expiry becomes now plus
				// 3,600,000 ms.
				expires = System.currentTimeMillis()
						+ Json.integer(session, "expiresIn", 3600) * 1000L;
				return;
			} catch (SimpleHttp.HttpException e) {
				last = e; // 404: try the next link
				// Only a 404 moves on to the next link; any other HTTP status stops the loop and
				// is rethrown at once.
				if (e.status != 404) {
					throw e;
				}
			} catch (GeneralSecurityException e) {
				// A failure to create or key the Mac is reported as an IOException, so callers
				// handle one exception type.
				throw new IOException(e);
			}
		}
		throw last;
	}

	public synchronized void signOut() {
		token = null;
		expires = 0;
	}

	private Map<String, Object> post(String action, Map<String, Object> arguments) throws IOException {
		try {
			// Every POST uses a 15-second timeout and sends the current token, which is null when
			// signed out.
			return Json.object(SimpleHttp.postJsonOnce(base + action, Json.stringify(arguments), 15_000, token));
		} catch (SimpleHttp.HttpException e) {
			if (e.status == 401) {
				signOut(); // force a new session on the next call
			}
			throw e;
		}
	}

	// --- reads ---

	public static final class Device {
		public String id = "";
		public String name = "";
		public String status = "";
		public String model = "";
		public boolean online;
		public boolean needsReconnect;
		public boolean thisDevice;
	}

	public static final class Assistant {
		public String id = "";
		public String name = "";
		public String icon = "mcp";
		public String origin = "";
		/**
		 * Filled straight from the JSON at account(), so it may also be null or another type;
		 * canUse is then false.
		 */
		public Object access = "all";          // "all" or List<String> of device ids
		public long createdAt;
		public boolean paused;
		public String lastUsedAt = "";
		/**
		 * Counts the entries in the server's "sessions" list; 0 when it is absent.
		 */
		public int screens;                    // active session count

		public boolean all() {
			return "all".equals(access);
		}

		public boolean canUse(String deviceId) {
			// Without "all", the device must appear in the id list, e.g. ["a","b"] allows "a" but
			// not "c".
			return all() || (access instanceof List && ((List<?>) access).contains(deviceId));
		}
	}

	public static final class Approval {
		public String clientName = "";
		public String clientOrigin = "";
		public String icon = "mcp";
	}

	public static final class Request {
		public String id = "";
		public String names = "";
		public String check = "";
		public long expiresAt;
	}

	public static final class Account {
		public String thisDevice = "";
		public final List<Device> devices = new ArrayList<>();
		public final List<Assistant> assistants = new ArrayList<>();
	}

	public Account account() throws IOException {
		Map<String, Object> raw;
		try {
			// GET calls are not routed through post, so the 401 sign-out is repeated here.
			raw = Json.object(SimpleHttp.getOnce(base + "/phone/account", 15_000, token));
		} catch (SimpleHttp.HttpException e) {
			if (e.status == 401) {
				signOut();
			}
			throw e;
		}
		Account account = new Account();
		account.thisDevice = stringOf(raw, "thisDevice");
		// A missing or non-list "devices" leaves the list empty, and entries that are not objects
		// are skipped.
		if (raw.get("devices") instanceof List) {
			for (Object item : (List<?>) raw.get("devices")) {
				if (!(item instanceof Map)) {
					continue;
				}
				Map<String, Object> o = (Map<String, Object>) item;
				Device device = new Device();
				device.id = stringOf(o, "id");
				device.name = stringOf(o, "name");
				device.status = stringOf(o, "status");
				device.model = stringOf(o, "model");
				// Flags are true only for a JSON true; strings such as "true" count as false.
				device.online = Boolean.TRUE.equals(o.get("online"));
				device.needsReconnect = Boolean.TRUE.equals(o.get("needsReconnect"));
				device.thisDevice = Boolean.TRUE.equals(o.get("thisDevice"));
				account.devices.add(device);
			}
		}
		if (raw.get("assistants") instanceof List) {
			for (Object item : (List<?>) raw.get("assistants")) {
				if (!(item instanceof Map)) {
					continue;
				}
				Map<String, Object> o = (Map<String, Object>) item;
				Assistant assistant = new Assistant();
				assistant.id = stringOf(o, "id");
				assistant.name = stringOf(o, "name");
				// stringOf replaces the "mcp" default with "" when the server omits the icon.
				assistant.icon = stringOf(o, "icon");
				assistant.origin = stringOf(o, "origin");
				assistant.access = o.get("access");
				// A non-numeric or missing createdAt becomes 0; fractions are truncated by
				// longValue.
				assistant.createdAt = o.get("createdAt") instanceof Number
						? ((Number) o.get("createdAt")).longValue() : 0;
				assistant.paused = Boolean.TRUE.equals(o.get("paused"));
				assistant.lastUsedAt = stringOf(o, "lastUsedAt");
				assistant.screens = o.get("sessions") instanceof List ? ((List<?>) o.get("sessions")).size() : 0;
				account.assistants.add(assistant);
			}
		}
		return account;
	}

	public Map<String, Object> invitation() throws IOException {
		return post("/phone/invitations", Json.mapOf());
	}

	public Map<String, Object> invitationStatus(String code) throws IOException {
		return post("/phone/invitations/status", Json.mapOf("code", code));
	}

	public void cancelInvitation(String code) throws IOException {
		post("/phone/invitations/cancel", Json.mapOf("code", code));
	}

	public void rename(String deviceId, String name) throws IOException {
		post("/phone/devices/rename", Json.mapOf("deviceId", deviceId, "name", name));
	}

	public void removeDevice(String deviceId) throws IOException {
		post("/phone/devices/remove", Json.mapOf("deviceId", deviceId));
	}

	// --- adding a device ---

	/** Starts adding a device under the given name. */
	public Map<String, Object> addDevice(String name) throws IOException {
		return post("/phone/devices/add", Json.mapOf("name", name));
	}

	/**
	 * Long-polls an add ticket; null while still pending, else the new device id.
	 * A 401 signs out before the exception is rethrown.
	 */
	public String pollAdd(String ticket) throws IOException {
		Map<String, Object> result;
		try {
			// Uses a 40-second timeout so the server can hold the long poll open.
			result = Json.object(SimpleHttp.postJsonOnce(base + "/phone/devices/add/poll",
					Json.stringify(Json.mapOf("ticket", ticket)), 40_000, token));
		} catch (SimpleHttp.HttpException e) {
			if (e.status == 401) {
				signOut();
			}
			throw e;
		}
		// Returns null while "pending" is true; otherwise the deviceId, which is null if the
		// server left it out.
		return Boolean.TRUE.equals(result.get("pending")) ? null : Json.string(result, "deviceId");
	}

	public void cancelAdd(String ticket) {
		try {
			// Cancelling posts to the poll endpoint with a cancel flag; all IOExceptions,
			// including a 401 that signs out, are swallowed.
			post("/phone/devices/add/poll", Json.mapOf("ticket", ticket, "cancel", true));
		} catch (IOException ignored) {
			// Best-effort bail-out.
		}
	}

	/** Grants all devices, or only the listed device ids. */
	public void setAccess(String grantId, boolean allDevices, List<String> deviceIds) throws IOException {
		Map<String, Object> body = Json.mapOf("grantId", grantId);
		// The two forms exclude each other: allDevices sends only that flag, otherwise the device
		// list is sent, even if null or empty.
		if (allDevices) {
			body.put("allDevices", true);
		} else {
			body.put("devices", deviceIds);
		}
		post("/phone/assistants/access", body);
	}

	public void removeAssistant(String grantId) throws IOException {
		post("/phone/assistants/remove", Json.mapOf("grantId", grantId));
	}

	// --- approvals ---

	public Approval preview(String code) throws IOException {
		Map<String, Object> raw = post("/phone/approvals/preview", Json.mapOf("code", code));
		Approval approval = new Approval();
		approval.clientName = stringOf(raw, "clientName");
		approval.clientOrigin = stringOf(raw, "clientOrigin");
		approval.icon = stringOf(raw, "icon");
		return approval;
	}

	public void approve(String code, boolean allDevices, List<String> deviceIds) throws IOException {
		Map<String, Object> body = Json.mapOf("code", code);
		if (allDevices) {
			body.put("allDevices", true);
		} else {
			body.put("devices", deviceIds);
		}
		post("/phone/approvals/approve", body);
	}

	public void deny(String code) throws IOException {
		post("/phone/approvals/deny", Json.mapOf("code", code));
	}

	// --- pause / stop ---

	public void setPaused(String grantId, boolean paused) throws IOException {
		post("/phone/assistants/pause", Json.mapOf("grantId", grantId, "paused", paused));
	}

	public int stopWork(String grantId) throws IOException {
		Map<String, Object> raw = post("/phone/assistants/stop", Json.mapOf("grantId", grantId));
		// Number of items the server reports stopped, 0 if absent.
		return Json.integer(raw, "stopped", 0);
	}

	// --- requests ---

	public List<Request> requests(boolean wait) throws IOException {
		Map<String, Object> raw;
		try {
			// Waiting adds "?wait=1" and raises the timeout from 15 to 35 seconds for the long
			// poll.
			raw = Json.object(SimpleHttp.getOnce(base + "/phone/requests" + (wait ? "?wait=1" : ""),
					wait ? 35_000 : 15_000, token));
		} catch (SimpleHttp.HttpException e) {
			if (e.status == 401) {
				signOut();
			}
			throw e;
		}
		List<Request> out = new ArrayList<>();
		if (raw.get("requests") instanceof List) {
			for (Object item : (List<?>) raw.get("requests")) {
				if (!(item instanceof Map)) {
					continue;
				}
				Map<String, Object> o = (Map<String, Object>) item;
				Request request = new Request();
				// The id comes from the "request" key, and decide sends it back under the same
				// key.
				request.id = stringOf(o, "request");
				request.check = stringOf(o, "check");
				// Names are joined with ", ", e.g. ["Mail","Files"] becomes "Mail, Files"; a
				// non-list gives "".
				request.names = o.get("names") instanceof List
						? String.join(", ", ((List<?>) o.get("names")).stream()
						.map(String::valueOf).toArray(String[]::new))
						: "";
				try {
					// expiresAt must be an ISO-8601 instant such as 2030-01-01T00:00:00Z; "" or
					// bad text throws, and the catch leaves it at 0.
					request.expiresAt = Instant.parse(stringOf(o, "expiresAt")).toEpochMilli();
				} catch (RuntimeException ignored) {
				}
				out.add(request);
			}
		}
		return out;
	}

	public void decide(String requestId, boolean allow) throws IOException {
		// Every decision is sent with allDevices true.
		post("/phone/requests/decide", Json.mapOf(
				"request", requestId, "allow", allow, "allDevices", true));
	}

	// --- sign-in methods ---

	public static final class Methods {
		public boolean emailAvailable;
		public String email = "";
		public int recoveryLeft;
		public final List<String[]> passkeys = new ArrayList<>(); // [id, label]
	}

	public Methods methods() throws IOException {
		Map<String, Object> raw;
		try {
			raw = Json.object(SimpleHttp.getOnce(base + "/phone/methods", 15_000, token));
		} catch (SimpleHttp.HttpException e) {
			if (e.status == 401) {
				signOut();
			}
			throw e;
		}
		Methods methods = new Methods();
		methods.email = stringOf(raw, "email");
		methods.emailAvailable = Boolean.TRUE.equals(raw.get("emailAvailable"));
		// The count is read from "recoveryCodesLeft", defaulting to 0.
		methods.recoveryLeft = Json.integer(raw, "recoveryCodesLeft", 0);
		if (raw.get("passkeys") instanceof List) {
			for (Object item : (List<?>) raw.get("passkeys")) {
				if (item instanceof Map) {
					Map<String, Object> o = (Map<String, Object>) item;
					methods.passkeys.add(new String[]{stringOf(o, "id"),
							stringOf(o, "label")});
				}
			}
		}
		return methods;
	}

	public void emailStart(String email) throws IOException {
		post("/phone/email/start", Json.mapOf("email", email));
	}

	public void emailVerify(String email, String code) throws IOException {
		post("/phone/email/verify", Json.mapOf("email", email, "code", code));
	}

	public void emailRemove() throws IOException {
		post("/phone/email/remove", Json.mapOf());
	}

	public List<String> newRecoveryCodes() throws IOException {
		Map<String, Object> raw = post("/phone/recovery", Json.mapOf());
		List<String> codes = new ArrayList<>();
		if (raw.get("codes") instanceof List) {
			for (Object code : (List<?>) raw.get("codes")) {
				// String.valueOf keeps non-string codes, turning numbers into text and JSON null
				// into "null".
				codes.add(String.valueOf(code));
			}
		}
		return codes;
	}

	public void removePasskey(String credentialId) throws IOException {
		post("/phone/passkeys/remove", Json.mapOf("id", credentialId));
	}

	// --- app updates ---

	public static final class Update {
		public int versionCode;
		public String versionName = "";
		public String url = "";
		public String sha256 = "";
	}

	public Update latestApp() {
		try {
			Map<String, Object> raw = Json.object(SimpleHttp.getOnce(
					base + "/app/latest", 15_000, null));
			Update update = new Update();
			update.versionCode = Json.integer(raw, "versionCode", 0);
			update.versionName = stringOf(raw, "versionName");
			update.url = stringOf(raw, "url");
			update.sha256 = stringOf(raw, "sha256");
			if (update.versionCode <= 0 || !update.url.startsWith("https://")
					|| !update.sha256.matches("[a-f0-9]{64}")) {
				return null;
			}
			return update;
		} catch (Exception e) {
			return null;
		}
	}

	/** Plain-language reason for a failed call, never a raw exception. */
	public static String explain(Exception e) {
		if (e instanceof SimpleHttp.HttpException) {
			SimpleHttp.HttpException http = (SimpleHttp.HttpException) e;
			try {
				// A JSON "message" from the server wins; a body that fails to parse is ignored.
				Map<String, Object> body = Json.object(http.body);
				String message = stringOf(body, "message");
				if (!message.isEmpty()) {
					return message;
				}
			} catch (RuntimeException ignored) {
			}
			if (http.status == 401) {
				return "Sign-in expired. Try again.";
			}
			if (http.status == 404) {
				return "Not found. It may already be gone.";
			}
			if (http.status == 429) {
				return "Too many attempts. Wait a minute.";
			}
		}
		// Non-HTTP exceptions and unmapped statuses, e.g. 500, all get this connectivity text.
		return "Couldn’t reach the Backstage server. Check your internet.";
	}
}
