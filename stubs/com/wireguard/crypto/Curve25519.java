// Stand-in for the WireGuard tunnel library's Curve25519 (served only as AAR): X25519 (RFC 7748)
// computed by the JDK's XDH.
package com.wireguard.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

public final class Curve25519 {
    private Curve25519() {
    }

    /**
     * Writes X25519(privateKey, publicKey) as 32 little-endian bytes at result[offset]; a null
     * publicKey means the base point 9, giving the public key of privateKey. A low-order point
     * gives 32 zero bytes.
     */
    public static void eval(byte[] result, int offset, byte[] privateKey, byte[] publicKey) {
        byte[] u = new byte[32];
        if (publicKey == null) {
            u[0] = 9;
        } else {
            System.arraycopy(publicKey, 0, u, 0, 32);
        }
        // RFC 7748: the top bit of the u-coordinate is ignored.
        u[31] &= 0x7f;
        byte[] bigEndian = new byte[32];
        for (int i = 0; i < 32; i++) {
            bigEndian[i] = u[31 - i];
        }
        try {
            boolean sun = Security.getProvider("SunEC") != null;
            KeyFactory factory = sun ? KeyFactory.getInstance("XDH", "SunEC") : KeyFactory.getInstance("XDH");
            PrivateKey priv = factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, Arrays.copyOf(privateKey, 32)));
            PublicKey pub = factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, bigEndian)));
            KeyAgreement agreement = sun ? KeyAgreement.getInstance("XDH", "SunEC") : KeyAgreement.getInstance("XDH");
            agreement.init(priv);
            agreement.doPhase(pub, true);
            byte[] shared = agreement.generateSecret();
            System.arraycopy(shared, 0, result, offset, 32);
        } catch (InvalidKeyException lowOrder) {
            Arrays.fill(result, offset, offset + 32, (byte) 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("X25519 unavailable", e);
        }
    }
}
