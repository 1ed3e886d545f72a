/*
 * Builder plug-ins implement build; newPropertyMap defaults to a fresh PropertyMap and may be
 * overridden.
 */
package dorriria.api.plugin;

import dorriria.api.IBuilderArgument;

/** The base of builder plug-ins. */
public abstract class AbstractBuilder {

    public abstract void build(IBuilderArgument argument) throws BuildPluginException;

    public IPropertyMap newPropertyMap() {
        return new PropertyMap();
    }
}
