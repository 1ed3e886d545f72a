/*
 * Static string helpers for emptiness tests, space padding, joining arrays and collections, and
 * converting between camelCase and dashed names. tryParseInt parses integers without throwing.
 */
package dorriria.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class StringUtil {

    public static boolean isEmptyString(Object o) {
        // Uses toString, so any object whose text is empty counts, such as an empty StringBuilder.
        return o == null || o.toString().length() == 0;
    }

    /** pads s on the right to the given width */
    public static String rpad(int width, String s) {
        StringBuilder sb = new StringBuilder(s);
        // A string already at or past width comes back unchanged, not cut: rpad(3, "abcd") gives
        // "abcd", and rpad(5, "ab") gives "ab   ".
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** pads s on the left to the given width */
    public static String lpad(int width, String s) {
        StringBuilder sb = new StringBuilder();
        // Adds width minus length spaces, if positive: lpad(5, "ab") gives "   ab".
        for (int i = s.length(); i < width; i++) {
            sb.append(' ');
        }
        return sb.append(s).toString();
    }

    public static String join(String separator, Object[] values) {
        // Goes through the Collection overload, so null elements print as "null".
        return join(separator, Arrays.asList(values));
    }

    public static String join(String separator, int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String join(String separator, Collection<?> values) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = values.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /** noSkipping -> no-skipping */
    public static String camelCaseToDashed(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Each capital becomes a dash plus its lower case, so a leading capital gives a
            // leading dash: "Foo" gives "-foo" and "ABc" gives "-a-bc".
            if (Character.isUpperCase(c)) {
                sb.append('-').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** no-skipping -> noSkipping */
    public static String camelCaseFromDashed(String s) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : s.toCharArray()) {
            // A dash is dropped and only raises the next character, so repeated dashes collapse
            // and a trailing one vanishes: "a--b-" gives "aB". Xml prefixes "-" so that
            // "dorriria-module" becomes "DorririaModule".
            if (c == '-') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /** @return the integer, or null if s is not one */
    public static Integer tryParseInt(String s) {
        try {
            // A null or padded input such as " 7" also returns null, since parseInt throws
            // NumberFormatException for both.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
