/*
 * Base for build helpers: each holds a build-type DorriRiaContext made from the given element, and
 * subclasses supply the build XML and the dependency selections for a configuration set.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.Xml;

public abstract class ProjectHelper<X extends Xml.DorriRiaRoot> {
    public final DorriRiaContext context;

    public ProjectHelper(final Element part) {
        this.context = new DorriRiaContext(part, DorriRiaContext.Type.build);
    }

    public abstract Xml.DorriRiaRoot getBuildXml() throws DorriRiaException;

    public abstract Iterable<? extends Xml.Select> getBuildDependencies(ConfSet conf) throws DorriRiaException;
}
