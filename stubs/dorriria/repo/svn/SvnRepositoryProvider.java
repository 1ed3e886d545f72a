/*
 * STAND-IN for the maker's Subversion repository-provider plug-in (module dorriria-repo.svn,
 * installed by dorriria.core.InstallRepoProvider), which cannot be had. It hands on to Debian's
 * `svn` command-line client. Elements lie in a repository as <org>-<name>/trunk,
 * <org>-<name>/branches/<branch> and <org>-<name>/tags/<tag>.
 */
package dorriria.repo.svn;

import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SvnRepositoryProvider extends AbstractRepositoryProvider {

    @Override
    public IRepository getRepository(String url) throws RepositoryPluginException {
        return new SvnRepository(url.replaceAll("/+$", ""));
    }

    /** the working copy of an element checked out in dir; its repository holds the element's folder */
    @Override
    public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException {
        String url = svn("info", "--show-item", "url", dir.getPath()).trim();
        String root = url.replaceFirst("/[^/]+/(trunk|branches/[^/]+|tags/[^/]+)$", "");
        if (root.equals(url)) {
            throw new RepositoryPluginException("Not the checkout of an element (<org>-<name>/trunk): " + url);
        }
        return new SvnWorkingCopy(dir, new SvnRepository(root), logger);
    }

    /** runs svn with the arguments; @return what it printed */
    static String svn(String... args) throws RepositoryPluginException {
        List<String> command = new ArrayList<String>(Arrays.asList("svn", "--non-interactive"));
        command.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new RepositoryPluginException("svn " + String.join(" ", args) + " failed:\n" + out.trim());
            }
            return out;
        } catch (java.io.IOException | InterruptedException e) {
            throw new RepositoryPluginException("Could not run svn: " + e.getMessage());
        }
    }
}
