/*
 * Cached DNS response bytes, together with the time they were stored and a flag for whether the
 * entry is complete.
 */
package app.tunnel;

public final class DnsCacheEntry {

    public final byte[] payload;
    public final long timestamp;
    public final boolean complete;
    public DnsCacheEntry(byte[] payload, long timestamp, boolean complete) { this.payload = payload; this.timestamp = timestamp; this.complete = complete; }
}
