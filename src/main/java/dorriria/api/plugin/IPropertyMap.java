/*
 * Typed access to a map keyed by string. Each type comes in up to three forms: a plain getter, one
 * with a default, and an expect variant. The expect and enum variants declare BuildPluginProblem,
 * so callers must handle that failure.
 */
package dorriria.api.plugin;

public interface IPropertyMap {

    void put(String config, Object value);

    Object get(String config);

    Boolean getBool(String config);

    boolean getBool(String config, boolean dflt);

    boolean expectBool(String config) throws BuildPluginProblem;

    String getString(String config);

    String getString(String config, String dflt);

    String expectString(String config) throws BuildPluginProblem;

    /**
     * @param enumClass will parse to enum of this class
     */
    <E extends Enum> E getEnum(Class<E> enumClass, String config) throws BuildPluginProblem;

    <E extends Enum> E getEnum(Class<E> enumClass, String config, E dflt) throws BuildPluginProblem;

    <E extends Enum> E expectEnum(Class<E> enumClass, String config) throws BuildPluginProblem;

}
