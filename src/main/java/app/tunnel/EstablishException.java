package app.tunnel;

/**
 * Thrown by FilterVpnService.startBasic when the basic-mode VPN can't be established, for example
 * when the VPN consent is missing and establish() gives no interface.
 */
public final class EstablishException extends Exception {
    public EstablishException(String message) {
        super(message);
    }

    public EstablishException(String message, Throwable cause) {
        super(message, cause);
    }
}
