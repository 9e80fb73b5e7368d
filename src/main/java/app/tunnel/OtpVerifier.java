/*
 * Checks one-time codes against a per-device secret. Six-digit codes are HMAC-SHA256 over
 * deviceId|counter|action in ten-minute steps, and eight-digit recovery codes are HMAC-SHA256 over
 * deviceId|recovery|index. verifyCode reads a BackoffState and returns a Pair of the outcome (a
 * StateMarker, or CounterOk with the matched step) and the state built for the next call.
 * updateState folds a committed step, floor or recovery counter into a state. statusForHttp
 * separately maps a server HTTP status to a VerifyStatus.
 */
package app.tunnel;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import kotlin.text.Charsets;

public abstract class OtpVerifier {
  public static final List ACTIONS;

  /**
   * Inputs whose byte lengths differ compare false; equal-length inputs go to
   * MessageDigest.isEqual, which does not stop at the first differing byte.
   */
  public static final boolean constantTimeEquals(String a, String b) {
    Charset charset = Charsets.UTF_8;
    byte[] aBytes = a.getBytes(charset);
    byte[] bBytes = b.getBytes(charset);
    return MessageDigest.isEqual(aBytes, bBytes);
  }

  public static final boolean hasEightDigits(String input) {
    return digitsOnly(input).length() == 8;
  }

  public static final String digitsOnly(String input) {
    StringBuilder out = new StringBuilder();
    int i = 0;

    for(int length = input.length(); i < length; ++i) {
      char c = input.charAt(i);
      // ':' is the character after '9', so only ASCII 0-9 are kept: "12 34-56" gives "123456".
      if ('0' <= c && c < ':') {
        out.append(c);
      }
    }

    return out.toString();
  }

