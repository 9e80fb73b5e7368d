/*
 * Creates daemon threads named "socks" for kind 0 and "socks-dns" for any other kind, so pool
 * threads never keep the process alive.
 */
package app.tunnel;

import java.util.concurrent.ThreadFactory;

public final class SocksThreadFactory implements ThreadFactory {
    public final int kind;
    public SocksThreadFactory(int kind) { this.kind = kind; }
    @Override public final Thread newThread(Runnable r) { if (kind == 0) { Thread thread = new Thread(r, "socks"); thread.setDaemon(true); return thread; } Thread thread = new Thread(r, "socks-dns"); thread.setDaemon(true); return thread; }
}
