/*
 * Probes a WireGuard server by sending one handshake initiation over UDP and reporting whether a
 * matching reply arrives. initiateHandshake follows the Noise IKpsk2 steps: after each Curve25519
 * exchange, hkdf (built on hmacBlake2s) advances the chaining key. aeadEncrypt (ChaCha20 with a
 * zero nonce, plus Poly1305) seals the client static key and a TAI64N timestamp. mac1 is appended
 * before sending. The reply is never decrypted; only its type, length and receiver index are
 * checked.
 */
package app.tunnel;

import com.wireguard.crypto.Curve25519;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

public final class WireGuardHandshake {
   public static final byte[] CONSTRUCTION;
   public static final byte[] IDENTIFIER;
   public static final byte[] LABEL_MAC1;
   public static final SecureRandom RANDOM;

   static {
      Charset charset = Charsets.UTF_8;
      CONSTRUCTION = "Noise_IKpsk2_25519_ChaChaPoly_BLAKE2s".getBytes(charset);
      IDENTIFIER = "WireGuard v1 zx2c4 Jason@zx2c4.com".getBytes(charset);
      LABEL_MAC1 = "mac1----".getBytes(charset);
      RANDOM = new SecureRandom();
   }

   public static byte[] aeadEncrypt(byte[] key, byte[] plaintext, byte[] aad) {
      byte[] nonce = new byte[12];
      // Keys must be 32 bytes; the all-zero nonce is reused only across different keys, since each
      // key here seals one message.
      if (key.length != 32) {
         throw new IllegalArgumentException("Failed requirement.");
      } else {
         // Keystream block 0 supplies the Poly1305 key from its first 32 bytes, so encryption
         // starts at block 1.
         byte[] block0 = ChaCha20Block.chachaBlock(0, key, nonce);
         byte[] polyKey = Arrays.copyOf(block0, 32);
         int off = 0;
         byte[] ct = new byte[plaintext.length];

         for (int counter = 1; off < plaintext.length; counter++) {
            byte[] block = ChaCha20Block.chachaBlock(counter, key, nonce);
            int chunk = Math.min(64, plaintext.length - off);

            for (int i = 0; i < chunk; i++) {
               ct[off + i] = (byte)(plaintext[off + i] ^ block[i]);
            }

            off += 64;
         }

         byte[] lengths = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(aad.length).putLong(ct.length).array();
         // Poly1305 input is the aad, zero padding to a multiple of 16, the ciphertext, its
         // padding, then both lengths as 8-byte little-endian values. A 32-byte aad and 32-byte
         // ciphertext give 80 bytes, five blocks.
         byte[] macData = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(aad, new byte[(16 - aad.length % 16) % 16]), ct), new byte[(16 - ct.length % 16) % 16]);
         macData = ArraysKt.plus(macData, lengths);
         byte[] rBytes = Arrays.copyOf(polyKey, 16);

         // Poly1305 clamping of r
         for (int index : new int[]{3, 7, 11, 15}) {
            // Clears the top four bits of bytes 3, 7, 11 and 15; the next loop clears the low two
            // bits of bytes 4, 8 and 12.
            rBytes[index] &= 15;
         }

         for (int index : new int[]{4, 8, 12}) {
            rBytes[index] &= -4;
         }

         BigInteger r = new BigInteger(1, ArraysKt.reversedArray(rBytes));
         BigInteger acc = BigInteger.ZERO;
         int start = 0;

         while (start < macData.length) {
            int end = start + Math.min(16, macData.length - start);
            byte[] block = ArraysKt.copyOfRange(macData, start, end);
            // The appended 0x01 adds 2^(8*len) to the block value: 2^128 for a full block, less
            // for a short final block.
            byte[] paddedBlock = ArraysKt.plus(block, new byte[]{1});
            acc = acc.add(new BigInteger(1, ArraysKt.reversedArray(paddedBlock))).multiply(r).mod(ChaCha20Block.prime);
            start = end;
         }

         byte[] sBytes = ArraysKt.copyOfRange(polyKey, 16, 32);
         BigInteger total = acc.add(new BigInteger(1, ArraysKt.reversedArray(sBytes)));
         // The sum can need 17 bytes, and toByteArray may add a sign byte. Reversing to
         // little-endian and keeping 16 bytes takes the sum mod 2^128, zero-filling a short
         // result.
         byte[] tagBytes = total.toByteArray();

