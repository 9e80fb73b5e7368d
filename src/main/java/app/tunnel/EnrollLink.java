package app.tunnel;

/**
 * An enrollment link, filterapp://enroll?portal=PORTAL_URL&code=CODE, as read by
 * EnrollLinkParser.parse: the portal's base URL (no trailing slash) and the one-time
 * enrollment code that the portal issued.
 */
public final class EnrollLink {
    public final String portal;
    public final String code;

    public EnrollLink(String portal, String code) {
        this.portal = portal;
        this.code = code;
    }

    @Override
    public final String toString() {
        return "EnrollLink(portal=" + portal + ", code=" + code + ")";
    }
}