  public static final String computeCode(long counter, String secret, String deviceId, String action) {
    try {
      // An action other than "off" or "remove" throws IllegalArgumentException, and the catch
      // below rethrows it unchanged.
      if (!ACTIONS.contains(action)) {
        throw new IllegalArgumentException("action");
      } else {
        Mac mac = Mac.getInstance("HmacSHA256");
        Charset charset = Charsets.UTF_8;
        byte[] keyBytes = secret.getBytes(charset);
        mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
        byte[] message = (deviceId + "|" + counter + "|" + action).getBytes(charset);
        byte[] digest = mac.doFinal(message);
        // 31 bits from the first four digest bytes
        long bin = ((digest[0] & 127L) << 24) | ((digest[1] & 255L) << 16) | ((digest[2] & 255L) << 8) | (digest[3] & 255L);
        // Example: digest bytes 0x81 0x02 0x03 0x04 give bin 0x01020304 = 16909060 once the top
        // bit is masked off, and 16909060 % 1000000 = 909060; a remainder of 42 becomes "000042".
        String code = String.valueOf(bin % 1000000L);
        return kotlin.text.StringsKt.padStart(code, 6, '0');
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Example: 1,234,567 ms is 1234 s, and 1234 / 600 floors to step 2.
   */
  public static final long timeStep(long ms) {
    return Math.floorDiv(ms / 1000, 600L);
  }

  public static final Pair verifyCode(String secret, String deviceId, String input, long nowMs, BackoffState state, String action, long elapsedMs) {
    try {
      String digits = digitsOnly(input);
      // Exactly eight digits with a non-empty secret take the recovery path, which never checks
      // lockedUntilMs; any other input takes the six-digit path.
      if (digits.length() == 8 && secret.length() > 0) {
        int recoveryFails = state.recoveryFails;
        if (recoveryFails >= 5) {
          long recoveryLastMs = state.recoveryLastMs;
          // Five recovery misses lock recovery for 30 s after the last miss. An elapsedMs before
          // recoveryLastMs does not lock.
          if (elapsedMs >= recoveryLastMs && elapsedMs - recoveryLastMs < 30000L) {
            return new Pair(StateMarker.RECOVERY_LOCKED, state);
          }
        }

        // Recovery codes are checked for the stored counter and the three after it
        Long recovered = null;
        // With recoveryValue 7, the indices 7, 8, 9 and 10 are tried in order and the first match
        // wins.
        long last = state.recoveryValue + 3L;
        for (long index = state.recoveryValue; index <= last; ++index) {
          // Counter 0 signs "deviceId|recovery" with no index suffix.
          String message = index == 0L ? deviceId.concat("|recovery") : deviceId + "|recovery|" + index;
          Mac mac = Mac.getInstance("HmacSHA256");
          Charset charset = Charsets.UTF_8;
          byte[] keyBytes = secret.getBytes(charset);
          mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
          byte[] messageBytes = message.getBytes(charset);
          byte[] digest = mac.doFinal(messageBytes);
          long bin = ((digest[0] & 127L) << 24) | ((digest[1] & 255L) << 16) | ((digest[2] & 255L) << 8) | (digest[3] & 255L);
          if (constantTimeEquals(kotlin.text.StringsKt.padStart(String.valueOf(bin % 100000000L), 8, '0'), digits)) {
            recovered = index;
            break;
          }
        }

        if (recovered != null) {
          // A match passes recovered + 1 in the slot updateState fills with recoveryValue, so the
          // matched index and all earlier ones leave the window.
          return new Pair(StateMarker.RECOVERED, BackoffState.copy(state, 0L, 0, 0L, 0L, recovered + 1L, 0, 0L, 73));
        }
        // A miss passes recoveryFails + 1 and elapsedMs, which feed the five-miss lock check above
        // on later calls.
        return new Pair(StateMarker.INVALID, BackoffState.copy(state, 0L, 0, 0L, 0L, 0L, recoveryFails + 1, elapsedMs, 31));
      } else {
        long lockedUntil = state.lockedUntilMs;
        // An active lock returns LOCKED with the state as given and is not counted as a failure.
        if (nowMs < lockedUntil) {
          return new Pair(StateMarker.LOCKED, state);
        } else {
          long step = timeStep(nowMs);
          long floor = Math.max(state.floor, step);
          Long matched;
          // Only exactly six digits are tried; seven digits, or eight with an empty secret, go
          // straight to failure counting.
          if (secret.length() != 0 && digits.length() == 6) {
            matched = null;
            for(long index = step - 1L; index <= step + 1L; ++index) {
              // Example: step 100, lastUsed 99, floor 100 tries 100 and 101 but not 99. A matched
              // step goes into lastUsed, so that code cannot match twice. A stored floor ahead of
              // the clock rejects steps below floor - 1.
              if (index > state.lastUsed && index >= floor - 1L && constantTimeEquals(computeCode(index, secret, deviceId, action), digits)) {
                matched = index;
                break;
              }
            }
          } else {
            matched = null;
          }

          if (matched != null) {
            BackoffState latched = BackoffState.copy(state, matched, 0, 0L, floor, 0L, 0, 0L, 112);
            return new Pair(new CounterOk(matched), latched);
          } else {
            int previousFails;
            // Here nowMs >= lockedUntil, so a nonzero lockedUntil means a lock has expired;
            // counting then restarts and the next failure counts as 1.
            if (lockedUntil == 0L) {
              previousFails = state.fails;
            } else {
              previousFails = 0;
            }

            int fails = previousFails + 1;
            // Five failures lock verification for 15 minutes
            if (fails >= 5) {
              return new Pair(StateMarker.INVALID, BackoffState.copy(state, 0L, 0, nowMs + 900_000L, floor, 0L, 0, 0L, 113));
            } else {
              return new Pair(StateMarker.INVALID, BackoffState.copy(state, 0L, fails, 0L, floor, 0L, 0, 0L, 113));
            }
          }
        }
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public static final BackoffState updateState(BackoffState state, Long newFloor, Long committedStep, Long newRecoveryValue) {
    long committed;
    // A null committedStep becomes -1, which leaves lastUsed as it is. lastUsed and recoveryValue
    // only grow here, while a given newFloor replaces the floor even when smaller.
    if (committedStep != null) {
      committed = committedStep;
    } else {
      committed = -1L;
    }

    long lastUsed = Math.max(state.lastUsed, committed);
    long floor;
    if (newFloor != null) {
      floor = newFloor;
    } else {
      floor = state.floor;
    }

    long givenRecoveryValue;
    if (newRecoveryValue != null) {
      givenRecoveryValue = newRecoveryValue;
    } else {
      givenRecoveryValue = 0L;
    }

    long recoveryValue = Math.max(state.recoveryValue, givenRecoveryValue);
    return BackoffState.copy(state, lastUsed, 0, 0L, floor, recoveryValue, 0, 0L, 102);
  }

  static {
    ACTIONS = kotlin.collections.CollectionsKt.listOf(new String[]{"off", "remove"});
  }

  /**
   * A null code yields LOCAL. 2xx gives OK; 404 gives ERROR or LOCAL; 429 gives LOCKED or LOCAL;
   * 401 and 403 give WRONG; 500 and above give LOCAL. Any other code, such as 302 or 400, gives
   * ERROR.
   */
  public static VerifyStatus statusForHttp(Integer code, boolean notFoundIsError, boolean rateLimitIsLocal) {
    VerifyStatus status = VerifyStatus.LOCAL;
    if (code != null) {
      int value = code;
      if (200 <= value && value <= 299) {
        status = VerifyStatus.OK;
      } else if (value == 404) {
        if (!notFoundIsError) {
          return status;
        }
        status = VerifyStatus.ERROR;
      } else if (value == 429) {
        if (rateLimitIsLocal) {
          return status;
        }
        return VerifyStatus.LOCKED;
      } else if (value == 401 || value == 403) {
        return VerifyStatus.WRONG;
      } else if (value >= 500) {
        return status;
      } else {
        status = VerifyStatus.ERROR;
      }
    }
    return status;
  }

  // Rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked under erasure, so the original throwable propagates unchanged; the
    // return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
