/*
 * Signs the phone in against a relay service by one of three routes: an emailed code, a recovery
 * code, or a passkey via Credential Manager. Each route ends in a POST that returns a code and
 * ticket, which are saved in private preferences, so enrollment can run now and be resumed later
 * while a ticket remains. Enrollment links the device through RelayLinker in parallel with polling
 * /enroll until the server reports a device id. It then clears the saved state and calls back.
 * Work runs on new background threads, and callbacks may arrive on those threads or on the main
 * executor.
 */
package com.selrotia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.util.Base64;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.selrotia.daemon.DaemonConfig;
import com.selrotia.rpc.SimpleHttp;
import com.selrotia.tools.Json;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

final class PhoneSignIn {
    /**
     * Every request path is appended to this base.
     */
    private static final String BASE = "https://relay.service.example/work/native";

    /**
     * ready receives the relay link details, and failed receives a message meant to be shown to
     * the user.
     */
    interface Callback { void ready(RelayLinker.Result result); void failed(String message); }
    interface Sent { void sent(); void failed(String message); }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("backstage-sign-in", Context.MODE_PRIVATE);
    }

    /**
     * True between a successful verify step and either a successful enroll or a 410 from /enroll,
     * the only places the ticket is removed.
     */
    static boolean pending(Context context) { return preferences(context).contains("ticket"); }

    static void resume(Context context, Callback callback) { enroll(context.getApplicationContext(), callback); }

    /**
     * Follows no redirects; the response body must be a JSON object, and HTTP error statuses
     * arrive as SimpleHttp.HttpException with status and body.
     */
    private static Map<String, Object> post(String path, Map<String, Object> value) throws Exception {
        return Json.object(SimpleHttp.requestNoRedirect("POST", BASE + path, Json.stringify(value), 25_000, null));
    }

    /**
     * Created once and reused: 32 random bytes encode to 43 URL-safe characters without padding,
     * and commit writes it synchronously before it is sent.
     */
    private static String installation(Context context) {
        String existing = preferences(context).getString("installation", null);
        if (existing != null) return existing;
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        existing = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        preferences(context).edit().putString("installation", existing).commit();
        return existing;
    }

    /**
     * The global device-name setting may be absent or throw, so Build.MODEL is the fallback.
     */
    static String deviceName(Context context) {
        String name = null;
        try {
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (RuntimeException ignored) {
        }
        if (name == null || name.isBlank()) name = Build.MODEL;
        // Keeps letters, digits, space, dot, underscore and hyphen, then drops leading
        // non-alphanumerics; for example, "-- My Phone (work)!" becomes "My Phone work".
        name = name.replaceAll("[^A-Za-z0-9 ._-]", "").trim().replaceAll("^[^A-Za-z0-9]+", "");
        // Cut to 32 characters and trimmed again; anything left empty becomes "phone".
        if (name.length() > 32) name = name.substring(0, 32).trim();
        return name.isEmpty() ? "phone" : name;
    }

    static void emailStart(Context context, String email, Sent callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                post("/email/start", Json.mapOf("email", email, "installation", installation(app)));
                callback.sent();
            } catch (SimpleHttp.HttpException error) {
                callback.failed(message(error, "The code could not be sent. Try again."));
            } catch (Exception error) {
                callback.failed("Could not reach Backstage. Check your internet connection and try again.");
            }
        }, "backstage-email").start();
    }

    static void emailVerify(Context context, String email, String code, Callback callback) {
        verified(context, "/email/verify", Json.mapOf("email", email, "code", code), callback);
    }

    static void recovery(Context context, String recoveryCode, Callback callback) {
        verified(context, "/recovery", Json.mapOf("code", recoveryCode), callback);
    }

    /**
     * Adds installation and deviceName to the caller's map, so that map must be mutable.
     */
    private static void verified(Context context, String path, Map<String, Object> request, Callback callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                request.put("installation", installation(app));
                request.put("deviceName", deviceName(app));
                Map<String, Object> result = post(path, request);
                // linked is reset to false with every new code and ticket, so enroll links afresh
                // instead of reusing an earlier link.
                preferences(app).edit().putString("code", Json.string(result, "code")).putString("ticket", Json.string(result, "ticket")).putBoolean("linked", false).commit();
                enroll(app, callback);
            } catch (SimpleHttp.HttpException error) {
                callback.failed(message(error, "That did not work. Try again."));
            } catch (Exception error) {
                callback.failed("Could not reach Backstage. Check your internet connection and try again.");
            }
        }, "backstage-verify").start();
    }

    /**
     * Uses the "message" field of the error body when present and non-blank; bodies that are not
     * JSON fall back to the given text.
     */
    private static String message(SimpleHttp.HttpException error, String fallback) {
        try {
            String value = Json.string(Json.object(error.body), "message");
            if (value != null && !value.isBlank()) return value;
        } catch (RuntimeException ignored) {
        }
        return fallback;
    }

    /**
     * The options request runs on a background thread, but Credential Manager must be driven from
     * the activity's UI thread, hence the hop below. The server's ticket ties these options to the
     * later /verify call.
     */
    static void start(Activity activity, boolean registration, Callback callback) {
        new Thread(() -> {
            try {
                String installation = installation(activity);
                Map<String, Object> options = post("/options", Json.mapOf("mode", registration ? "register" : "authenticate", "installation", installation));
                String ticket = Json.string(options, "ticket");
                String request = Json.stringify(options.get("options"));
                activity.runOnUiThread(() -> {
                    // The activity may have been destroyed while the options request was in
                    // flight.
                    if (activity.isDestroyed()) { callback.failed("Sign-in stopped. Try again."); return; }
                    CredentialManager credentials = CredentialManager.create(activity);
                    if (registration) {
                        credentials.createCredentialAsync(activity, new CreatePublicKeyCredentialRequest(request), new CancellationSignal(), activity.getMainExecutor(), new CredentialManagerCallback<>() {
                            @Override public void onResult(CreateCredentialResponse response) {
                                if (response instanceof CreatePublicKeyCredentialResponse created) finish(activity, ticket, created.getRegistrationResponseJson(), callback);
                                else callback.failed("No passkey was saved. Try again.");
                            }
                            @Override public void onError(CreateCredentialException error) {
                                callback.failed(error instanceof CreateCredentialCancellationException ? "Sign-in cancelled." : "Could not save a passkey. Check that your phone has a screen lock and a password manager enabled, then try again."); }
                        });
                    } else {
                        // Authentication offers only public-key credentials built from the
                        // server's options.
                        credentials.getCredentialAsync(activity, new GetCredentialRequest.Builder().addCredentialOption(new GetPublicKeyCredentialOption(request)).build(), new CancellationSignal(), activity.getMainExecutor(), new CredentialManagerCallback<>() {
                            @Override public void onResult(GetCredentialResponse response) {
                                if (response.getCredential() instanceof PublicKeyCredential credential) finish(activity, ticket, credential.getAuthenticationResponseJson(), callback);
                                else callback.failed("Choose your Backstage passkey and try again.");
                            }
                            @Override public void onError(GetCredentialException error) { callback.failed(error instanceof GetCredentialCancellationException ? "Sign-in cancelled." : "No passkey found. Use a connection code from another phone, or create an account."); }
                        });
                    }
                });
            } catch (Exception error) { callback.failed("Could not reach Backstage. Check your internet connection and try again."); }
        }, "backstage-sign-in").start();
    }

    /**
     * The authenticator's JSON is sent as a nested object, not a string, and the stored state is
     * handled the same way as in verified.
     */
    private static void finish(Context context, String ticket, String response, Callback callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                Map<String, Object> result = post("/verify", Json.mapOf("ticket", ticket, "response", Json.object(response), "deviceName", deviceName(app)));
                preferences(app).edit().putString("code", Json.string(result, "code")).putString("ticket", Json.string(result, "ticket")).putBoolean("linked", false).commit();
                enroll(app, callback);
            } catch (Exception error) { callback.failed("Could not finish sign-in. Tap Sign in and use your saved passkey to try again."); }
        }, "backstage-verify").start();
    }

    /**
     * Requires code and ticket in preferences; missing values are read as empty strings.
     */
    private static void enroll(Context app, Callback callback) {
        new Thread(() -> {
            try {
                String code = preferences(app).getString("code", "");
                String ticket = preferences(app).getString("ticket", "");
                AgentConfig config = AgentConfig.load(app);
                // Linking runs on the common pool concurrently with the polling loop below.
                CompletableFuture<RelayLinker.Result> link = CompletableFuture.supplyAsync(() -> {
                    try {
                        // On resume after a saved link, the last entry in config.links is reused
                        // instead of calling RelayLinker again.
                        if (preferences(app).getBoolean("linked", false) && config.hasAssistant()) {
                            DaemonConfig.Link existing = config.links.get(config.links.size() - 1);
                            return new RelayLinker.Result(config.relayUrl, config.deviceToken, config.deviceName, config.deviceId, existing.agentId, existing.linkKey);
                        }
                        RelayLinker.Result result = RelayLinker.connect("https://relay.service.example", code, config.relayUrl, config.deviceToken, Build.MODEL, Build.VERSION.SDK_INT, RelayLinker.HTTP);
                        // Null name and deviceId are stored as empty strings, and the config is
                        // saved before linked is set, so a resume only reuses a link already
                        // saved.
                        config.relayUrl = result.relay; config.deviceToken = result.token; config.deviceName = result.name == null ? "" : result.name; config.deviceId = result.deviceId != null ? result.deviceId : ""; config.upsertLink(result.agentId, result.linkKey); config.save(app);
                        preferences(app).edit().putBoolean("linked", true).commit();
                        return result;
                    } catch (Exception error) { throw new CompletionException(error); }
                });
                // Polls every 500 ms for up to 90 seconds, plus the time each POST takes.
                long deadline = System.currentTimeMillis() + 90_000;
                while (System.currentTimeMillis() < deadline) {
                    // A failed link stops polling at once by throwing from get() instead of
                    // waiting for the deadline.
                    if (link.isCompletedExceptionally()) link.get();
                    if (post("/enroll", Json.mapOf("ticket", ticket)).get("deviceId") instanceof String) {
                        // After the server confirms, linking gets up to 30 more seconds; a timeout
                        // keeps the saved state so resume can retry.
                        RelayLinker.Result result = link.get(30, TimeUnit.SECONDS);
                        // State is cleared only after both sides succeed, which makes pending()
                        // false.
                        preferences(app).edit().remove("ticket").remove("code").remove("linked").commit();
                        callback.ready(result); return;
                    }
                    Thread.sleep(500);
                }
                throw new IllegalStateException("Enrollment timed out");
            } catch (Exception error) {
                // Only a 410 thrown directly by the /enroll POST clears the state; link errors
                // arrive wrapped in ExecutionException and leave it in place for a retry.
                if (error instanceof SimpleHttp.HttpException http && http.status == 410) preferences(app).edit().remove("ticket").remove("code").remove("linked").commit();
                callback.failed("Setup did not finish. Reopen Backstage to resume. If it has expired, sign in again with your saved passkey.");
            }
        }, "backstage-enroll").start();
    }
}
