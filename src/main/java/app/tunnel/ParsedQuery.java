package app.tunnel;

/**
 * The question of a DNS query: name (dotted, as received), qtype, qclass, and length, the number
 * of bytes from the start of the message to the end of the question.
 */
public final class ParsedQuery {
    public final String name;
    public final int qtype;
    public final int qclass;
    public final int length;

    public ParsedQuery(String name, int qtype, int qclass, int length) {
        this.name = name;
        this.qtype = qtype;
        this.qclass = qclass;
        this.length = length;
    }
}
