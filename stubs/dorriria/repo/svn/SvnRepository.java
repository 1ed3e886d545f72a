/*
 * STAND-IN, part of the Subversion repository-provider plug-in (see SvnRepositoryProvider): a
 * repository at a URL, read with the `svn` client.
 */
package dorriria.repo.svn;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.FileFilter;

public class SvnRepository extends AbstractSourceRepository {

    private final String url;

    SvnRepository(String url) {
        this.url = url;
    }

    public String getUri() {
        return url;
    }

    public String getUniverse() {
        return "dorriria";
    }

    /** the URL of path in the element's folder (trunk, branch or tag), pegged at the key's revision */
    private String url(IElementKey key, String path) {
        IVersion v = key.getVersion();
        String folder = v.isTag() ? "tags/" + v.getTag()
                : "trunk".equals(v.getBranch()) ? "trunk" : "branches/" + v.getBranch();
        String r = url + "/" + key.getOrg() + "-" + key.getName() + "/" + folder + path;
        return v.isTag() ? r : r + "@" + v.getRevision();
    }

    public String getHeadRevision() throws RepositoryPluginException {
        return SvnRepositoryProvider.svn("info", "--show-item", "revision", url).trim();
    }

    public String getLastChangeRevision(IElementKey key) throws RepositoryPluginException {
        return SvnRepositoryProvider.svn("info", "--show-item", "last-changed-revision", url(key, "")).trim();
    }

    public void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException {
        SvnRepositoryProvider.svn("export", "--force", "-q", url(key, "/meta"), dir.getPath());
    }

    public void fetchProject(File dir, IElementKey key) throws RepositoryPluginException {
        SvnRepositoryProvider.svn("export", "--force", "-q", url(key, ""), dir.getPath());
    }

    public FileFilter getFileFilter() {
        return f -> !".svn".equals(f.getName());
    }

    @Override
    public String toString() {
        return "svn " + url;
    }
}
