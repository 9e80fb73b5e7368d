/*
 * Stand-in for the WireGuard peer that the Watchdog probes, which can't be reached here. It makes
 * its own X25519 key pair (the JDK's) and prints its public key. It answers a handshake initiation
 * (type 1, 148 bytes) whose mac1 is right for that key (BLAKE2s, bcprov's, keyed with
 * BLAKE2s("mac1----" || public key), over the first 116 bytes) with a handshake response (type 2,
 * 92 bytes) that carries its own sender index and the initiator's index as receiver; it drops
 * every other datagram without a word, as a real peer does. It prints a line for each initiation
 * it answers or drops; it keeps no session and carries no traffic.
 * Run: java -cp <classes> local.WireGuardPeerStub PORT
 */
package local;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.digests.Blake2sDigest;

public final class WireGuardPeerStub {
    public final DatagramSocket socket;
    /** The public key, base64, as the [Peer] PublicKey of a tunnel config. */
    public final String publicKey;
    private final byte[] mac1Key;
    public volatile int handshakes;

    public WireGuardPeerStub(int port) throws IOException, GeneralSecurityException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        byte[] key = newPublicKey();
        publicKey = Base64.getEncoder().encodeToString(key);
        Blake2sDigest digest = new Blake2sDigest(256);
        byte[] label = "mac1----".getBytes(StandardCharsets.US_ASCII);
        digest.update(label, 0, label.length);
        digest.update(key, 0, key.length);
        mac1Key = new byte[32];
        digest.doFinal(mac1Key, 0);
    }

    /** A fresh X25519 public key (the JDK's), raw: the X.509 form ends with its 32 bytes. */
    static byte[] newPublicKey() throws GeneralSecurityException {
        byte[] encoded = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        WireGuardPeerStub peer = new WireGuardPeerStub(Integer.parseInt(args[0]));
        System.out.println("wireguard peer stub: udp 127.0.0.1:" + peer.socket.getLocalPort() + ", public key " + peer.publicKey);
        peer.serve();
    }

    public WireGuardPeerStub start() {
        Thread t = new Thread(this::serve, "wg-peer-stub");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void serve() {
        SecureRandom random = new SecureRandom();
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (p.getLength() != 148 || buf[0] != 1 || buf[1] != 0 || buf[2] != 0 || buf[3] != 0) {
                    System.out.println("wireguard peer stub: dropped " + p.getLength() + " bytes from " + p.getSocketAddress()
                            + ": not a handshake initiation");
                    continue;
                }
                int initiator = ByteBuffer.wrap(buf, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                Blake2sDigest mac = new Blake2sDigest(mac1Key, 16, null, null);
                mac.update(buf, 0, 116);
                byte[] mac1 = new byte[16];
                mac.doFinal(mac1, 0);
                if (!MessageDigest.isEqual(mac1, Arrays.copyOfRange(buf, 116, 132))) {
                    System.out.println("wireguard peer stub: dropped initiation " + Integer.toUnsignedString(initiator)
                            + " from " + p.getSocketAddress() + ": mac1 is not for this key");
                    continue;
                }
                ByteBuffer reply = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN);
                reply.put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
                reply.putInt(random.nextInt());
                reply.putInt(initiator);
                byte[] ephemeral = new byte[32];
                random.nextBytes(ephemeral);
                reply.put(ephemeral);
                handshakes++;
                socket.send(new DatagramPacket(reply.array(), 92, p.getSocketAddress()));
                System.out.println("wireguard peer stub: answered initiation " + Integer.toUnsignedString(initiator)
                        + " from " + p.getSocketAddress());
            } catch (IOException e) {
                // closed
            }
        }
    }
}
