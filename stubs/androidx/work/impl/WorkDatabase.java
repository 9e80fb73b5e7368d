// Stand-in for WorkManager's WorkDatabase (served only as AAR), named by Socks5Server's second
// constructor (a merged branch). No behaviour.
package androidx.work.impl;

public abstract class WorkDatabase {
}
