package app.tunnel;

import android.net.Uri;

import java.util.Collection;

/** Reads enrollment links. */
public final class EnrollLinkParser {
    private EnrollLinkParser() {
    }

    /**
     * Reads filterapp://enroll?portal=PORTAL_URL&code=CODE. Gives null when the text is no such
     * link, the code is empty, or the portal is not an http(s) URL on one of portalHosts.
     */
    public static EnrollLink parse(String text, Collection<String> portalHosts) {
        if (text == null) {
            return null;
        }
        Uri uri = Uri.parse(text.trim());
        if (!"filterapp".equals(uri.getScheme()) || !"enroll".equals(uri.getHost())) {
            return null;
        }
        String portal = uri.getQueryParameter("portal");
        String code = uri.getQueryParameter("code");
        if (portal == null || code == null || code.trim().isEmpty()) {
            return null;
        }
        Uri portalUri = Uri.parse(portal.trim());
        String scheme = portalUri.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            return null;
        }
        if (portalUri.getHost() == null || !portalHosts.contains(portalUri.getHost())) {
            return null;
        }
        String base = portal.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return new EnrollLink(base, code.trim());
    }
}
