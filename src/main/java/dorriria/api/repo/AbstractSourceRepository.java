package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;
import java.io.FileFilter;

/** A repository of element sources, at revisions. */
public abstract class AbstractSourceRepository implements IRepository {

    public abstract String getHeadRevision() throws RepositoryPluginException;

    /** fetches the whole element (its project) into dir */
    public abstract void fetchProject(File dir, IElementKey key) throws RepositoryPluginException;

    /** @return the filter that leaves out the repository's own files */
    public abstract FileFilter getFileFilter();
}
