// Stand-in for the WireGuard tunnel library's Key (served only as AAR): a 32-byte WireGuard key.
package com.wireguard.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    public static final int LENGTH = 32;

    private final byte[] key;

    private Key(byte[] key) {
        this.key = key.clone();
    }

    public static Key fromBytes(byte[] bytes) {
        if (bytes.length != LENGTH) {
            throw new IllegalArgumentException("key must be " + LENGTH + " bytes");
        }
        return new Key(bytes);
    }

    /** Throws IllegalArgumentException for text that is not base64 of 32 bytes. */
    public static Key fromBase64(String text) {
        return fromBytes(Base64.getDecoder().decode(text.trim()));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key && Arrays.equals(key, ((Key) other).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
