package app.tunnel;

import android.webkit.CookieManager;

import java.util.Iterator;
import java.util.List;

import net.dalvanix.filter.MainActivity;

/**
 * Runs one pause, disable or forget request using a password or a one-time code, then applies
 * local cleanup and returns the resulting FilterState.
 */
public final class ActionRunner extends U1.f_2 implements b2.p_2 {
    public final MainActivity activity;
    public final DeviceConfig fallbackConfig;
    public final ExitAction exitAction;
    public final boolean isCode;
    public final String credential;
    public final int pauseDuration;

    public ActionRunner(MainActivity activity, DeviceConfig fallbackConfig, ExitAction exitAction, boolean isCode,
            String credential, int pauseDuration, S1.d_2 continuation) {
        super(2, continuation);
        this.activity = activity;
        this.fallbackConfig = fallbackConfig;
        this.exitAction = exitAction;
        this.isCode = isCode;
        this.credential = credential;
        this.pauseDuration = pauseDuration;
    }

    @Override
    public final S1.d_2 b(Object value, S1.d_2 continuation) {
        // Builds a new instance with the same arguments for the given continuation, so the stored
        // request is reused unchanged.
        return new ActionRunner(activity, fallbackConfig, exitAction, isCode, credential, pauseDuration, continuation);
    }

    @Override
    public final Object d(Object scope, Object continuation) {
        return ((ActionRunner) b((k2.r_2) scope, (S1.d_2) continuation)).e(O1.h_2.a);
    }

