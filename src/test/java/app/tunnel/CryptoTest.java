/*
 * Tests KeyUtils' plain and keyed BLAKE2s and ChaCha20Block's single block against fixed hex
 * expectations. It also compares WireGuardHandshake.aeadEncrypt with the JDK's ChaCha20-Poly1305
 * cipher. Every keyed case uses key(), the bytes 0 through 31.
 */
package app.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** BLAKE2s and ChaCha20 against their published vectors, the AEAD against the JDK's. */
public class CryptoTest {
    private static final HexFormat HEX = HexFormat.of();

    private static byte[] key() {
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) {
            key[i] = (byte) i;
        }
        return key;
    }

    @Test
    public void blake2sMatchesRfc7693() {
        assertEquals("508c5e8c327c14e2e1a72ba34eeb452f37458b209ed63a294d999b4c86675982",
                HEX.formatHex(KeyUtils.hash("abc".getBytes())));
    }

    @Test
    public void keyedBlake2sMatchesReferenceVectors() {
        // Keyed with key(): first the empty input, then the 255 bytes 0 to 254.
        assertEquals("48a8997da407876b3d79c0d92325ad3b89cbb754d86ab71aee047ad345fd2c49",
                HEX.formatHex(KeyUtils.blake2s(32, new byte[0], key())));
        byte[] input = new byte[255];
        for (int i = 0; i < input.length; i++) {
            input[i] = (byte) i;
        }
        assertEquals("3fb735061abc519dfe979e54c1ee5bfad0a9d858b3315bad34bde999efd724dd",
                HEX.formatHex(KeyUtils.blake2s(32, input, key())));
    }

    @Test
    public void chachaBlockMatchesRfc8439() {
        // Block counter 1, a 12-byte nonce and key() give one 64-byte keystream block.
        byte[] block = ChaCha20Block.chachaBlock(1, key(), HEX.parseHex("000000090000004a00000000"));
        assertEquals("10f1e7e4d13b5915500fdd1fa32071c4c7d1f4c733c068030422aa9ac3d46c4e"
                + "d2826446079faa0914c2d705d98b02a2b5129cd1de164eb9cbd083e8a2503c4e", HEX.formatHex(block));
    }

    @Test
    public void aeadMatchesJdkChaCha20Poly1305() throws Exception {
        byte[] aad = "handshake hash".getBytes();
        // Lengths cover empty input, a partial block, a half block and one byte past a full
        // 64-byte block.
        for (int len : new int[]{0, 12, 32, 65}) {
            byte[] plain = new byte[len];
            for (int i = 0; i < len; i++) {
                plain[i] = (byte) (i * 7);
            }
            Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
            // A fresh Cipher for each length with an all-zero 12-byte nonce; aeadEncrypt takes no
            // nonce, so equal output shows its ciphertext and tag match the JDK's under that nonce
            // and this AAD.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "ChaCha20"), new IvParameterSpec(new byte[12]));
            cipher.updateAAD(aad);
            assertArrayEquals(cipher.doFinal(plain), WireGuardHandshake.aeadEncrypt(key(), plain, aad));
        }
    }
}
