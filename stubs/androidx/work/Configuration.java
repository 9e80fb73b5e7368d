// Stand-in for WorkManager's Configuration (served only as AAR), named by Socks5Server's second
// constructor (a merged branch). No behaviour.
package androidx.work;

public final class Configuration {
}
