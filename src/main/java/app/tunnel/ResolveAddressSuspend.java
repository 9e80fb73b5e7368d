package app.tunnel;

/**
 * Coroutine body that resolves the host. Success or any thrown failure is wrapped in the returned
 * result object, so the caller never sees an exception from here.
 */
public final class ResolveAddressSuspend extends U1.f_2 implements b2.p_2 {
    public Object scope;

    public final String dn;

    public ResolveAddressSuspend(String host, S1.d_2 continuation) {
        super(2, continuation);
        this.dn = host;
    }

    @Override // U1.f_2
    public final S1.d_2 b(Object obj, S1.d_2 completion) {
        // Each start gets its own instance carrying the receiving scope, so this instance's fields
        // are never changed.
        ResolveAddressSuspend copy = new ResolveAddressSuspend(this.dn, completion);
        copy.scope = obj;
        return copy;
    }

    @Override // b2.p_2
    public final Object d(Object obj, Object obj2) {
        return ((ResolveAddressSuspend) b((k2.r_2) obj, (S1.d_2) obj2)).e(O1.h_2.a);
    }

    @Override // U1.f_2
    public final Object e(Object obj) {
        Object obj2;
        C0.f_2.W(obj);
        k2.r_2 scope = (k2.r_2) this.scope;
        String domain = this.dn;
        try {
            u2.o_2 jsonType = ApiClient.JSON_MEDIA_TYPE;
            obj2 = KeyUtils.resolveHost(domain);
        } catch (Throwable th) {
            obj2 = C0.f_2.k(th);
        }
        return new O1.e_2(obj2);
    }
}
