/*
 * Static helpers that build mutable lists, insertion-ordered maps and immutable singletons. It
 * also holds raw shared constants for an accept-everything filter and the JDK's empty list and
 * set.
 */
package dorriria.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {

    public interface Filter<T> {
        boolean accept(T t);
    }

    /**
     * Raw, so it can stand in for any Filter<T> through an unchecked conversion.
     */
    @SuppressWarnings("rawtypes")
    public static final Filter ACCEPT_ALL = new Filter() {
        public boolean accept(Object t) {
            return true;
        }
    };

    /**
     * This is Collections.EMPTY_LIST itself, so adding to it throws UnsupportedOperationException.
     */
    @SuppressWarnings("rawtypes")
    public static final List EMPTY_LIST = Collections.EMPTY_LIST;

    @SuppressWarnings("rawtypes")
    public static final Set EMPTY_SET = Collections.EMPTY_SET;

    /** @return a mutable list of the given elements */
    @SafeVarargs
    public static <T> List<T> newList(T... elements) {
        return new ArrayList<T>(Arrays.asList(elements));
    }

    /** @return a map of the given keys and values: key, value, key, value, ... */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> newMap(Object... keysAndValues) {
        Map<K, V> r = new LinkedHashMap<K, V>();
        // An odd trailing key is dropped: ("a",1,"b") gives {a=1}. A repeated key keeps its first
        // position but takes the later value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            r.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return r;
    }

    public static <T> Set<T> singletonSet(T t) {
        return Collections.singleton(t);
    }

    public static <T> List<T> singletonList(T t) {
        return Collections.singletonList(t);
    }
}
