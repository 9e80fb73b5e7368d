// Stand-in for the WireGuard tunnel library's Config (served only as AAR): Config.parse reads a
// wg-quick text ([Interface] and [Peer] sections of key = value lines, # comments) and refuses a
// malformed one with BadConfigException: an unknown section or key, a bad key, address, endpoint
// or number, a second [Interface], no [Interface] or PrivateKey, a [Peer] without PublicKey. The
// app reads nothing back from a parsed Config, so the values are only checked; the text is kept
// for GoBackend's log (toWgQuickString).
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Config {
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})(\\.\\d{1,3}){3}");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    /** What a section must have: [Interface] a PrivateKey, [Peer] a PublicKey. */
    private static final class Section {
        final boolean peer;
        boolean hasKey;

        Section(boolean peer) {
            this.peer = peer;
        }
    }

    /**
     * Only the raw text is kept, while the library's Config holds the parsed Interface and Peer
     * objects and hands them out through getters that this stub does not have.
     */
    private final String text;

    private Config(String text) {
        this.text = text;
    }

    /** The wg-quick text it was parsed from. */
    public String toWgQuickString() {
        return text;
    }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        List<Section> peers = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        Section iface = null;
        Section section = null;
        String raw;
        int lineNo = 0;
        while ((raw = reader.readLine()) != null) {
            lineNo++;
            text.append(raw).append('\n');
            int hash = raw.indexOf('#');
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                String name = line.toLowerCase(Locale.ROOT);
                if (name.equals("[interface]")) {
                    if (iface != null) {
                        throw new BadConfigException("line " + lineNo + ": second [Interface]");
                    }
                    iface = new Section(false);
                    section = iface;
                } else if (name.equals("[peer]")) {
                    section = new Section(true);
                    peers.add(section);
                } else {
                    throw new BadConfigException("line " + lineNo + ": unknown section " + line);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq <= 0) {
                throw new BadConfigException("line " + lineNo + ": not a key = value line in a section");
            }
            String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();
            try {
                if (section.peer) {
                    checkPeerLine(section, key, value);
                } else {
                    checkInterfaceLine(section, key, value);
                }
            } catch (IllegalArgumentException e) {
                // The library's BadConfigException names a section, a location and a reason rather
                // than carrying a line of message text as here.
                throw new BadConfigException("line " + lineNo + ": " + e.getMessage());
            }
        }
        if (iface == null) {
            throw new BadConfigException("missing [Interface]");
        }
        if (!iface.hasKey) {
            throw new BadConfigException("[Interface] has no PrivateKey");
        }
        for (Section peer : peers) {
            if (!peer.hasKey) {
                throw new BadConfigException("[Peer] has no PublicKey");
            }
        }
        return new Config(text.toString());
    }

    private static void checkInterfaceLine(Section iface, String key, String value) {
        switch (key) {
            case "privatekey":
                Key.fromBase64(value);
                iface.hasKey = true;
                break;
            case "address":
                for (String item : list(value)) {
                    network(item);
                }
                break;
            // Any DNS value passes here, while the library parses each entry into DNS servers or
            // search domains.
            case "dns":
                break;
            case "listenport":
            case "mtu":
                number(value, 0, 65535);
                break;
            // The library also takes IncludedApplications and ExcludedApplications in [Interface];
            // this stub rejects them as unknown keys.
            default:
                throw new IllegalArgumentException("unknown Interface key " + key);
        }
    }

    private static void checkPeerLine(Section peer, String key, String value) {
        switch (key) {
            case "publickey":
                Key.fromBase64(value);
                peer.hasKey = true;
                break;
            case "presharedkey":
                Key.fromBase64(value);
                break;
            case "allowedips":
                for (String item : list(value)) {
                    network(item);
                }
                break;
            case "endpoint": {
                int colon = value.lastIndexOf(':');
                if (colon <= 0) {
                    throw new IllegalArgumentException("Endpoint needs host:port: " + value);
                }
                number(value.substring(colon + 1), 1, 65535);
                break;
            }
            case "persistentkeepalive":
                if (!value.equalsIgnoreCase("off")) {
                    number(value, 0, 65535);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown Peer key " + key);
        }
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        for (String part : value.split(",")) {
            String item = part.trim();
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    private static int number(String value, int min, int max) {
        int n;
        try {
            n = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + value);
        }
        if (n < min || n > max) {
            throw new IllegalArgumentException("out of range: " + value);
        }
        return n;
    }

    /** Checks an address with an optional /prefix. */
    private static void network(String item) {
        int slash = item.indexOf('/');
        String address = slash >= 0 ? item.substring(0, slash) : item;
        boolean v4 = IPV4.matcher(address).matches();
        if (v4) {
            for (String octet : address.split("\\.")) {
                number(octet, 0, 255);
            }
        } else if (!IPV6.matcher(address).matches()) {
            throw new IllegalArgumentException("not an IP address: " + address);
        }
        if (slash >= 0) {
            number(item.substring(slash + 1), 0, v4 ? 32 : 128);
        }
    }
}
