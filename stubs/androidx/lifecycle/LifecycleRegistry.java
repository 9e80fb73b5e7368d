// Stand-in for androidx.lifecycle's LifecycleRegistry (served only as AAR): the state its owner
// sets; reaching DESTROYED ends the owner's lifecycleScope.
package androidx.lifecycle;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public synchronized State getCurrentState() {
        return state;
    }

    public void setCurrentState(State newState) {
        synchronized (this) {
            state = newState;
        }
        if (newState == State.DESTROYED) {
            cancelScope();
        }
    }
}
