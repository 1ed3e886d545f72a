/*
 * Keeps configuration names in a sorted set, so equality, hashing and every string form depend
 * only on membership. A ConfSet is also an expression that holds when the input contains all of
 * its names, so a plain set can stand wherever a ConfExpr is expected. The Builder collects names
 * in a hash set and hands that set over once. JSON round-trips the set as an array of strings.
 */
package dorriria.core.conf;

import dorriria.api.common.IConfiguration;
import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * A set of configurations. Equality and sorting is done irrespective of the order in which elements
 * are added.
 */
public class ConfSet implements IConfiguration, ConfExpr {
    public static final ConfSet EMPTY = new ConfSet(CollectionUtil.EMPTY_SET);

    private final SortedSet<String> vals;

    public ConfSet(Set<String> vals) {
        this(new TreeSet<>(vals));
    }

    /**
     * Keeps the given sorted set itself rather than a copy, so later changes by the caller show
     * through.
     */
    public ConfSet(SortedSet<String> vals) {
        this.vals = vals;
    }

    public boolean isEmpty() {
        return vals.size() == 0;
    }

    public boolean includes(String conf) {
        return vals.contains(conf);
    }

    public boolean includesAll(ConfSet cs) {
        return vals.containsAll(cs.vals);
    }

    @Override
    public boolean evaluate(ConfSet input) {
        // An empty set evaluates true for any input.
        return input.includesAll(this);
    }

    @Override
    public String toString() {
        return StringUtil.join(",", vals.toArray());
    }

    @Override
    public int hashCode() {
        return vals.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfSet)) {
            return false;
        }
        ConfSet b = (ConfSet) obj;
        return vals.equals(b.vals);
    }

    public static class Builder {

        private Set<String> vals = new HashSet<>();

        public Builder add(String v) {
            vals.add(v);
            return this;
        }

        public void addAll(Iterable<String> ss) {
            for (String s : ss) {
                add(s);
            }
        }

        public Builder addAll(Collection<String> values) {
            vals.addAll(values);
            return this;
        }

        public void addAll(ConfSet confs) {
            vals.addAll(confs.vals);
        }

        public ConfSet build() {
            Set<String> vals = this.vals;
            // The builder is single-use: after build its set belongs to the new ConfSet, and any
            // further add throws NullPointerException.
            this.vals = null;
            return new ConfSet(vals);
        }
    }

    /**
     * Returns the live sorted set, so changes made through it alter this ConfSet.
     */
    public Collection<String> asCollection() {
        return vals;
    }

    public String asDirectoryName() {
        if (vals.size() == 0) {
            return "_default";
        }

        return StringUtil.join("-", vals.toArray());
    }

    /**
     * Creates a string where the values are sorted and joined with "-", for use with files. The strings to be ignored
     * are not included in the output.
     */
    public String asFileTrailingPart(Collection<String> ignore) {
        // Works on a copy so vals stays intact. Example: {debug,x64} ignoring {debug} gives "x64";
        // ignoring both gives "".
        SortedSet vs = new TreeSet<>(vals);
        vs.removeAll(ignore);
        if (vs.size() == 0) {
            return "";
        } else {
            return StringUtil.join("-", vs.toArray());
        }
    }

    public String asJson() {
        return JSONValue.toJSONString(new ArrayList<>(vals));
    }

    public static ConfSet fromJson(String json) throws IOException {
        try {
            List<String> vals = (List<String>) JSONValue.parseWithException(json);
            SortedSet<String> vs = new TreeSet<>();
            for (String s : vals) {
                vs.add(s);
            }
            return new ConfSet(vs);
        } catch (ParseException | ClassCastException e) {
            throw new IOException("Could not parse JSON: " + e.getMessage());
        }
    }
}
