package net.dalvanix.filter;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.constraints.ConstraintTask;
import app.dns.RequestHandler;
import app.tunnel.BootstrapResolver;
import app.tunnel.DnsConfig;
import app.tunnel.DnsQueryAction;
import app.tunnel.EstablishException;
import app.tunnel.ProtectSocketAction;
import app.tunnel.ProtectedSocketFactory;
import app.tunnel.Socks5Server;

import kotlin.jvm.internal.Ref;

import okhttp3.OkHttpClient;

/**
 * The VpnService of basic mode, used when the WireGuard tunnel can't run. It holds the VPN with
 * every route and its DNS server inside, answers DNS through RequestHandler kind 1 and runs the
 * SOCKS5 relay on loopback. The packet engine that moves the TUN device's traffic to the relay is
 * native and is not part of this code. The service and GoBackend's tunnel can't hold the VPN at
 * once, so TunnelManager stops one before it starts the other.
 */
public final class FilterVpnService extends VpnService {
    /** The TUN interface's address and the DNS server the VPN announces, both inside the VPN. */
    public static final String TUN_ADDRESS = "10.111.0.1";
    public static final String DNS_ADDRESS = "10.111.0.2";
    /** How long startBasic waits for the service to be created. */
    public static final long START_WAIT_MS = 5000L;

    /** True while basic mode holds the VPN. */
    public static volatile boolean basicActive;
    /** The running service, or null. */
    public static volatile FilterVpnService instance;
    static volatile CountDownLatch created = new CountDownLatch(1);

    public ParcelFileDescriptor tun;
    public DnsConfig dnsConfig;
    public RequestHandler dns;
    public Socks5Server relay;

    /**
     * Starts the service if it isn't running and brings basic mode up in it. Throws
     * EstablishException when the service doesn't start or the VPN can't be established.
     */
    public static void startBasic(Context context) throws EstablishException {
        FilterVpnService service = instance;
        if (service == null) {
            CountDownLatch latch = new CountDownLatch(1);
            created = latch;
            context.startService(new Intent(context, FilterVpnService.class));
            try {
                latch.await(START_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            service = instance;
            if (service == null) {
                throw new EstablishException("the VPN service did not start");
            }
        }
        service.startBasicMode();
    }

    /** Ends basic mode; the service itself keeps running until stop. */
    public static void stopBasic() {
        FilterVpnService service = instance;
        if (service != null) {
            service.stopBasicMode();
        }
    }

    /** Ends basic mode and stops the service, which then gives up the VPN. */
    public static void stop(Context context) {
        stopBasic();
        context.stopService(new Intent(context, FilterVpnService.class));
    }

    /** Waits up to [ms] milliseconds for the service to be destroyed. */
    public static void awaitStopped(long ms) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
        while (instance != null && System.nanoTime() < deadline) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The first network that is not a VPN, which basic mode's own traffic goes out on, or null. */
    public static Network underlyingNetwork(ConnectivityManager cm) {
        if (cm == null) {
            return null;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return network;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        created.countDown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopBasicMode();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Sets up the DNS answers and the relay, then establishes the VPN. When establish() gives no
     * interface (no consent) or fails, everything started is stopped again and EstablishException
     * is thrown.
     */
    public synchronized void startBasicMode() throws EstablishException {
        if (basicActive) {
            return;
        }
        Network network = underlyingNetwork(getSystemService(ConnectivityManager.class));
        // DoH goes to the bootstrap addresses: on the underlying network when there is one,
        // otherwise through protected sockets (the fallback client).
        OkHttpClient.Builder clients = new OkHttpClient.Builder()
                .dns(hostname -> (List<InetAddress>) DnsConfig.bootstrapAddresses);
        OkHttpClient fallbackClient = clients
                .socketFactory(new ProtectedSocketFactory(new ProtectSocketAction(this, 1)))
                .build();
        OkHttpClient httpClient = network != null
                ? clients.socketFactory(network.getSocketFactory()).build()
                : fallbackClient;
        Ref.ObjectRef holder = new Ref.ObjectRef();
        DnsConfig config = new DnsConfig(new DnsQueryAction(holder, httpClient, fallbackClient));
        config.bootstrapResolver = network != null ? new BootstrapResolver(network, DnsConfig.bootstrapAddresses) : null;
        holder.element = config;
        RequestHandler handler = new RequestHandler(1, holder);
        Socks5Server server = new Socks5Server(new ProtectSocketAction(this, 0), handler);
        ParcelFileDescriptor fd;
        try {
            ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            server.serverSocket = serverSocket;
            new Thread(new ConstraintTask(serverSocket, 10, server), "socks-accept").start();
            fd = new Builder()
                    .setSession("basic")
                    .addAddress(InetAddress.getByName(TUN_ADDRESS), 32)
                    .addDnsServer(InetAddress.getByName(DNS_ADDRESS))
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
        } catch (IOException | RuntimeException e) {
            server.stop();
            throw new EstablishException("establish failed", e);
        }
        if (fd == null) {
            server.stop();
            throw new EstablishException("establish gave no interface");
        }
        tun = fd;
        dnsConfig = config;
        dns = handler;
        relay = server;
        basicActive = true;
        Log.i("FilterVpnService", "basic mode on, relay port " + ((ServerSocket) server.serverSocket).getLocalPort());
    }

    /** Closes the relay and the TUN interface. */
    public synchronized void stopBasicMode() {
        basicActive = false;
        if (relay != null) {
            relay.stop();
            relay = null;
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                Log.w("FilterVpnService", "close tun", e);
            }
            tun = null;
        }
        dns = null;
        dnsConfig = null;
    }
}
