/*
 * STAND-IN, part of the Subversion repository-provider plug-in (see SvnRepositoryProvider): a
 * working copy, whose ignores are its svn:ignore property.
 */
package dorriria.repo.svn;

import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SvnWorkingCopy extends AbstractWorkingCopy {

    private final File dir;
    private final IRepository repository;
    private final ILogger logger;

    SvnWorkingCopy(File dir, IRepository repository, ILogger logger) {
        this.dir = dir;
        this.repository = repository;
        this.logger = logger;
    }

    public IRepository getRepository() {
        return repository;
    }

    public void addIgnores(List<String> patterns) {
        Set<String> ignores = new LinkedHashSet<String>();
        try {
            for (String line : SvnRepositoryProvider.svn("propget", "svn:ignore", dir.getPath()).split("\n")) {
                if (!line.trim().isEmpty()) {
                    ignores.add(line.trim());
                }
            }
        } catch (RepositoryPluginException e) {
            // no svn:ignore yet
        }
        if (ignores.addAll(patterns)) {
            try {
                SvnRepositoryProvider.svn("propset", "-q", "svn:ignore", String.join("\n", ignores), dir.getPath());
            } catch (RepositoryPluginException e) {
                logger.log("Could not set svn:ignore: " + e.getMessage());
            }
        }
    }
}
