/*
 * Tests OtpVerifier on pure inputs. Each verifyCode call takes a BackoffState and returns a Pair
 * of outcome and new state, and the caller must pass that new state into the next call for replay
 * and miss counts to carry over. Covers the counter-code window and replay, the five-miss lock,
 * recovery codes and their lock, UsageStore's state persistence, and the HTTP status mapping with
 * its enum order.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offline parent codes: the code window and replay, the locks, recovery codes. */
@RunWith(RobolectricTestRunner.class)
public class OtpRulesTest {
    private static final String SECRET = "parent-secret";
    private static final String DEVICE = "device-1";
    private static final long NOW = 1_700_000_000_000L;
    /**
     * FRESH equals what UsageStore.loadState returns after clearState. Its lastUsed of −1 means no
     * step has been used yet.
     */
    private static final BackoffState FRESH = new BackoffState(-1L, 0, 0L, -1L, 0L, 0, 0L);

    @Test
    public void aCounterCodeWorksOnceInItsWindow() {
        long step = OtpVerifier.timeStep(NOW);
        String code = OtpVerifier.computeCode(step, SECRET, DEVICE, "off");
        Pair first = OtpVerifier.verifyCode(SECRET, DEVICE, code, NOW, FRESH, "off", 0L);
        assertEquals(new CounterOk(step), first.getFirst());
        BackoffState used = (BackoffState) first.getSecond();
        // The returned state records the accepted step, which is what makes a second use of the
        // same code fail.
        assertEquals(step, used.lastUsed);
        // The same code again is a replay; the next step's code is still good.
        assertSame(StateMarker.INVALID, OtpVerifier.verifyCode(SECRET, DEVICE, code, NOW, used, "off", 0L).getFirst());
        String next = OtpVerifier.computeCode(step + 1, SECRET, DEVICE, "off");
        assertEquals(new CounterOk(step + 1), OtpVerifier.verifyCode(SECRET, DEVICE, next, NOW, used, "off", 0L).getFirst());
        // Two steps ahead is outside the window.
        String far = OtpVerifier.computeCode(step + 2, SECRET, DEVICE, "off");
        assertSame(StateMarker.INVALID, OtpVerifier.verifyCode(SECRET, DEVICE, far, NOW, FRESH, "off", 0L).getFirst());
    }

    @Test
    public void fiveMissesLockForFifteenMinutes() {
        long step = OtpVerifier.timeStep(NOW);
        String good = OtpVerifier.computeCode(step, SECRET, DEVICE, "off");
        BackoffState state = FRESH;
        for (int i = 0; i < 5; i++) {
            // Picks a wrong code that is guaranteed to differ from the real one, even if the real
            // code happens to be 999999.
            Pair result = OtpVerifier.verifyCode(SECRET, DEVICE, "999999".equals(good) ? "999998" : "999999", NOW, state, "off", 0L);
            assertSame(StateMarker.INVALID, result.getFirst());
            state = (BackoffState) result.getSecond();
        }
        // 900 000 ms is the fifteen-minute lock, counted from the fifth miss.
        assertEquals(NOW + 900_000L, state.lockedUntilMs);
        assertSame(StateMarker.LOCKED, OtpVerifier.verifyCode(SECRET, DEVICE, good, NOW + 1000L, state, "off", 0L).getFirst());
        // Exactly at lockedUntilMs the lock has ended, and that moment's code is accepted.
        long later = NOW + 900_000L;
        String laterCode = OtpVerifier.computeCode(OtpVerifier.timeStep(later), SECRET, DEVICE, "off");
        assertTrue(OtpVerifier.verifyCode(SECRET, DEVICE, laterCode, later, state, "off", 0L).getFirst() instanceof CounterOk);
    }

    @Test
    public void recoveryCodesAndTheirLock() throws Exception {
        String recovery = recoveryCode(1);
        Pair ok = OtpVerifier.verifyCode(SECRET, DEVICE, recovery, NOW, FRESH, "off", 5_000L);
        assertSame(StateMarker.RECOVERED, ok.getFirst());
        // A used recovery code is not accepted again.
        assertEquals(2L, ((BackoffState) ok.getSecond()).recoveryValue);
        assertSame(StateMarker.INVALID, OtpVerifier.verifyCode(SECRET, DEVICE, recovery, NOW, (BackoffState) ok.getSecond(), "off", 5_000L).getFirst());
        // A code beyond the stored counter and the three after it is not accepted.
        assertSame(StateMarker.INVALID, OtpVerifier.verifyCode(SECRET, DEVICE, recoveryCode(4), NOW, FRESH, "off", 5_000L).getFirst());
        BackoffState state = FRESH;
        for (int i = 0; i < 5; i++) {
            // Five wrong eight-digit entries set the recovery lock.
            state = (BackoffState) OtpVerifier.verifyCode(SECRET, DEVICE, "00000000", NOW, state, "off", 5_000L).getSecond();
        }
        // With the last argument at 20 000 the recovery lock still holds; at 40 000 it has ended.
        assertSame(StateMarker.RECOVERY_LOCKED, OtpVerifier.verifyCode(SECRET, DEVICE, recovery, NOW, state, "off", 20_000L).getFirst());
        assertSame(StateMarker.RECOVERED, OtpVerifier.verifyCode(SECRET, DEVICE, recovery, NOW, state, "off", 40_000L).getFirst());
    }

    @Test
    public void theStoreNeverMovesLastUsedBack() {
        UsageStore store = new UsageStore(RuntimeEnvironment.getApplication());
        store.clearState();
        assertEquals(FRESH, store.loadState());
        store.updateState(new UsageUpdate(0, 500L));
        // A later update with a lower value (400) does not move lastUsed back from 500.
        store.updateState(new UsageUpdate(1, 400L));
        assertEquals(500L, store.loadState().lastUsed);
        store.clearState();
        assertEquals(-1L, store.loadState().lastUsed);
    }

    @Test
    public void httpStatusesMapInActionRunnersOrder() {
        assertSame(VerifyStatus.OK, OtpVerifier.statusForHttp(204, false, false));
        // A null HTTP status with the second flag set maps to LOCAL, but a 404 stays ERROR even
        // with that flag.
        assertSame(VerifyStatus.LOCAL, OtpVerifier.statusForHttp(null, true, false));
        assertSame(VerifyStatus.ERROR, OtpVerifier.statusForHttp(404, true, false));
        assertSame(VerifyStatus.LOCKED, OtpVerifier.statusForHttp(429, false, false));
        assertSame(VerifyStatus.WRONG, OtpVerifier.statusForHttp(403, false, false));
        assertEquals(Arrays.asList(VerifyStatus.OK, VerifyStatus.LOCAL, VerifyStatus.LOCKED, VerifyStatus.WRONG, VerifyStatus.ERROR),
                Arrays.asList(VerifyStatus.values()));
    }

    private static String recoveryCode(long index) throws Exception {
        // Recomputes a recovery code independently of OtpVerifier. It takes an HMAC-SHA256 of
        // "device|recovery" (index 0) or "device|recovery|n", keyed with the secret. The first
        // four bytes form a 31-bit number with the top bit masked off, and this is reduced modulo
        // 10^8 and zero-padded to eight digits.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String message = index == 0 ? DEVICE + "|recovery" : DEVICE + "|recovery|" + index;
        byte[] d = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        long bin = ((d[0] & 127L) << 24) | ((d[1] & 255L) << 16) | ((d[2] & 255L) << 8) | (d[3] & 255L);
        return String.format("%08d", bin % 100000000L);
    }
}
