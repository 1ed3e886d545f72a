/*
 * Holds plug-in properties as untyped values under string keys and reads them back with typed
 * accessors in three strengths. Plain getters return null for a missing key, the dflt overloads
 * substitute a default, and the expect methods throw BuildPluginProblem. Booleans and enums accept
 * either an already-typed value or its exact string form. A bad enum value throws even from
 * getEnum, while a bad boolean only reads as null.
 */
package dorriria.api.plugin;

import dorriria.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/** The property map plug-ins are given by default. */
public class PropertyMap implements IPropertyMap {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public void put(String config, Object value) {
        values.put(config, value);
    }

    public Object get(String config) {
        return values.get(config);
    }

    /**
     * A key that is mapped to null counts as missing, since get returns null in both cases.
     */
    private Object expect(String config) throws BuildPluginProblem {
        Object r = get(config);
        if (r == null) {
            throw new BuildPluginProblem("Missing property '" + config + "'");
        }
        return r;
    }

    /** @return the boolean value, or null if there is none or it is not a boolean */
    public Boolean getBool(String config) {
        Object v = get(config);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // Only the exact lower-case strings pass, so "TRUE" or "yes" give null. The cast cannot
        // fail, because only a String equals these literals.
        if ("true".equals(v) || "false".equals(v)) {
            return Boolean.valueOf((String) v);
        }
        return null;
    }

    public boolean getBool(String config, boolean dflt) {
        Boolean r = getBool(config);
        return r == null ? dflt : r;
    }

    public boolean expectBool(String config) throws BuildPluginProblem {
        // expect runs first, so a missing key reports "Missing property" rather than the
        // true-or-false message; v is kept for that message.
        Object v = expect(config);
        Boolean r = getBool(config);
        if (r == null) {
            throw new BuildPluginProblem("Property '" + config + "' must be true or false, got: " + v);
        }
        return r;
    }

    public String getString(String config) {
        Object v = get(config);
        return v == null ? null : v.toString();
    }

    public String getString(String config, String dflt) {
        String r = getString(config);
        return r == null ? dflt : r;
    }

    public String expectString(String config) throws BuildPluginProblem {
        // Any non-null value goes through toString, so a stored Boolean true yields "true".
        return expect(config).toString();
    }

    @SuppressWarnings("rawtypes")
    public <E extends Enum> E getEnum(Class<E> enumClass, String config) throws BuildPluginProblem {
        Object v = get(config);
        if (v == null || enumClass.isInstance(v)) {
            return enumClass.cast(v);
        }
        // Matching is by exact, case-sensitive constant name: for Scope, "MAIN" matches but "main"
        // throws.
        for (E e : enumClass.getEnumConstants()) {
            if (e.name().equals(v)) {
                return e;
            }
        }
        throw new BuildPluginProblem("Property '" + config + "' must be one of '"
                + StringUtil.join(",", enumClass.getEnumConstants()) + "', got: " + v);
    }

    @SuppressWarnings("rawtypes")
    public <E extends Enum> E getEnum(Class<E> enumClass, String config, E dflt) throws BuildPluginProblem {
        E r = getEnum(enumClass, config);
        return r == null ? dflt : r;
    }

    @SuppressWarnings("rawtypes")
    public <E extends Enum> E expectEnum(Class<E> enumClass, String config) throws BuildPluginProblem {
        // This call only throws on a missing key and its result is discarded; getEnum then
        // converts the value or throws.
        expect(config);
        return getEnum(enumClass, config);
    }
}
