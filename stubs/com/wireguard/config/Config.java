// Stand-in for the WireGuard tunnel library's Config (served only as AAR): Config.parse reads a
// wg-quick text ([Interface] and [Peer] sections of key = value lines, # comments) and refuses a
// malformed one with BadConfigException. It keeps the interface (private key, addresses, DNS,
// listen port, MTU) and each peer (public key, pre-shared key, endpoint, allowed IPs, keepalive).
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Config {
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})(\\.\\d{1,3}){3}");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    public static final class Interface {
        private Key privateKey;
        private final List<String> addresses = new ArrayList<>();
        private final List<String> dnsServers = new ArrayList<>();
        private Integer listenPort;
        private Integer mtu;

        public Key getPrivateKey() {
            return privateKey;
        }

        public List<String> getAddresses() {
            return Collections.unmodifiableList(addresses);
        }

        public List<String> getDnsServers() {
            return Collections.unmodifiableList(dnsServers);
        }

        public Integer getListenPort() {
            return listenPort;
        }

        public Integer getMtu() {
            return mtu;
        }
    }

    public static final class Peer {
        private Key publicKey;
        private Key preSharedKey;
        private String endpoint;
        private final List<String> allowedIps = new ArrayList<>();
        private Integer persistentKeepalive;

        public Key getPublicKey() {
            return publicKey;
        }

        public Key getPreSharedKey() {
            return preSharedKey;
        }

        /** host:port as written, or null. */
        public String getEndpoint() {
            return endpoint;
        }

        public List<String> getAllowedIps() {
            return Collections.unmodifiableList(allowedIps);
        }

        public Integer getPersistentKeepalive() {
            return persistentKeepalive;
        }
    }

    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) {
        this.iface = iface;
        this.peers = Collections.unmodifiableList(peers);
    }

    public Interface getInterface() {
        return iface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Interface iface = null;
        List<Peer> peers = new ArrayList<>();
        Object section = null;
        String raw;
        int lineNo = 0;
        while ((raw = reader.readLine()) != null) {
            lineNo++;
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
                    iface = new Interface();
                    section = iface;
                } else if (name.equals("[peer]")) {
                    Peer peer = new Peer();
                    peers.add(peer);
                    section = peer;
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
                if (section instanceof Interface) {
                    parseInterfaceLine((Interface) section, key, value);
                } else {
                    parsePeerLine((Peer) section, key, value);
                }
            } catch (IllegalArgumentException e) {
                throw new BadConfigException("line " + lineNo + ": " + e.getMessage());
            }
        }
        if (iface == null) {
            throw new BadConfigException("missing [Interface]");
        }
        if (iface.privateKey == null) {
            throw new BadConfigException("[Interface] has no PrivateKey");
        }
        for (Peer peer : peers) {
            if (peer.publicKey == null) {
                throw new BadConfigException("[Peer] has no PublicKey");
            }
        }
        return new Config(iface, peers);
    }

    private static void parseInterfaceLine(Interface iface, String key, String value) {
        switch (key) {
            case "privatekey":
                iface.privateKey = Key.fromBase64(value);
                break;
            case "address":
                for (String item : list(value)) {
                    iface.addresses.add(network(item));
                }
                break;
            case "dns":
                for (String item : list(value)) {
                    iface.dnsServers.add(item);
                }
                break;
            case "listenport":
                iface.listenPort = number(value, 0, 65535);
                break;
            case "mtu":
                iface.mtu = number(value, 0, 65535);
                break;
            default:
                throw new IllegalArgumentException("unknown Interface key " + key);
        }
    }

    private static void parsePeerLine(Peer peer, String key, String value) {
        switch (key) {
            case "publickey":
                peer.publicKey = Key.fromBase64(value);
                break;
            case "presharedkey":
                peer.preSharedKey = Key.fromBase64(value);
                break;
            case "allowedips":
                for (String item : list(value)) {
                    peer.allowedIps.add(network(item));
                }
                break;
            case "endpoint": {
                int colon = value.lastIndexOf(':');
                if (colon <= 0) {
                    throw new IllegalArgumentException("Endpoint needs host:port: " + value);
                }
                number(value.substring(colon + 1), 1, 65535);
                peer.endpoint = value;
                break;
            }
            case "persistentkeepalive":
                peer.persistentKeepalive = value.equalsIgnoreCase("off") ? 0 : number(value, 0, 65535);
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

    /** An address with an optional /prefix; a missing prefix means the whole address. */
    private static String network(String item) {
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
        return item;
    }
}
