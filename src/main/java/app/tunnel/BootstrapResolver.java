/*
 * Sends a raw DNS query over UDP through one Android Network and returns the first reply that
 * DnsPacket.matchesQuery accepts, or null. Servers are tried in Ipv4FirstComparator order. Each
 * attempt opens a fresh socket bound to the network, waits up to 2000 ms for one reply of at most
 * 4096 bytes, and logs any failure before moving to the next server.
 */
package app.tunnel;

import android.net.Network;
import android.util.Log;


import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class BootstrapResolver implements kotlin.jvm.functions.Function1 {
  public final List servers;
  public final Network network;

  public BootstrapResolver(Network network, List servers) {
    this.network = network;
    this.servers = servers;
  }

  @Override
  public final Object invoke(Object input) {
    byte[] query = (byte[]) input;
    Intrinsics.checkNotNullParameter(query, "q");
    Ipv4FirstComparator comparator = new Ipv4FirstComparator();
    List addresses;
    // Zero or one server needs no ordering. Otherwise the servers are copied into an array and
    // sorted there, so the servers list is not reordered.
    if (this.servers.size() <= 1) {
      addresses = CollectionsKt.toList(this.servers);
    } else {
      Object[] array = this.servers.toArray(new Object[0]);
      Intrinsics.checkNotNullParameter(array, "<this>");
      if (array.length > 1) {
        Arrays.sort(array, comparator);
      }
      addresses = ArraysKt.asList(array);
    }
    for (Object addr : addresses) {
      InetAddress server = (InetAddress) addr;
      Object res;
      try {
        DatagramSocket socket = new DatagramSocket();
        try {
          network.bindSocket(socket);
          socket.setSoTimeout(2000);
          socket.send(new DatagramPacket(query, query.length, server, Integer.getInteger("filter.dns.port", 53)));
          byte[] buf = new byte[4096];
          DatagramPacket inPacket = new DatagramPacket(buf, 4096);
          socket.receive(inPacket);
          // Only the bytes actually received are kept. A datagram longer than the 4096-byte buffer
          // arrives truncated.
          byte[] result = Arrays.copyOf(buf, inPacket.getLength());
          Intrinsics.checkNotNullExpressionValue(result, "copyOf(...)");
          res = result;
        } catch (Throwable throwable) {
          CloseableKt.closeFinally(socket, throwable);
          throw throwable;
        }
        CloseableKt.closeFinally(socket, null);
      } catch (Throwable throwable) {
        res = ResultKt.createFailure(throwable);
      }
      Throwable error = res instanceof Result.Failure ? ((Result.Failure) res).exception : null;
      if (error != null) {
        Log.d("BasicEngine", "captive dns " + server + ": " + error.getMessage());
      }
      byte[] response = (byte[])(res instanceof Result.Failure ? null : res);
      if (response != null && DnsPacket.matchesQuery(response, query)) {
        return response;
      }
    }
    // Reached when there are no servers or when every server failed or sent a non-matching reply.
    return null;
  }
}
