/*
 * Serves SOCKS5 requests. A TCP CONNECT is classified by destination and then relayed through a
 * protected upstream socket, refused, or answered as length-prefixed DNS by the DNS handler. A UDP
 * request gets a loopback datagram relay. Every upstream and relay socket is tracked in a shared
 * concurrent set, so stop can close the listening socket, then every tracked socket, and then shut
 * down both executors. The relay methods and stop cast the fields to the types the first
 * constructor stores, so they need an instance built that way.
 */
package app.tunnel;

import android.content.Context;
import android.util.Log;

import androidx.work.impl.WorkDatabase;


import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;

public final class Socks5Server {

    // The second constructor keeps WorkManager state in these same slots.
    public final Object protector;
    public final Object classifier;
    public final Object dnsHandler;
    /**
     * Left null by the first constructor; stop closes it only when it is set.
     */
    public Object serverSocket;
    public final Object ioExecutor;
    public final Object dnsExecutor;
    /**
     * Backed by a concurrent map, so relay threads can add and remove sockets while stop iterates
     * over them.
     */
    public final Object openSockets;

    public Socks5Server(ProtectSocketAction protector, Function1 dnsHandler) {
        this.protector = protector;
        this.dnsHandler = dnsHandler;
        this.classifier = new RuleClassifier();
        // Unbounded cached pool of daemon "socks" threads for the blocking relay tasks.
        this.ioExecutor = Executors.newCachedThreadPool(new SocksThreadFactory(0));
        // DNS pool: exactly 4 threads and up to 64 queued tasks. Any task beyond that is silently
        // dropped by DiscardPolicy instead of throwing, and idle threads end after 30 seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(64), new SocksThreadFactory(1), new ThreadPoolExecutor.DiscardPolicy());
        executor.allowCoreThreadTimeOut(true);
        this.dnsExecutor = executor;
        this.openSockets = ConcurrentHashMap.newKeySet();
    }

    /**
     * Stores WorkManager collaborators in the proxy's fields. None of them are the executors or
     * socket set that the other methods cast to.
     */
    public Socks5Server(Context context, androidx.work.Configuration workConfig, androidx.work.impl.utils.taskexecutor.TaskExecutor taskExecutor, androidx.work.impl.Processor processor, WorkDatabase database, androidx.work.impl.model.WorkSpec spec, ArrayList list) {
        new androidx.work.WorkerParameters.RuntimeExtras();
        this.protector = context.getApplicationContext();
        this.classifier = taskExecutor;
        this.dnsHandler = processor;
        this.serverSocket = workConfig;
        this.ioExecutor = database;
        this.dnsExecutor = spec;
        this.openSockets = list;
    }

