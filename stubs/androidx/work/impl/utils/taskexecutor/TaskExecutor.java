// Stand-in for WorkManager's TaskExecutor (served only as AAR), named by Socks5Server's second
// constructor (a merged branch).
package androidx.work.impl.utils.taskexecutor;

public interface TaskExecutor {
}
