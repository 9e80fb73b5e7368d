// Stand-in for the WireGuard tunnel library's BadConfigException (served only as AAR): a config
// text that cannot be parsed, with the line at fault.
package com.wireguard.config;

public class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }
}