    /**
     * Sends a ten-byte SOCKS5 reply: version 5, the status, a reserved zero, address type 1
     * (IPv4), then a zero address and port. Status 0 is success, 2 is not allowed by ruleset, and
     * 5 is connection refused.
     */
    public static void writeReply(OutputStream stream, int status) throws IOException {
        stream.write(new byte[]{5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        stream.flush();
    }

    /**
     * Opens a loopback datagram socket for the client and a protected upstream socket, and tells
     * the client where to send datagrams. It starts one task per direction, then blocks on the TCP
     * control stream, so the association lasts as long as that connection.
     */
    public void relayUdp(DataInputStream dataInputStream, OutputStream outputStream) throws IOException {
        Executor executor = (ExecutorService) this.ioExecutor;
        // Port 0 picks a free loopback port, which is reported to the client below.
        DatagramSocket localSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        DatagramSocket upstreamSocket = new DatagramSocket();
        ConcurrentHashMap.KeySetView open = (ConcurrentHashMap.KeySetView) this.openSockets;
        open.add(localSocket);
        open.add(upstreamSocket);
        // A failed protect is only logged, and the relay still proceeds.
        if (!(Boolean) ((ProtectSocketAction) this.protector).invoke(upstreamSocket)) {
            Log.w("Socks5Relay", "protect נכשל (UDP)");
        }

        // Shared by both relay tasks; it starts empty.
        AtomicReference peer = new AtomicReference<>(null);
        try {
            byte[] address = localSocket.getLocalAddress().getAddress();
            int localPort = localSocket.getLocalPort();
            // Reports the bound address and port, port high byte first. For example, port 40000
            // (0x9C40) is sent as 0x9C, 0x40.
            outputStream.write(new byte[]{5, 0, 0, 1, address[0], address[1], address[2], address[3], (byte) (localPort >> 8), (byte) localPort});
            outputStream.flush();
            executor.execute(new BackgroundTask(localSocket, this, peer, upstreamSocket, 1));
            executor.execute(new UdpReplyTask(upstreamSocket, this, peer, localSocket));
            // Reads and discards bytes until end of stream. Only then does the finally block close
            // both datagram sockets, which unblocks any receive waiting on them.
            do {
            } while (dataInputStream.read() >= 0);
        } finally {
            open.remove(localSocket);
            open.remove(upstreamSocket);
            localSocket.close();
            upstreamSocket.close();
        }
    }

    /**
     * Branches on the RuleAction ordinal. Pass (0) relays the connection, Block (1) replies with
     * status 2 and returns, and Dns (2) replies success and then answers DNS messages. Any other
     * ordinal throws.
     */
    public void handleConnect(Socket socket, DataInputStream dataInputStream, OutputStream outputStream, InetSocketAddress destination) throws IOException {
        byte[] answer;
        int ordinal = RuleClassifier.classify(destination).ordinal();
        if (ordinal == 0) {
            Socket upstream = new Socket();
            ConcurrentHashMap.KeySetView open = (ConcurrentHashMap.KeySetView) this.openSockets;
            // Registered before connecting, so stop can close it even while connect is still
            // blocking.
            open.add(upstream);
            try {
                upstream.bind(null);
                if (!(Boolean) ((ProtectSocketAction) this.protector).invoke(upstream)) {
                    Log.w("Socks5Relay", "protect נכשל (TCP)");
                }
                upstream.setTcpNoDelay(true);
                // Waits at most 10 seconds; success is reported to the client only after the
                // connect completes.
                upstream.connect(destination, 10000);
                writeReply(outputStream, 0);
                InputStream upstreamIn = upstream.getInputStream();
                OutputStream upstreamOut = upstream.getOutputStream();
                CountDownLatch countDownLatch = new CountDownLatch(1);
                ((ExecutorService) this.ioExecutor).execute(new TaskRunnable(this, upstreamIn, outputStream, countDownLatch, socket, 2));
                // Uses a 32 KiB buffer and flushes each chunk as soon as it is written.
                byte[] buffer = new byte[32768];
                try {
                    while (true) {
                        int read = dataInputStream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        upstreamOut.write(buffer, 0, read);
                        upstreamOut.flush();
                    }
                } catch (Exception ignored) {
                }
                try {
                    // Half-closing tells the destination that client data has ended while the
                    // reply direction keeps running. Errors are ignored.
                    upstream.shutdownOutput();
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                // Waits for the latch to reach zero before the finally block closes the upstream
                // socket.
                countDownLatch.await();
            } catch (Exception e) {
                try {
                    // Any failure, such as a refused or timed-out connect, is reported with status
                    // 5. An error while writing that reply is ignored.
                    writeReply(outputStream, 5);
                } catch (Throwable replyError) {
                    ResultKt.createFailure(replyError);
                }
            } finally {
                // Runs on every path, so the upstream socket is always untracked and closed.
                open.remove(upstream);
                try {
                    upstream.close();
                } catch (Throwable closeError) {
                    ResultKt.createFailure(closeError);
                }
            }
            return;
        }
        if (ordinal == 1) {
            writeReply(outputStream, 2);
            return;
        }
        // Each DNS message carries a two-byte big-endian length prefix. For example, a 45-byte
        // query arrives as 0x00 0x2D followed by 45 bytes.
        if (ordinal == 2) {
            writeReply(outputStream, 0);
            do {
                Object lengthResult;
                try {
                    // End of stream or any read error on the length becomes null, which ends the
                    // session quietly.
                    lengthResult = dataInputStream.readUnsignedShort();
                } catch (Throwable e) {
                    lengthResult = ResultKt.createFailure(e);
                }
                if (lengthResult instanceof Result.Failure) {
                    lengthResult = null;
                }
                Integer queryLength = (Integer) lengthResult;
                if (queryLength == null) {
                    return;
                }
                byte[] query = new byte[queryLength.intValue()];
                // If the stream ends mid-query, readFully throws, and that exception propagates
                // out of handleConnect.
                dataInputStream.readFully(query);
                // A null answer from the handler ends the session without a reply.
                answer = (byte[]) ((Function1) this.dnsHandler).invoke(query);
                if (answer == null) {
                    return;
                }
                // Writes the answer length as two bytes, high byte first.
                outputStream.write(new byte[]{(byte) (answer.length >> 8), (byte) answer.length});
                outputStream.write(answer);
                outputStream.flush();
            } while (answer != null);
            return;
        }
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Closes the listening socket, then every tracked socket, ignoring close errors. It then
     * clears the set and interrupts both pools with shutdownNow. Closing the sockets makes threads
     * blocked on their I/O fail, which is how active relays end.
     */
    public void stop() {
        try {
            ServerSocket serverSocket = (ServerSocket) this.serverSocket;
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        ConcurrentHashMap.KeySetView open = (ConcurrentHashMap.KeySetView) this.openSockets;
        // The concurrent key set's iterator tolerates relay threads adding or removing entries
        // during the loop.
        for (Closeable closeable : (ConcurrentHashMap.KeySetView<Closeable, ?>) open) {
            try {
                closeable.close();
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }
        open.clear();
        ((ExecutorService) this.ioExecutor).shutdownNow();
        ((ThreadPoolExecutor) this.dnsExecutor).shutdownNow();
    }
}
