/*
 * Builds the 16-word state, runs 20 rounds on a copy, adds the original words back and writes them
 * out little-endian as a 64-byte block.
 */
package app.tunnel;

import java.math.BigInteger;

/**
 * The ChaCha20 block function (RFC 8439, 32-byte key, 12-byte nonce, 32-bit counter) and the
 * Poly1305 prime 2^130 - 5.
 */
public final class ChaCha20Block {
    public static final BigInteger prime = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5));

    private ChaCha20Block() {
    }

    /** One 64-byte keystream block for the given counter. */
    public static byte[] chachaBlock(int counter, byte[] key, byte[] nonce) {
        // Any other key or nonce length throws before a state is built.
        if (key.length != 32 || nonce.length != 12) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Fixed constant words fill slots 0 to 3, the key fills 4 to 11, the counter 12 and the
        // nonce 13 to 15.
        int[] state = new int[16];
        state[0] = 0x61707865;
        state[1] = 0x3320646e;
        state[2] = 0x79622d32;
        state[3] = 0x6b206574;
        for (int i = 0; i < 8; i++) {
            state[4 + i] = readInt(key, 4 * i);
        }
        state[12] = counter;
        for (int i = 0; i < 3; i++) {
            state[13 + i] = readInt(nonce, 4 * i);
        }
        // The rounds work on a copy so the original state is still there to add back at the end.
        int[] x = state.clone();
        // Each pass is one column round and one diagonal round, so ten passes make 20 rounds.
        for (int i = 0; i < 10; i++) {
            quarterRound(x, 0, 4, 8, 12);
            quarterRound(x, 1, 5, 9, 13);
            quarterRound(x, 2, 6, 10, 14);
            quarterRound(x, 3, 7, 11, 15);
            quarterRound(x, 0, 5, 10, 15);
            quarterRound(x, 1, 6, 11, 12);
            quarterRound(x, 2, 7, 8, 13);
            quarterRound(x, 3, 4, 9, 14);
        }
        byte[] out = new byte[64];
        for (int i = 0; i < 16; i++) {
            // Int addition wraps modulo 2^32, and the low byte goes first: the word 0x01020304 is
            // written as 04 03 02 01.
            int word = x[i] + state[i];
            out[4 * i] = (byte) word;
            out[4 * i + 1] = (byte) (word >>> 8);
            out[4 * i + 2] = (byte) (word >>> 16);
            out[4 * i + 3] = (byte) (word >>> 24);
        }
        return out;
    }

    private static int readInt(byte[] b, int off) {
        // Little-endian read: the bytes 01 02 03 04 give 0x04030201.
        return (b[off] & 255) | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16 | (b[off + 3] & 255) << 24;
    }

    private static void quarterRound(int[] x, int a, int b, int c, int d) {
        x[a] += x[b];
        x[d] = Integer.rotateLeft(x[d] ^ x[a], 16);
        x[c] += x[d];
        x[b] = Integer.rotateLeft(x[b] ^ x[c], 12);
        x[a] += x[b];
        x[d] = Integer.rotateLeft(x[d] ^ x[a], 8);
        x[c] += x[d];
        x[b] = Integer.rotateLeft(x[b] ^ x[c], 7);
    }
}
