/*
 * A repository named by a URI and a universe string, which can fetch an element's metadata into a
 * directory and report its last change revision.
 */
package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;

public interface IRepository {
    
    String getUri();
    
    String getUniverse();
    
    void fetchMeta(File dir, IElementKey id) throws RepositoryPluginException;

    String getLastChangeRevision(IElementKey id) throws RepositoryPluginException;
    
}
