/*
 * Wraps a possibly null repository for one part and answers questions that depend on it.
 * expectRepo and expectSourceRepo turn a missing or non-source repository into a DorriRiaException
 * naming the part key. getUniverse falls back to "dorriria". fetchMeta fills a version directory's
 * meta folder under a work marker. determineNature checks existing directories before it consults
 * the repository.
 */
package dorriria.core;

import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.WorkMarker;

import java.io.File;

public class RepositoryContext {
    public final IRepository repo;

    public RepositoryContext(IRepository repo) {
        this.repo = repo;
    }

    public IRepository expectRepo(EKey key) throws DorriRiaException {
        if (repo == null) {
            throw DorriRiaException.newProblem("Repository cannot be located for part: " + key);
        }
        return repo;
    }

    public AbstractSourceRepository expectSourceRepo(EKey key) throws DorriRiaException {
        IRepository r = expectRepo(key);
        if (!(r instanceof AbstractSourceRepository)) {
            throw DorriRiaException.newProblem("Not a source repository for part '" + key + "': " + r.getUri());
        }
        return (AbstractSourceRepository) r;
    }

    public String getUniverse() {
        String r = null;
        if (repo != null) {
            r = repo.getUniverse();
        }
        // Covers both a null repository and a repository that reports no universe.
        if (r == null) {
            r = "dorriria";
        }
        return r;
    }

    /**
     * Downloads the meta data from the repository, unless already complete.
     */
    public void fetchMeta(final EKey key, File dir4version) throws DorriRiaException {
        final File dir4meta = new File(dir4version, "meta");
        final WorkMarker marker = new WorkMarker(dir4meta);
        // The marker is created before the fetch and removed only once the fetch returns without
        // throwing; when the plugin fails, remove is never reached.
        if (!marker.isComplete()) {
            IRepository repo = expectRepo(key);

            marker.create();
            try {
                repo.fetchMeta(dir4meta,
                        key);
            } catch (RepositoryPluginException e) {
                throw DorriRiaException.wrapPluginException("Could not fetch meta for '" + key + "'", e);
            }
            marker.remove();
        }
    }

    public ElementNature determineNature(final EKey key, File dir4version) throws DorriRiaException {
        // an existing project or release directory decides the nature
        if (new File(dir4version, "project").exists()) {
            return ElementNature.source;
        }
        if (new File(dir4version, "release").exists()) {
            return ElementNature.binary;
        }
        // if the repository is a source repository, we assume source, otherwise binary
        IRepository repo = expectRepo(key);
        if (repo instanceof AbstractSourceRepository) {
            return ElementNature.source;
        }
        return ElementNature.binary;
    }
}
