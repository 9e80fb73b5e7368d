// Stand-in for WorkManager's WorkSpec (served only as AAR), named by Socks5Server's second
// constructor (a merged branch). No behaviour.
package androidx.work.impl.model;

public final class WorkSpec {
}