         tagBytes = ArraysKt.reversedArray(tagBytes);
         byte[] tag = Arrays.copyOf(tagBytes, 16);
         // Output is ciphertext plus a 16-byte tag: a 32-byte key becomes 48 bytes and a 12-byte
         // timestamp becomes 28.
         return ArraysKt.plus(ct, tag);
      }
   }

   public static byte[] hmacBlake2s(byte[] key, byte[] data) {
      // HMAC over BLAKE2s with a 64-byte block: longer keys are first reduced with
      // KeyUtils.blake2s, and shorter ones are zero-padded. 0x36 and 0x5c are the standard ipad
      // and opad bytes.
      byte[] kb = key.length > 64 ? KeyUtils.blake2s(32, key, new byte[0]) : key;
      byte[] padded = Arrays.copyOf(kb, 64);
      byte[] k_ipad = new byte[64];

      for (int i = 0; i < 64; i++) {
         k_ipad[i] = (byte)((padded[i] ^ 54));
      }

      byte[] k_opad = new byte[64];

      for (int i = 0; i < 64; i++) {
         k_opad[i] = (byte)((padded[i] ^ 92));
      }

      return KeyUtils.blake2s(32, ArraysKt.plus(k_opad, KeyUtils.blake2s(32, ArraysKt.plus(k_ipad, data), new byte[0])), new byte[0]);
   }

   public static ArrayList hkdf(int count, byte[] key, byte[] data) {
      // Extract, then expand with T(i) = HMAC(prk, T(i-1) || i), where T(0) is empty. count 2
      // returns [T1, T2], which callers use as the next chaining key and the AEAD key; a count
      // below 1 returns an empty list.
      byte[] prk = hmacBlake2s(key, data);
      ArrayList out = new ArrayList();
      byte[] t = new byte[0];

      int i = 1;
      if (1 <= count) {
         while (true) {
            byte counter = (byte)i;
            t = hmacBlake2s(prk, ArraysKt.plus(t, new byte[]{counter}));
            out.add(t);
            if (i == count) {
               break;
            }

            i++;
         }
      }

      return out;
   }

   public static boolean initiateHandshake(InetSocketAddress endpoint, byte[] clientPrivKey, byte[] serverPubKey, ProtectSocketAction protect) throws IOException {
      SecureRandom random = RANDOM;
      int senderIndex = random.nextInt();
      byte[] ephemeralPriv = new byte[32];
      random.nextBytes(ephemeralPriv);
      boolean result = false;
      // X25519 clamping: clear the low three bits of byte 0, then clear the top bit and set bit 6
      // of byte 31.
      ephemeralPriv[0] &= 0xf8;
      ephemeralPriv[31] = (byte)(ephemeralPriv[31] & 0x7f | 0x40);
      long now = System.currentTimeMillis();
      ByteBuffer timeBuffer = ByteBuffer.allocate(12);
      // The timestamp is 12 big-endian bytes: seconds plus 2^62 + 10, then nanoseconds at
      // millisecond resolution. For example, 234 ms past a second gives 234000000.
      long millisPerSecond = 1000;
      // TAI64N timestamp
      byte[] timestamp = timeBuffer.putLong(now / millisPerSecond + 4611686018427387914L)
            .putInt((int)(now % millisPerSecond * 1000000)).array();
      byte[] staticPub = new byte[32];
      // With a null base point, eval gives the public key; later calls pass serverPubKey to get
      // shared secrets.
      Curve25519.eval(staticPub, 0, clientPrivKey, null);
      byte[] ephemeralPub = new byte[32];
      Curve25519.eval(ephemeralPub, 0, ephemeralPriv, null);
      // Each DH result passes through hkdf, and each ciphertext is hashed into the running hash,
      // which is the aad for the next encryption.
      byte[] chainingKey = KeyUtils.hash(CONSTRUCTION);
      byte[] hash = KeyUtils.blake2s(32, ArraysKt.plus(KeyUtils.blake2s(32, ArraysKt.plus(chainingKey, IDENTIFIER), new byte[0]), serverPubKey), new byte[0]);
      byte[] chainingKey1 = (byte[]) hkdf(1, chainingKey, ephemeralPub).get(0);
      byte[] hash1 = KeyUtils.blake2s(32, ArraysKt.plus(hash, ephemeralPub), new byte[0]);
      byte[] ephemeralStatic = new byte[32];
      Curve25519.eval(ephemeralStatic, 0, ephemeralPriv, serverPubKey);
      ArrayList esKeys = hkdf(2, chainingKey1, ephemeralStatic);
      byte[] chainingKey2 = (byte[]) esKeys.get(0);
      byte[] encryptedStatic = aeadEncrypt((byte[]) esKeys.get(1), staticPub, hash1);
      byte[] hash2 = KeyUtils.blake2s(32, ArraysKt.plus(hash1, encryptedStatic), new byte[0]);
      byte[] staticStatic = new byte[32];
      Curve25519.eval(staticStatic, 0, clientPrivKey, serverPubKey);
      ArrayList ssKeys = hkdf(2, chainingKey2, staticStatic);
      byte[] chainingKey3 = (byte[]) ssKeys.get(0);
      byte[] encryptedTimestamp = aeadEncrypt((byte[]) ssKeys.get(1), timestamp, hash2);
      // Handshake initiation message (type 1)
      ByteBuffer message = ByteBuffer.allocate(148).order(ByteOrder.LITTLE_ENDIAN);
      message.put((byte) 1);
      message.put((byte) 0);
      message.put((byte) 0);
      message.put((byte) 0);
      message.putInt(senderIndex);
      message.put(ephemeralPub);
      message.put(encryptedStatic);
      message.put(encryptedTimestamp);
      // So far the message holds type 1 and three zero bytes, the little-endian senderIndex, the
      // 32-byte ephemeral key, the 48-byte encrypted static key and the 28-byte encrypted
      // timestamp: 116 bytes in all.
      byte[] unsigned = message.array();
      // mac1 covers the first 116 bytes; mac2 stays zero
      byte[] macInput = Arrays.copyOf(unsigned, 116);
      // The position is 116, so the 16-byte mac1 fills bytes 116-131 and bytes 132-147 keep their
      // zeros. array() returns the same backing array, so packetBytes holds all 148 bytes.
      message.put(KeyUtils.blake2s(16, macInput, KeyUtils.blake2s(32, ArraysKt.plus(LABEL_MAC1, serverPubKey), new byte[0])));
      byte[] packetBytes = message.array();
      DatagramSocket socket = new DatagramSocket();
      try {
         protect.invoke(socket);
         socket.setSoTimeout(3000);
         socket.send(new DatagramPacket(packetBytes, packetBytes.length, endpoint));
         byte[] response = new byte[256];
         // Each receive waits at most 3 s and the loop ends at a 3 s deadline; unrelated packets
         // are skipped, and a timeout leaves result false.
         long deadline = System.currentTimeMillis() + 3000;
         while (System.currentTimeMillis() < deadline) {
            DatagramPacket packet = new DatagramPacket(response, 256);
            try {
               socket.receive(packet);
            } catch (SocketTimeoutException e) {
               break;
            }
            int length = packet.getLength();
            // A type 2 response has the receiver index at bytes 8-11, after its own sender index;
            // other types are read at bytes 4-7. Packets shorter than 8 bytes, or with nonzero
            // reserved bytes, are ignored.
            int offset = 8;
            if (length >= 8 && response[1] == 0 && response[2] == 0 && response[3] == 0) {
               byte type = response[0];
               if (type != 2) {
                  offset = 4;
               }
               // Accept a handshake response (type 2) or cookie reply (type 3) addressed to our sender index
               int receiverIndex = ByteBuffer.wrap(response, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
               if ((type == 2 && length == 92 || type == 3 && length == 64) && receiverIndex == senderIndex) {
                  result = true;
                  break;
               }
            }
         }
      } catch (Throwable e) {
         // On any throwable, closeFinally closes the socket with that throwable before it
         // propagates; the normal path closes the socket after the loop.
         try {
            throw e;
         } finally {
            CloseableKt.closeFinally(socket, e);
         }
      }
      CloseableKt.closeFinally(socket, null);
      return result;
   }
}
