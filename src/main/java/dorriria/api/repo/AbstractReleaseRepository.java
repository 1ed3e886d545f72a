package dorriria.api.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;

import java.io.File;

/** A repository of released elements. */
public abstract class AbstractReleaseRepository implements IRepository {

    /** downloads the artifacts of a module release for the configuration into dir */
    public abstract void fetchModuleRelease(File dir, IElementKey key, IConfiguration conf)
            throws RepositoryPluginException;

    /** downloads the release file of a component into dir */
    public abstract void fetchComponentRelease(File dir, IElementKey key, String filename)
            throws RepositoryPluginException;
}
