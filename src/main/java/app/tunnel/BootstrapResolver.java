package app.tunnel;

import android.net.Network;
import android.util.Log;

import dns.DnsPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Sends the raw DNS query over UDP port 53 to each server in turn and returns the first reply that
 * matches the query, or null if none does.
 */
public final class BootstrapResolver implements b2.l_2 {
  public final List servers;
  public final Network network;

  public BootstrapResolver(Network network, List servers) {
    this.network = network;
    this.servers = servers;
  }

  @Override
  public final Object g(Object o) {
    Network network = this.network;
    byte[] q = (byte[]) o;
    c2.g_2.e(q, "q");
    Ipv4FirstComparator comparator = new Ipv4FirstComparator();
    List addresses;
    // Zero or one server needs no sorting; otherwise the servers are tried in the order
    // Ipv4FirstComparator gives.
    if (this.servers.size() <= 1) {
      addresses = P1.k_2.t0(this.servers);
    } else {
      Object[] array = this.servers.toArray(new Object[0]);
      c2.g_2.e(array, "<this>");
      if (array.length > 1) {
        Arrays.sort(array, comparator);
      }
      addresses = P1.j.X(array);
    }
    for (Object addr : addresses) {
      InetAddress server = (InetAddress) addr;
      Object res;
      try {
        DatagramSocket socket = new DatagramSocket();
        try {
          // Binding sends the query over this network rather than the default route.
          network.bindSocket(socket);
          // Each server gets at most 2 seconds to reply before the next one is tried.
          socket.setSoTimeout(2000);
          socket.send(new DatagramPacket(q, q.length, server, 53));
          // Replies longer than 4096 bytes are cut to the buffer size.
          byte[] buf = new byte[4096];
          DatagramPacket inPacket = new DatagramPacket(buf, 4096);
          socket.receive(inPacket);
          byte[] result = Arrays.copyOf(buf, inPacket.getLength());
          c2.g_2.d(result, "copyOf(...)");
          res = result;
        } catch (Throwable throwable) {
          C2.d_2.g(socket, throwable);
          throw throwable;
        }
        C2.d_2.g(socket, null);
      } catch (Throwable throwable) {
        // Any failure becomes a result value, so the loop moves on to the next server.
        res = C0.f_2.k(throwable);
      }
      Throwable error = O1.e_2.a(res);
      if (error != null) {
        String msg = error.getMessage();
        Log.d("BasicEngine", "captive dns " + server + ": " + msg);
      }
      byte[] response = (byte[])(res instanceof O1.d_2 ? null : res);
      // A reply that does not match the query is dropped, and the loop tries the next server.
      if (response != null && DnsPacket.matchesQuery(response, q)) {
        return response;
      }
    }
    return null;
  }
}
