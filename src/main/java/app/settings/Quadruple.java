/*
 * Value holder for two Integers and two objects, with equality, hashing and text form computed
 * over all four fields.
 */
package app.settings;

/** Holds four values. */
public final class Quadruple {
    public final Integer first;
    public final Integer second;
    public final Object third;
    public final Object fourth;

    public Quadruple(Integer first, Integer second, Object third, Object fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
    @Override public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Quadruple)) return false;
        Quadruple d = (Quadruple) obj;
        // All four fields must be non-null because equals and hashCode call methods on each, and
        // the Integers compare by value, not by identity.
        return this.first.equals(d.first) && this.second.equals(d.second) && this.third.equals(d.third) && this.fourth.equals(d.fourth);
    }
    @Override public final int hashCode() {
        // For example, first=1 and second=2, with third and fourth hashing to 3 and 4, give
        // ((1*31+2)*31+3)*31+4 = 31810.
        int h = this.first.hashCode();
        h = h * 31 + this.second.hashCode();
        h = h * 31 + this.third.hashCode();
        h = h * 31 + this.fourth.hashCode();
        return h;
    }
    @Override public final String toString() {
        return "Quadruple(first=" + this.first + ", second=" + this.second + ", third=" + this.third + ", fourth=" + this.fourth + ")";
    }
}
