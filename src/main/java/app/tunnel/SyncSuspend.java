package app.tunnel;

/**
 * Coroutine body that builds a fresh HTTP client for every run and calls pause(null, 0, null).
 * Success or thrown failure is wrapped in the result.
 */
public final class SyncSuspend extends U1.f_2 implements b2.p_2 {
    public Object scope;
    public final Enrollment settings;

    public SyncSuspend(Enrollment enrollment, S1.d_2 continuation) {
        super(2, continuation);
        this.settings = enrollment;
    }

    @Override // U1.f_2
    public final S1.d_2 b(Object obj, S1.d_2 completion) {
        SyncSuspend copy = new SyncSuspend(this.settings, completion);
        copy.scope = obj;
        return copy;
    }

    @Override // b2.p_2
    public final Object d(Object obj, Object obj2) {
        return ((SyncSuspend) b((k2.r_2) obj, (S1.d_2) obj2)).e(O1.h_2.a);
    }

    @Override // U1.f_2
    public final Object e(Object obj) {
        Object obj2;
        C0.f_2.W(obj);
        k2.r_2 scope = (k2.r_2) this.scope;
        Enrollment settings = this.settings;
        try {
            Object obj3 = ApiClient.JSON_MEDIA_TYPE;
            u2.o_2 jsonType = ApiClient.JSON_MEDIA_TYPE;
            u2.q_2 client = KeyUtils.newHttpClient();
            ApiClient client2 = new ApiClient(settings, client);
            obj2 = client2.pause(null, 0, null);
        } catch (Throwable th) {
            obj2 = C0.f_2.k(th);
        }
        return new O1.e_2(obj2);
    }
}