    @Override
    public final Object e(Object result) {
        C0.f_2.W(result);
        MainActivity activity = this.activity;
        ExitAction exitAction = this.exitAction;
        boolean isCode = this.isCode;
        String password = credential;
        int pauseDuration = this.pauseDuration;
        // A stored config takes precedence; fallbackConfig is used only when none is stored.
        DeviceConfig config = B2.b_2.l(activity);
        if (config == null) {
            config = fallbackConfig;
        }
        String code;
        // In code mode the credential is cut down to its digits and sent only as the code, and the
        // password is cleared; otherwise code stays null.
        if (isCode) {
            code = OtpVerifier.digitsOnly(password);
        } else {
            code = null;
        }
        if (isCode) {
            password = null;
        }
        long now = System.currentTimeMillis();
        FilterState state;
        check: {
            if (code != null) {
                String secret = config.secret;
                String deviceId = config.deviceId;
                UserStore store = activity.getUserStore();
                UserState userState;
                synchronized (UserStore.LOCK) {
                    userState = store.readState();
                }
                c2.g_2.e(secret, "secret");
                String digits = OtpVerifier.digitsOnly(code);
                // The local replay check runs only with a non-empty secret, exactly six digits and
                // a non-negative last used step; all other cases go straight to the server.
                if (secret.length() != 0 && digits.length() == 6) {
                    long lastUsedStep = userState.lastUsedStep;
                    if (lastUsedStep >= 0L) {
                        long step = OtpVerifier.timeStep(now);
                        // The candidates are the previous, current and next step. For example,
                        // step 1000 checks 999, 1000 and 1001.
                        g2.e_2 stepRange = new g2.e_2(step - 1L, step + 1L);
                        Iterator iterator = stepRange.iterator();
                        // A code that matches an already used time step is a replay
                        steps: while (((g2.d_2) iterator).d) {
                            long candidate = ((g2.d_2) iterator).a();
                            // Only steps at or before the last used one count. A match for any
                            // action at such a step is rejected without a network call.
                            if (candidate <= lastUsedStep) {
                                List actions = OtpVerifier.ACTIONS;
                                if (actions.isEmpty()) {
                                    continue;
                                }
                                Iterator actionIterator = actions.iterator();
                                do {
                                    if (!actionIterator.hasNext()) {
                                        continue steps;
                                    }
                                } while (!OtpVerifier.constantTimeEquals(
                                        OtpVerifier.computeCode(candidate, secret, deviceId, (String) actionIterator.next()),
                                        digits));
                                state = new RejectedState(2131755263);
                                break check;
                            }
                        }
                    }
                }
            }
            // A positive duration means a pause request. Zero or negative takes the disable or
            // forget branch.
            if (pauseDuration > 0) {
                Object outcome;
                try {
                    u2.q_2 client = Blake2s.httpClient();
                    outcome = new ApiClient(config, client).pause(password, pauseDuration, code);
                } catch (Throwable e) {
                    // Failures are kept as the outcome instead of being thrown, and are mapped to
                    // a state below.
                    outcome = C0.f_2.k(e);
                }
                O1.c_2 pair = (O1.c_2) (outcome instanceof O1.d_2 ? null : outcome);
                if (pair != null) {
                    long pausedUntil = ((Number) pair.b).longValue();
                    Long usedStep = (Long) pair.c;
                    // Only codes that are not eight digits record a used step. Eight-digit codes
                    // are not tracked for replay.
                    if (code != null && !OtpVerifier.hasEightDigits(code)) {
                        // Without a step from the server, the next step is stored. Because the
                        // replay check uses <=, this also blocks the current and previous steps.
                        // For example, at step 1000 it stores 1001.
                        long step = usedStep != null ? usedStep.longValue()
                                : OtpVerifier.timeStep(System.currentTimeMillis()) + 1L;
                        activity.getUserStore().updateState(new UsedStepUpdate(1, step));
                    }
                    state = new AcceptedState(null, pausedUntil, 1);
                } else {
                    Throwable error = O1.e_2.a(outcome);
                    HttpStatusException httpError;
                    if (error instanceof HttpStatusException) {
                        httpError = (HttpStatusException) error;
                    } else {
                        httpError = null;
                    }
                    // A failure that is not HTTP passes a null status. The branches below depend
                    // on the ordinal order of the result.
                    int ordinal = OtpVerifier.statusToResult(httpError != null ? Integer.valueOf(httpError.statusCode) : null,
                            false, code != null && OtpVerifier.hasEightDigits(code)).ordinal();
                    if (ordinal != 0) {
                        if (ordinal == 1) {
                            state = new RejectedState(2131755275);
                            break check;
                        }
                        if (ordinal == 2) {
                            state = new RejectedState(2131755254);
                            break check;
                        }
                        if (ordinal == 3) {
                            int messageRes = code != null ? 2131755263 : 2131755264;
                            state = new RejectedState(messageRes);
                            break check;
                        }
                        // Ordinals 0 and 4 both end in the same generic rejection. Any other value
                        // throws.
                        if (ordinal != 4) {
                            throw new O1.b_2();
                        }
                    }
                    state = new RejectedState(2131755261);
                }
            } else {
                Object outcome;
                try {
                    u2.q_2 client = Blake2s.httpClient();
                    ApiClient apiClient = new ApiClient(config, client);
                    if (exitAction == ExitAction.FORGET) {
                        // The forget result is discarded, so outcome is null and the fallback step
                        // is recorded below.
                        ApiClient.forgetDevice(apiClient, password, code, null, 4);
                        outcome = null;
                    } else {
                        outcome = ApiClient.disableFilter(apiClient, password, code, null, 8);
                    }
                } catch (Throwable e) {
                    outcome = C0.f_2.k(e);
                }
                Throwable error = O1.e_2.a(outcome);
                if (error == null) {
                    if (code != null && !OtpVerifier.hasEightDigits(code)) {
                        Long usedStep = (Long) (outcome instanceof O1.d_2 ? null : outcome);
                        long step = usedStep != null ? usedStep.longValue()
                                : OtpVerifier.timeStep(System.currentTimeMillis()) + 1L;
                        activity.getUserStore().updateState(new UsedStepUpdate(0, step));
                    }
                    state = new AcceptedState(null, 0L, 3);
                } else {
                    HttpStatusException httpError;
                    if (error instanceof HttpStatusException) {
                        httpError = (HttpStatusException) error;
                    } else {
                        httpError = null;
                    }
                    int ordinal = OtpVerifier.statusToResult(httpError != null ? Integer.valueOf(httpError.statusCode) : null,
                            exitAction == ExitAction.FORGET, code != null && OtpVerifier.hasEightDigits(code)).ordinal();
                    // Here ordinal 0 counts as success, unlike the pause branch where it is
                    // rejected.
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                if (ordinal != 3) {
                                    if (ordinal != 4) {
                                        throw new O1.b_2();
                                    }
                                    state = new RejectedState(2131755261);
                                } else {
                                    int messageRes = isCode ? 2131755263 : 2131755264;
                                    state = new RejectedState(messageRes);
                                }
                            } else {
                                state = new RejectedState(2131755254);
                            }
                        } else if (config.secret.length() == 0) {
                            state = new RejectedState(2131755275);
                        } else if (code == null) {
                            state = new RejectedState(2131755259);
                        } else {
                            // Offline check of the code against the stored secret
                            c2.j checkRef = new c2.j();
                            // CodeCheckUpdate may replace this value. If it stays unchanged, the
                            // request is rejected as a replay.
                            CodeCheckStatus replayed = (CodeCheckStatus) (checkRef.c = CodeCheckStatus.REPLAYED);
                            activity.getUserStore().updateState(new CodeCheckUpdate(config, code, now, exitAction, checkRef));
                            CodeCheckResult checkResult = (CodeCheckResult) checkRef.c;
                            if (checkResult instanceof AcceptedCheck) {
                                long step = ((AcceptedCheck) checkResult).step;
                                // The accepted step and the credentials go into a PendingRequest,
                                // which is persisted below.
                                PendingRequest pending = new PendingRequest(step, code, config.userId, config.deviceToken);
                                state = new AcceptedState(pending, 0L, 2);
                            } else if (c2.g_2.a(checkResult, CodeCheckStatus.ACCEPTED_NOW)) {
                                // ACCEPTED_NOW carries no step, so the current step is used.
                                long step = OtpVerifier.timeStep(now);
                                PendingRequest pending = new PendingRequest(step, code, config.userId, config.deviceToken);
                                state = new AcceptedState(pending, 0L, 2);
                            } else if (c2.g_2.a(checkResult, CodeCheckStatus.BLOCKED)) {
                                state = new RejectedState(2131755254);
                            } else if (c2.g_2.a(checkResult, CodeCheckStatus.INVALID)) {
                                state = new RejectedState(2131755262);
                            } else {
                                if (!c2.g_2.a(checkResult, replayed)) {
                                    // Any other result is unexpected and throws.
                                    throw new O1.b_2();
                                }
                                state = new RejectedState(2131755263);
                            }
                        }
                    } else {
                        state = new AcceptedState(null, 0L, 3);
                    }
                }
            }
        }
        MainActivity owner = this.activity;
        ExitAction action = this.exitAction;
        if (state instanceof AcceptedState) {
            AcceptedState accepted = (AcceptedState) state;
            // Cleanup runs only for accepted results without a pause time, which means disable or
            // forget.
            if (accepted.pausedUntil <= 0L) {
                if (action == ExitAction.DISABLE) {
                    PendingRequest pending = accepted.pendingRequest;
                    if (pending != null) {
                        UserStore store = owner.getUserStore();
                        synchronized (UserStore.LOCK) {
                            // The stored value is read, combined with the new request and written
                            // back under the lock, so concurrent writers do not drop entries.
                            // commit() writes synchronously.
                            store.prefs.edit()
                                    .putString("pending_disable",
                                    C2.m_2.F(P1.k_2.p0(C2.m_2.G(store.prefs.getString("pending_disable", null)), pending))).commit();
                        }
                    }
                    owner.getStorage().session().end();
                } else {
                    PendingRequest pending = accepted.pendingRequest;
                    if (pending != null) {
                        UserStore store = owner.getUserStore();
                        synchronized (UserStore.LOCK) {
                            // Only one pending unenroll is kept, and this overwrites any earlier
                            // one.
                            store.prefs.edit().putString("pending_unenroll", C2.m_2.F(C0.f_2.F(pending))).commit();
                        }
                    }
                    // Forget clears the session, settings, policy, schedules, usage, user store
                    // and cookies, in that order.
                    owner.getStorage().session().end();
                    owner.getStorage().settings().prefs.edit().clear().apply();
                    owner.getSharedPreferences("policy", 0).edit().clear().apply();
                    owner.getScheduler().cancelAll();
                    owner.getStorage().usage().prefs.edit().clear().apply();
                    owner.getUserStore().clear();
                    CookieManager.getInstance().removeAllCookies(null);
                }
            }
        }
        return state;
    }
}
