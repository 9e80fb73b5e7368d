package app.tunnel;

/**
 * Runs a single call on the stored bytes. b creates a fresh instance with the same bytes for each
 * continuation.
 */
public final class ByteConversion extends U1.f_2 implements b2.p_2 {
    public final byte[] bytes;

    public ByteConversion(byte[] bytes, S1.d_2 continuation) {
        super(2, continuation);
        this.bytes = bytes;
    }

    @Override
    public final S1.d_2 b(Object value, S1.d_2 continuation) {
        return new ByteConversion(bytes, continuation);
    }

    @Override
    public final Object d(Object scope, Object continuation) {
        return ((ByteConversion) b((k2.r_2) scope, (S1.d_2) continuation)).e(O1.h_2.a);
    }

    @Override
    public final Object e(Object result) {
        C0.f_2.W(result);
        return C0.f_2.D(bytes);
    }
}
