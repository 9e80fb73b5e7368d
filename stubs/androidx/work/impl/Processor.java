// Stand-in for WorkManager's Processor (served only as AAR), named by merged branches
// (ConstraintTask kind 14, Socks5Server): k = its lock, j = its execution listeners. No behaviour.
package androidx.work.impl;

import java.util.ArrayList;

public class Processor {
    public final Object k = new Object();
    public final ArrayList<ExecutionListener> j = new ArrayList<>();
}
