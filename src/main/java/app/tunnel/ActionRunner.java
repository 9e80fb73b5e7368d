package app.tunnel;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.LongIterator;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.LongRange;
import kotlinx.coroutines.CoroutineScope;
import net.dalvanix.filter.MainActivity;
import net.dalvanix.filter.R;
import okhttp3.OkHttpClient;

/**
 * Runs one pause, disable or forget request using a password or a one-time code, then applies
 * local cleanup and returns the resulting FilterState.
 */
public final class ActionRunner extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Enrollment fallbackConfig;
    public final ExitAction exitAction;
    public final boolean isCode;
    public final String credential;
    public final int pauseDuration;

    public ActionRunner(MainActivity activity, Enrollment fallbackConfig, ExitAction exitAction, boolean isCode,
            String credential, int pauseDuration, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.fallbackConfig = fallbackConfig;
        this.exitAction = exitAction;
        this.isCode = isCode;
        this.credential = credential;
        this.pauseDuration = pauseDuration;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Builds a new instance with the same arguments for the given continuation, so the stored
        // request is reused unchanged.
        return new ActionRunner(activity, fallbackConfig, exitAction, isCode, credential, pauseDuration, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ActionRunner) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        String password = credential;
        // A stored config takes precedence; fallbackConfig is used only when none is stored.
        Enrollment config = Enrollment.stored(activity);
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
                UsageStore store = activity.getUserStore();
                BackoffState userState;
                synchronized (UsageStore.lock) {
                    userState = store.loadState();
                }
                Intrinsics.checkNotNullParameter(secret, "secret");
                String digits = OtpVerifier.digitsOnly(code);
                // The local replay check runs only with a non-empty secret, exactly six digits and
                // a non-negative last used step; all other cases go straight to the server.
                if (secret.length() != 0 && digits.length() == 6) {
                    long lastUsedStep = userState.lastUsed;
                    if (lastUsedStep >= 0L) {
                        long step = OtpVerifier.timeStep(now);
                        // The candidates are the previous, current and next step. For example,
                        // step 1000 checks 999, 1000 and 1001.
                        LongRange stepRange = new LongRange(step - 1L, step + 1L);
                        LongIterator iterator = stepRange.iterator();
                        // A code that matches an already used time step is a replay
                        steps: while (iterator.hasNext()) {
                            long candidate = iterator.nextLong();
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
                                state = new RejectedState(R.string.pin_code_wrong);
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
                    OkHttpClient client = KeyUtils.newHttpClient();
                    outcome = new ApiClient(config, client).pause(password, pauseDuration, code);
                } catch (Throwable e) {
                    // Failures are kept as the outcome instead of being thrown, and are mapped to
                    // a state below.
                    outcome = ResultKt.createFailure(e);
                }
                Pair pair = (Pair) (outcome instanceof Result.Failure ? null : outcome);
                if (pair != null) {
                    long pausedUntil = ((Number) pair.getFirst()).longValue();
                    Long usedStep = (Long) pair.getSecond();
                    // Only codes that are not eight digits record a used step. Eight-digit codes
                    // are not tracked for replay.
                    if (code != null && !OtpVerifier.hasEightDigits(code)) {
                        // Without a step from the server, the next step is stored. Because the
                        // replay check uses <=, this also blocks the current and previous steps.
                        // For example, at step 1000 it stores 1001.
                        long step = usedStep != null ? usedStep.longValue()
                                : OtpVerifier.timeStep(System.currentTimeMillis()) + 1L;
                        activity.getUserStore().updateState(new UsageUpdate(1, step));
                    }
                    state = new OkState(null, pausedUntil, 1);
                } else {
                    Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                    HttpStatusException httpError;
                    if (error instanceof HttpStatusException) {
                        httpError = (HttpStatusException) error;
                    } else {
                        httpError = null;
                    }
                    // A failure that is not HTTP passes a null status. The branches below depend
                    // on the ordinal order of the result.
                    int ordinal = OtpVerifier.statusForHttp(httpError != null ? Integer.valueOf(httpError.code) : null,
                            false, code != null && OtpVerifier.hasEightDigits(code)).ordinal();
                    if (ordinal != 0) {
                        if (ordinal == 1) {
                            state = new RejectedState(R.string.pin_offline_unavailable);
                            break check;
                        }
                        if (ordinal == 2) {
                            state = new RejectedState(R.string.pin_locked);
                            break check;
                        }
                        if (ordinal == 3) {
                            int messageRes = code != null ? R.string.pin_code_wrong : R.string.pin_password_wrong;
                            state = new RejectedState(messageRes);
                            break check;
                        }
                        // Ordinals 0 and 4 both end in the same generic rejection. Any other value
                        // throws.
                        if (ordinal != 4) {
                            throw new NoWhenBranchMatchedException();
                        }
                    }
                    state = new RejectedState(R.string.pin_failed);
                }
            } else {
                Object outcome;
                try {
                    OkHttpClient client = KeyUtils.newHttpClient();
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
                    outcome = ResultKt.createFailure(e);
                }
                Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                if (error == null) {
                    if (code != null && !OtpVerifier.hasEightDigits(code)) {
                        Long usedStep = (Long) (outcome instanceof Result.Failure ? null : outcome);
                        long step = usedStep != null ? usedStep.longValue()
                                : OtpVerifier.timeStep(System.currentTimeMillis()) + 1L;
                        activity.getUserStore().updateState(new UsageUpdate(0, step));
                    }
                    state = new OkState(null, 0L, 3);
                } else {
                    HttpStatusException httpError;
                    if (error instanceof HttpStatusException) {
                        httpError = (HttpStatusException) error;
                    } else {
                        httpError = null;
                    }
                    int ordinal = OtpVerifier.statusForHttp(httpError != null ? Integer.valueOf(httpError.code) : null,
                            exitAction == ExitAction.FORGET, code != null && OtpVerifier.hasEightDigits(code)).ordinal();
                    // Here ordinal 0 counts as success, unlike the pause branch where it is
                    // rejected.
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                if (ordinal != 3) {
                                    if (ordinal != 4) {
                                        throw new NoWhenBranchMatchedException();
                                    }
                                    state = new RejectedState(R.string.pin_failed);
                                } else {
                                    int messageRes = isCode ? R.string.pin_code_wrong : R.string.pin_password_wrong;
                                    state = new RejectedState(messageRes);
                                }
                            } else {
                                state = new RejectedState(R.string.pin_locked);
                            }
                        } else if (config.secret.length() == 0) {
                            state = new RejectedState(R.string.pin_offline_unavailable);
                        } else if (code == null) {
                            state = new RejectedState(R.string.pin_code_needed);
                        } else {
                            // Offline check of the code against the stored secret
                            Ref.ObjectRef checkRef = new Ref.ObjectRef();
                            // The code check below may change this. If it stays unchanged, the
                            // request is rejected as a replay.
                            StateMarker replayed = (StateMarker) (checkRef.element = StateMarker.NONE);
                            activity.getUserStore().updateState(new CodeCheckUpdate(config, code, now, (DisableMode) exitAction, checkRef));
                            StateMarker checkResult = (StateMarker) checkRef.element;
                            if (checkResult instanceof CounterOk) {
                                long step = ((CounterOk) checkResult).step;
                                // The accepted step and the credentials go into a PendingCode,
                                // which is persisted below.
                                PendingCode pending = new PendingCode(step, code, config.portal, config.deviceToken);
                                state = new OkState(pending, 0L, 2);
                            } else if (Intrinsics.areEqual(checkResult, StateMarker.RECOVERED)) {
                                // RECOVERED carries no step, so the current step is used.
                                long step = OtpVerifier.timeStep(now);
                                PendingCode pending = new PendingCode(step, code, config.portal, config.deviceToken);
                                state = new OkState(pending, 0L, 2);
                            } else if (Intrinsics.areEqual(checkResult, StateMarker.LOCKED) || Intrinsics.areEqual(checkResult, StateMarker.RECOVERY_LOCKED)) {
                                state = new RejectedState(R.string.pin_locked);
                            } else if (Intrinsics.areEqual(checkResult, StateMarker.INVALID)) {
                                state = new RejectedState(R.string.pin_code_invalid);
                            } else {
                                if (!Intrinsics.areEqual(checkResult, replayed)) {
                                    // Any other result is unexpected and throws.
                                    throw new NoWhenBranchMatchedException();
                                }
                                state = new RejectedState(R.string.pin_code_wrong);
                            }
                        }
                    } else {
                        state = new OkState(null, 0L, 3);
                    }
                }
            }
        }
        if (state instanceof OkState) {
            OkState accepted = (OkState) state;
            // Cleanup runs only for accepted results without a pause time, which means disable or
            // forget.
            if (accepted.pausedUntil <= 0L) {
                if (exitAction == ExitAction.DISABLE) {
                    PendingCode pending = accepted.pendingCode;
                    if (pending != null) {
                        UsageStore store = activity.getUserStore();
                        synchronized (UsageStore.lock) {
                            // The stored value is read, combined with the new request and written
                            // back under the lock, so concurrent writers do not drop entries.
                            // commit() writes synchronously.
                            store.prefs.edit()
                                    .putString("pending_disable",
                                    PendingCode.toJson(CollectionsKt.plus(PendingCode.fromJson(store.prefs.getString("pending_disable", null)), pending))).commit();
                        }
                    }
                    activity.getStorage().session().end();
                } else {
                    PendingCode pending = accepted.pendingCode;
                    if (pending != null) {
                        UsageStore store = activity.getUserStore();
                        synchronized (UsageStore.lock) {
                            // Only one pending unenroll is kept, and this overwrites any earlier
                            // one.
                            store.prefs.edit().putString("pending_unenroll", PendingCode.toJson(CollectionsKt.listOf(pending))).commit();
                        }
                    }
                    // Forget clears the session, settings, policy, schedules, profile, user store
                    // and cookies, in that order.
                    activity.getStorage().session().end();
                    activity.getStorage().settings().prefs.edit().clear().apply();
                    activity.getSharedPreferences("policy", Context.MODE_PRIVATE).edit().clear().apply();
                    activity.getScheduler().cancelAll();
                    activity.getStorage().profile().prefs.edit().clear().apply();
                    activity.getUserStore().clearState();
                    CookieManager.getInstance().removeAllCookies(null);
                }
            }
        }
        return state;
    }
}
