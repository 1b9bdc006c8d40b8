package com.selrotia.crypto;

import java.util.Base64;

/** URL-safe Base64 without padding, the form link keys travel in. */
public final class LinkPairing {
    private LinkPairing() {}

    public static String b64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static byte[] unb64url(String text) {
        return Base64.getUrlDecoder().decode(text.trim());
    }
}
