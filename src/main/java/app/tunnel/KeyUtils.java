package app.tunnel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * BLAKE2s (RFC 7693), the downloads that run off the caller, and the paused flag.
 */
public final class KeyUtils {
    private static final int[] IV = {
        0x6A09E667, 0xBB67AE85, 0x3C6EF372, 0xA54FF53A, 0x510E527F, 0x9B05688C, 0x1F83D9AB, 0x5BE0CD19
    };

    private static final byte[][] SIGMA = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
        {14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3},
        {11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4},
        {7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8},
        {9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13},
        {2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9},
        {12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11},
        {13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10},
        {6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5},
        {10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0}
    };

    /**
     * Set while the filter is paused; policy changes then wait for the next start instead of
     * restarting the tunnel.
     */
    public static volatile boolean paused;

    private KeyUtils() {
    }

    /** BLAKE2s-256 of data without a key. */
    public static byte[] hash(byte[] data) {
        return blake2s(32, data, new byte[0]);
    }

    /** BLAKE2s with an output of outLen bytes (1..32) and a key of 0..32 bytes. */
    public static byte[] blake2s(int outLen, byte[] data, byte[] key) {
        if (outLen < 1 || outLen > 32 || key.length > 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int[] h = IV.clone();
        h[0] ^= 0x01010000 ^ (key.length << 8) ^ outLen;
        byte[] input = data;
        if (key.length > 0) {
            // A key is padded to one full block that goes before the data.
            input = new byte[64 + data.length];
            System.arraycopy(key, 0, input, 0, key.length);
            System.arraycopy(data, 0, input, 64, data.length);
        }
        long counter = 0;
        int offset = 0;
        int[] m = new int[16];
        // Every block but the last is compressed here; the last (possibly empty) one below.
        while (input.length - offset > 64) {
            counter += 64;
            load(input, offset, 64, m);
            compress(h, m, counter, false);
            offset += 64;
        }
        int rest = input.length - offset;
        counter += rest;
        load(input, offset, rest, m);
        compress(h, m, counter, true);
        byte[] out = new byte[outLen];
        for (int i = 0; i < outLen; i++) {
            out[i] = (byte) (h[i >> 2] >>> (8 * (i & 3)));
        }
        return out;
    }

    private static void load(byte[] input, int offset, int count, int[] m) {
        byte[] block = new byte[64];
        System.arraycopy(input, offset, block, 0, count);
        for (int i = 0; i < 16; i++) {
            m[i] = (block[4 * i] & 255) | (block[4 * i + 1] & 255) << 8 | (block[4 * i + 2] & 255) << 16 | (block[4 * i + 3] & 255) << 24;
        }
    }

    private static void compress(int[] h, int[] m, long counter, boolean last) {
        int[] v = new int[16];
        System.arraycopy(h, 0, v, 0, 8);
        System.arraycopy(IV, 0, v, 8, 8);
        v[12] ^= (int) counter;
        v[13] ^= (int) (counter >>> 32);
        if (last) {
            v[14] = ~v[14];
        }
        for (int round = 0; round < 10; round++) {
            byte[] s = SIGMA[round];
            mix(v, 0, 4, 8, 12, m[s[0]], m[s[1]]);
            mix(v, 1, 5, 9, 13, m[s[2]], m[s[3]]);
            mix(v, 2, 6, 10, 14, m[s[4]], m[s[5]]);
            mix(v, 3, 7, 11, 15, m[s[6]], m[s[7]]);
            mix(v, 0, 5, 10, 15, m[s[8]], m[s[9]]);
            mix(v, 1, 6, 11, 12, m[s[10]], m[s[11]]);
            mix(v, 2, 7, 8, 13, m[s[12]], m[s[13]]);
            mix(v, 3, 4, 9, 14, m[s[14]], m[s[15]]);
        }
        for (int i = 0; i < 8; i++) {
            h[i] ^= v[i] ^ v[i + 8];
        }
    }

    private static void mix(int[] v, int a, int b, int c, int d, int x, int y) {
        v[a] = v[a] + v[b] + x;
        v[d] = Integer.rotateRight(v[d] ^ v[a], 16);
        v[c] = v[c] + v[d];
        v[b] = Integer.rotateRight(v[b] ^ v[c], 12);
        v[a] = v[a] + v[b] + y;
        v[d] = Integer.rotateRight(v[d] ^ v[a], 8);
        v[c] = v[c] + v[d];
        v[b] = Integer.rotateRight(v[b] ^ v[c], 7);
    }

    /** A client with the same timeouts as ApiClient's: 10 s to connect, 20 s to read. */
    public static OkHttpClient newHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Downloads the portal's CA certificate, served at /ca.cer under the portal address. A failed
     * status throws HttpStatusException, an empty body an IOException.
     */
    public static byte[] downloadCaCertificate(String portal) throws IOException {
        String url = portal + "/ca.cer";
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = newHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new HttpStatusException(response.code());
            }
            ResponseBody body = response.body();
            byte[] bytes = body != null ? body.bytes() : new byte[0];
            if (bytes.length == 0) {
                throw new IOException("empty body: " + url);
            }
            return bytes;
        }
    }
}
