package app.tunnel;

/**
 * Coroutine body that fetches status. Success or thrown failure is wrapped in the returned result,
 * never propagated.
 */
public final class SetupSuspend extends U1.f_2 implements b2.p_2 {
    public Object scope;
    public final Enrollment settings;

    public SetupSuspend(Enrollment enrollment, S1.d_2 continuation) {
        super(2, continuation);
        this.settings = enrollment;
    }

    @Override // U1.f_2
    public final S1.d_2 b(Object obj, S1.d_2 completion) {
        SetupSuspend copy = new SetupSuspend(this.settings, completion);
        copy.scope = obj;
        return copy;
    }

    @Override // b2.p_2
    public final Object d(Object obj, Object obj2) {
        return ((SetupSuspend) b((k2.r_2) obj, (S1.d_2) obj2)).e(O1.h_2.a);
    }

    @Override // U1.f_2
    public final Object e(Object obj) {
        Object obj2;
        C0.f_2.W(obj);
        k2.r_2 scope = (k2.r_2) this.scope;
        Enrollment settings = this.settings;
        try {
            // The argument is true exactly when no parentSecret is stored, that is, when it has
            // length 0.
            obj2 = new ApiClient(settings).fetchStatus(settings.parentSecret.length() == 0);
        } catch (Throwable th) {
            obj2 = C0.f_2.k(th);
        }
        return new O1.e_2(obj2);
    }
}
