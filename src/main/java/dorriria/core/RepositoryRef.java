/*
 * Binds a named repository to the context that refers to it, with an optional default organization
 * that getDefaultOrg requires to be set. The nested Source variant pins a source repository to a
 * revision. That revision is looked up by repository URI in the context's upstream revisions map,
 * cached in fixedRevision, and may be the marker value "workspace". Outside a workspace the
 * revision must already be fixed to a real value. Inside a workspace a missing revision is filled
 * with the repository head and written back to the context.
 */
package dorriria.core;

import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;

import java.util.Map;

/**
 * A reference to a repository + directions of how to access the repository.
 */
public class RepositoryRef {
    private static final String WORKSPACE = "workspace";

    public final DorriRiaContext context;
    /**
     * The name of the repository.
     */
    public final String name;
    /**
     * The actual repository object.
     */
    private final IRepository repository;
    /**
     * A default organization.
     */
    private String defaultOrg;

    /**
     * Assigns defaultOrg after delegating, because the three-argument constructor leaves it null.
     */
    RepositoryRef(DorriRiaContext context, String name, IRepository repository, String defaultOrg) {
        this(context, name, repository);
        this.defaultOrg = defaultOrg;
    }

    /**
     * Creates a reference without a context; toString then begins with "null".
     */
    RepositoryRef(String name, IRepository repository) {
        this(null, name, repository);
    }

    public RepositoryRef(final DorriRiaContext context, final String name, IRepository repository) {
        this.context = context;
        this.name = name;
        this.repository = repository;
    }

    public IRepository getRepository() {
        return repository;
    }

    /**
     * Returns the organization to use, whenever no organization is specified. This is not the same as a namespace.
     */
    public String getDefaultOrg() throws DorriRiaException {
        if (defaultOrg == null) {
            throw DorriRiaException.newProblem("\"org\" must be specified for repository: " + name);
        }
        return defaultOrg;
    }

    public void setDefaultOrg(String defaultOrg) {
        this.defaultOrg = defaultOrg;
    }

    @Override
    public String toString() {
        return context + "--" + name;
    }

    /**
     * A source repository specific usage of a repository. The repository part is an AbstractSourceRepository.
     */
    static class Source extends RepositoryRef {
        private String fixedRevision;

        public Source(DorriRiaContext context, String name, AbstractSourceRepository repository, String defaultOrg) {
            super(context, name, repository, defaultOrg);
        }

        @Override
        public AbstractSourceRepository getRepository() {
            return (AbstractSourceRepository) super.getRepository();
        }

        /**
         * A cached value is reused; otherwise the revision is read from the upstream map keyed by
         * repository URI. An absent entry and the "workspace" marker both fail, so callers always
         * get a concrete revision.
         */
        public String expectFixedRevision() throws DorriRiaException {
            if (fixedRevision == null) {
                String repoUrl = getRepository().getUri();
                Map<String, String> upstreamRevisions = context.getUpstreamRevisions();
                fixedRevision = upstreamRevisions.get(repoUrl);
            }

            if (fixedRevision == null) {
                throw DorriRiaException.newProblem("Upstream dependency not fixed to a revision: " + this + "-" + name);
            }

            if (fixedRevision.equals(WORKSPACE)) {
                throw DorriRiaException.newProblem("Upstream dependency fixed to workspace: " + this + "-" + name);
            }

            return fixedRevision;
        }

        /**
         * Returns the fixed revision, and updates the fixed revision if this
         * part belongs to a workspace.
         */
        public String getUpdatedFixedRevision(DorriRiaContext from, EKey dkey) throws DorriRiaException {
            // In a workspace the cache is not reloaded from the upstream map. A null cache fetches
            // the head revision and records it, while the "workspace" marker returns the current
            // head on each call without storing it. Example: the first call with no cache stores
            // head H, and later calls keep returning H even after the head moves.
            if (context.element.isWorkspace()) {
                if (fixedRevision == null) {
                    String latest = DorriRiaUtil.getHeadRevision(getRepository());
                    writeFixedRevision(from, dkey, latest);
                } else if (fixedRevision.equals(WORKSPACE)) {
                    return DorriRiaUtil.getHeadRevision(getRepository());
                }

                return fixedRevision;
            }

            return expectFixedRevision();
        }

        public void setFixedRevisionToWorkspace(DorriRiaContext from, EKey key) throws DorriRiaException {
            // Already marked, so neither the cache nor the upstream map needs writing.
            if (WORKSPACE.equals(fixedRevision)) {
                return;
            }
            writeFixedRevision(from, key, WORKSPACE);
        }

        private void writeFixedRevision(DorriRiaContext from, EKey dkey, String latest) throws DorriRiaException {
            String repoUrl = getRepository().getUri();
            Map<String, String> upstreamRevisions = context.getUpstreamRevisions();
            String latestPreviously = upstreamRevisions.get(repoUrl);
            // The map is written back only on a change, while the cache is updated either way.
            // Outside a workspace any change is refused, so a non-workspace context's map is never
            // altered here.
            if (!latest.equals(latestPreviously)) {
                if (!context.element.isWorkspace()) {
                    throw DorriRiaException.newProblem("Cannot update revision for '" + dkey + "' " + latestPreviously + "->" + latest);
                }
                upstreamRevisions.put(repoUrl, latest);
                context.updateUpstreamRevisions(upstreamRevisions);
            }

            fixedRevision = latest;
        }
    }

    public String getUniverse() {
        if (repository == null) {
            return "dorriria";
        }
        else {
            return repository.getUniverse();
        }
    }
}
