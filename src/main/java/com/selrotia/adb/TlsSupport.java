/*
 * Builds the TLS pieces for the adb connection: a trust manager whose checks never throw, a key
 * manager that hands out one fixed RSA key and certificate under a single alias, and a reader for
 * exported keying material. The two managers are independent factories. exportKeyingMaterial needs
 * an SSLSocket whose handshake has finished. It tries three reflective routes in a fixed order,
 * returns the first byte array any of them yields, and throws an IOException only when all fail.
 */
package com.selrotia.adb;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/** Package-visible helpers for the adb TLS connection. */
final class TlsSupport {

	/**
	 * Static helpers only; the private constructor prevents instances.
	 */
	private TlsSupport() {
	}

	/** A trust manager that accepts every certificate. */
	static X509ExtendedTrustManager trustAll() {
		return new X509ExtendedTrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
			}
		};
	}

	/** A key manager that always offers one RSA identity. */
	static X509ExtendedKeyManager rsaKeyManager(PrivateKey privateKey, X509Certificate certificate) {
		return new X509ExtendedKeyManager() {
			// Every method reports or accepts only this alias, so getCertificateChain and
			// getPrivateKey answer for it alone and return null for any other name.
			private static final String ALIAS = "key";

			@Override
			public String[] getClientAliases(String keyType, Principal[] issuers) {
				// Only the RSA key type gets the alias; any other type, or null, yields null, so
				// no key is found for it.
				return "RSA".equals(keyType) ? new String[]{ALIAS} : null;
			}

			@Override
			public String[] getServerAliases(String keyType, Principal[] issuers) {
				return "RSA".equals(keyType) ? new String[]{ALIAS} : null;
			}

			@Override
			public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
				if (keyType == null) {
					return ALIAS;
				}
				for (String type : keyType) {
					if ("RSA".equals(type)) {
						return ALIAS;
					}
				}
				// Every path returns ALIAS, so the identity is chosen whatever key types the peer
				// lists, including none.
				return ALIAS;
			}

			@Override
			public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
				return ALIAS;
			}

			@Override
			public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
				// Engine-based handshakes reuse the socket logic, which never reads its socket
				// argument.
				return chooseClientAlias(keyType, issuers, null);
			}

			@Override
			public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
				return ALIAS;
			}

			@Override
			public X509Certificate[] getCertificateChain(String alias) {
				// The chain holds just the one certificate, with no intermediates.
				return ALIAS.equals(alias) ? new X509Certificate[]{certificate} : null;
			}

			@Override
			public PrivateKey getPrivateKey(String alias) {
				return ALIAS.equals(alias) ? privateKey : null;
			}
		};
	}

	/**
	 * Returns the TLS key-exporter material for the label {@code adb-label} plus a
	 * trailing NUL byte, no context and 64 bytes. Tries the platform
	 * {@code SSLSockets}, then Conscrypt, then the socket's own
	 * {@code exportKeyingMaterial(label, null, 64)}.
	 */
	static byte[] exportKeyingMaterial(SSLSocket sslSocket) throws IOException {
		try {
			// The platform API is tried first. invokeStatic turns a missing class, a missing
			// method or an error thrown by the call into null, so this step never throws.
			byte[] viaPlatform = (byte[]) invokeStatic(
					"android.net.ssl.SSLSockets",
					"exportKeyingMaterial",
					new Class<?>[]{SSLSocket.class, String.class, byte[].class, int.class},
					sslSocket, AdbProtocol.EXPORTED_KEY_LABEL, null, AdbProtocol.EXPORTED_KEY_SIZE);
			if (viaPlatform != null) {
				return viaPlatform;
			}

			// The Android-bundled Conscrypt package is tried before the standalone one, and the
			// first non-null array is returned.
			for (String conscrypt : new String[]{
					"com.android.org.conscrypt.Conscrypt",
					"org.conscrypt.Conscrypt"}) {
				byte[] result = (byte[]) invokeStatic(
						conscrypt,
						"exportKeyingMaterial",
						new Class<?>[]{SSLSocket.class, String.class, byte[].class, int.class},
						sslSocket, AdbProtocol.EXPORTED_KEY_LABEL, null, AdbProtocol.EXPORTED_KEY_SIZE);
				if (result != null) {
					return result;
				}
			}

			// Last resort: a public exportKeyingMaterial on the socket's own class. Here getMethod
			// or invoke can throw; the catch below swallows that, and the method ends with the
			// IOException.
			Object fallback = sslSocket.getClass().getMethod(
					"exportKeyingMaterial", String.class, byte[].class, int.class)
					.invoke(sslSocket, AdbProtocol.EXPORTED_KEY_LABEL, null, AdbProtocol.EXPORTED_KEY_SIZE);
			// A null or non-array result also falls through to the IOException.
			if (fallback instanceof byte[]) {
				return (byte[]) fallback;
			}
		} catch (ReflectiveOperationException e) {
			// Fall through to the explicit compatibility error below.
		}
		throw new IOException("TLS exportKeyingMaterial is unavailable (need Conscrypt / API 31+ SSLSockets)");
	}

	private static byte[] invokeStatic(String className, String methodName,
			Class<?>[] parameterTypes, Object... arguments) {
		try {
			Class<?> type = Class.forName(className);
			Object result = type.getMethod(methodName, parameterTypes).invoke(null, arguments);
			// Any non-byte[] result, including null, is reported as null, so callers move on to
			// the next route.
			return result instanceof byte[] ? (byte[]) result : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
