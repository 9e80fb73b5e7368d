package app.tunnel;

/**
 * How the portal answered a pause, authorize or unenroll request (OtpVerifier.statusForHttp). The
 * order is the one ActionRunner branches on by ordinal.
 */
public enum VerifyStatus {
    /** The portal accepted it. */
    OK,
    /** The portal can't decide (unreachable, 5xx, 404): the offline check is tried. */
    LOCAL,
    /** Too many tries (429). */
    LOCKED,
    /** Wrong password or code (401, 403). */
    WRONG,
    /** Any other failure. */
    ERROR
}
