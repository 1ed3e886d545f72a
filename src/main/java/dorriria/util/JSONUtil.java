/*
 * Reads a JSON map from a reader and writes an object as JSON to a writer using json-simple. Both
 * methods close their stream even when parsing or writing fails.
 */
package dorriria.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONUtil {

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> readMap(Reader r) throws IOException, ParseException {
        try {
            // A top-level array or scalar fails this cast with ClassCastException; only the key
            // and value types go unchecked.
            return (Map<K, V>) new JSONParser().parse(r);
        } finally {
            r.close();
        }
    }

    public static void writeObject(Writer w, Object o) throws IOException {
        try {
            JSONValue.writeJSONString(o, w);
        } finally {
            w.close();
        }
    }
}
