/*
 * Contract for finding an element by key, either as a library part through a repository context or
 * as a workspace element.
 */
package dorriria.core;

import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.PathJanitor;

public interface ElementResolver extends PathJanitor {

    public Element resolveLibraryPart(RepositoryContext context, EKey key) throws DorriRiaException;

    public Element resolveWorkspaceElement(EKey key) throws DorriRiaException;

}
