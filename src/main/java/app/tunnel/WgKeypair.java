/*
 * Generates a WireGuard key pair at construction: random bytes become a clamped Curve25519 private
 * key, its public key is derived, and both are exposed as standard Base64.
 */
package app.tunnel;

import com.wireguard.crypto.Curve25519;

import java.security.SecureRandom;
import java.util.Base64;

/** A WireGuard (X25519) key pair: a fresh clamped private key and its public key. */
public final class WgKeypair {
    public final byte[] privateKey;
    public final byte[] publicKey;

    public WgKeypair() {
        privateKey = new byte[32];
        new SecureRandom().nextBytes(privateKey);
        // Clears the low three bits of the first byte; the next two lines clear the top bit and
        // set bit 6 of the last byte.
        privateKey[0] &= (byte) 248;
        privateKey[31] &= 127;
        privateKey[31] |= 64;
        publicKey = new byte[32];
        Curve25519.eval(publicKey, 0, privateKey, null);
    }

    public final String privateKeyBase64() {
        return Base64.getEncoder().encodeToString(privateKey);
    }

    public final String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(publicKey);
    }
}
