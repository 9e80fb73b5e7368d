package app.tunnel;

import java.util.Map;

public final class FilterDecision {
    public static final FilterDecision EMPTY;
    public final LimitType blockAll;
    public final Object blocked;

    static {
        // EMPTY has no blockAll; hashCode maps that null to 0.
        EMPTY = new FilterDecision(null, P1.u_2.b);
    }

    public FilterDecision(final LimitType blockAll, final Map blocked) {

        super();
        this.blockAll = blockAll;
        this.blocked = blocked;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FilterDecision)) {
            return false;
        }
        final FilterDecision that = (FilterDecision) other;
        if (this.blockAll != that.blockAll) {
            return false;
        }
        // blocked must not be null, since equals and hashCode call it directly. blockAll is
        // compared by reference.
        return this.blocked.equals(that.blocked);
    }

    @Override
    public final int hashCode() {
        final LimitType blockAll = this.blockAll;
        final int hashCode = blockAll == null ? 0 : blockAll.hashCode();
        return hashCode * 31 + this.blocked.hashCode();
    }

    @Override
    public final String toString() {
        return "Decision(blockAll=" + this.blockAll + ", blocked=" + this.blocked + ")";
    }
}
