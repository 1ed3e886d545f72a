/*
 * A pair of final fields whose equality and hash cover both parts, with nulls allowed.
 */
package dorriria.util.tuple;

import dorriria.util.ObjectUtil;

public class Pair<A, B> {
    public final A a;
    public final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public int hashCode() {
        // Computes 31*hash(a)+hash(b), so swapped parts usually hash differently; (null, null)
        // hashes to 0.
        return 31 * ObjectUtil.hashOf(a) + ObjectUtil.hashOf(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) obj;
        return ObjectUtil.areEqual(a, p.a) && ObjectUtil.areEqual(b, p.b);
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
