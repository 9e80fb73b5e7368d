package app.tunnel;

/**
 * Fetches widget JSON for target off the caller.
 */
public final class RemoteFetch extends U1.f_2 implements b2.p_2 {
    public Object scope;

    public final String target;

    public RemoteFetch(String target, S1.d_2 continuation) {
        super(2, continuation);
        this.target = target;
    }

    @Override
    public final S1.d_2 b(Object scope, S1.d_2 continuation) {
        RemoteFetch remoteFetch = new RemoteFetch(target, continuation);
        remoteFetch.scope = scope;
        return remoteFetch;
    }

    @Override
    public final Object d(Object scope, Object continuation) {
        return ((RemoteFetch) b((k2.r_2) scope, (S1.d_2) continuation)).e(O1.h_2.a);
    }

    @Override
    public final Object e(Object result) {
        C0.f_2.W(result);
        Object outcome;
        try {
            // Any throwable, including network errors, is captured and returned inside O1.e_2
            // instead of propagating.
            outcome = Blake2s.fetchWidgetJson(target);
        } catch (Throwable e) {
            outcome = C0.f_2.k(e);
        }
        return new O1.e_2(outcome);
    }
}
