/*
 * Null-tolerant hash and equality: null hashes to 0 and equals only null.
 */
package dorriria.util;

public class ObjectUtil {

    public static int hashOf(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
