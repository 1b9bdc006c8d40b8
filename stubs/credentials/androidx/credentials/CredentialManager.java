/* Stand-in for Android Credential Manager (androidx.credentials, not on Maven Central): only what PhoneSignIn calls. */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.selrotia.tools.Json;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * A password manager that holds passkeys in memory for this process: registration makes a P-256
 * key for the request's relying party, and sign-in signs the request's challenge with a held key.
 */
public final class CredentialManager {
    private record Passkey(String id, String rpId, String userHandle, KeyPair keys) {}

    /**
     * All instances share this one list, so passkeys last only as long as the process, while the
     * androidx manager reaches the device's credential providers.
     */
    private static final List<Passkey> HELD = new ArrayList<>();

    private CredentialManager() {}

    public static CredentialManager create(Context context) { return new CredentialManager(); }

    public void createCredentialAsync(Context context, CreateCredentialRequest request, CancellationSignal cancellation,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> {
            if (cancellation != null && cancellation.isCanceled()) {
                callback.onError(new CreateCredentialCancellationException("The user cancelled."));
                return;
            }
            try {
                // Any request but a passkey one fails this cast and reaches onError, where the
                // androidx manager also creates passwords.
                Map<String, Object> options = Json.object(((CreatePublicKeyCredentialRequest) request).getRequestJson());
                Map<String, Object> rp = (Map<String, Object>) options.get("rp");
                Map<String, Object> user = (Map<String, Object>) options.get("user");
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                Passkey passkey = new Passkey(b64(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)),
                        Json.string(rp, "id"), Json.string(user, "id"), generator.generateKeyPair());
                synchronized (HELD) { HELD.add(passkey); }
                String clientData = clientData("webauthn.create", options);
                // No attestationObject is returned, which a WebAuthn registration response
                // carries.
                callback.onResult(new CreatePublicKeyCredentialResponse(Json.stringify(Json.mapOf(
                        "id", passkey.id, "rawId", passkey.id, "type", "public-key",
                        "response", Json.mapOf("clientDataJSON", clientData,
                                "publicKey", b64(passkey.keys.getPublic().getEncoded()), "publicKeyAlgorithm", -7)))));
            } catch (Exception e) {
                callback.onError(new CreateCredentialException("No passkey was created: " + e));
            }
        });
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellation,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            if (cancellation != null && cancellation.isCanceled()) {
                callback.onError(new GetCredentialCancellationException("The user cancelled."));
                return;
            }
            try {
                Map<String, Object> options = Json.object(
                        ((GetPublicKeyCredentialOption) request.getCredentialOptions().get(0)).getRequestJson());
                List<?> allowed = options.get("allowCredentials") instanceof List<?> list ? list : List.of();
                Passkey passkey = null;
                synchronized (HELD) {
                    // With several matches the last one held wins, and no picker is shown.
                    for (Passkey held : HELD)
                        if (held.rpId.equals(Json.string(options, "rpId")) && (allowed.isEmpty()
                                || allowed.stream().anyMatch(item -> item instanceof Map<?, ?> map && held.id.equals(map.get("id")))))
                            passkey = held;
                }
                if (passkey == null) {
                    // A missing passkey gives a plain GetCredentialException, where androidx
                    // throws NoCredentialException.
                    callback.onError(new GetCredentialException("No passkey for this site."));
                    return;
                }
                String clientData = clientData("webauthn.get", options);
                byte[] authenticatorData = ByteBuffer.allocate(37)
                        .put(MessageDigest.getInstance("SHA-256").digest(passkey.rpId.getBytes(StandardCharsets.UTF_8)))
                        .put((byte) 0x05).putInt(0).array();
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(passkey.keys.getPrivate());
                signer.update(authenticatorData);
                signer.update(MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(clientData)));
                callback.onResult(new GetCredentialResponse(new PublicKeyCredential(Json.stringify(Json.mapOf(
                        "id", passkey.id, "rawId", passkey.id, "type", "public-key",
                        "response", Json.mapOf("clientDataJSON", clientData, "authenticatorData", b64(authenticatorData),
                                "signature", b64(signer.sign()), "userHandle", passkey.userHandle))))));
            } catch (Exception e) {
                callback.onError(new GetCredentialException("Sign-in failed: " + e));
            }
        });
    }

    private static String clientData(String type, Map<String, Object> options) {
        return b64(Json.stringify(Json.mapOf("type", type, "challenge", Json.string(options, "challenge"),
                "origin", "android:apk-key-hash:backstage")).getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
}
