/*
 * Supplies a repository provider for a repository type. "http" returns one shared instance. Other
 * known types map to a plugin module name and a pinned version. That module is built and released
 * in a separate sub-build, and its provider is then taken from the module. The class is also a
 * runner whose go() releases that module.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;

import java.util.Map;

public class InstallRepoProvider extends DorriRiaRunner {

    public static final AbstractRepositoryProvider HTTP_PROVIDER = new HttpRepositoryProvider();
    /**
     * Maps a repository type to the name of the plugin module that provides it.
     */
    private static Map<String, String> type2plugin = CollectionUtil.newMap("svn", "repo.svn", //
            "maven", "repo.maven",//
            "ivy", "repo.ivy",//
            "http", "repo.http");

    /**
     * Pinned version for each plugin module, looked up by module name.
     */
    private static Map<String, Version> name2version = CollectionUtil.newMap(
            "repo.svn", Version.newRevision("trunk", "134"),
            "repo.maven", Version.newRevision("trunk", "134"),
            "repo.ivy", Version.newRevision("trunk", "134"));

    public static AbstractRepositoryProvider install(DorriRia dorriria, String repoType) throws DorriRiaException {
        dorriria.logger.log("*using repository provider '" + repoType + "'");

        if("http".equals(repoType)) {
            return HTTP_PROVIDER;
        }

        String name = type2plugin.get(repoType);
        // A type missing from the map, such as "git", is rejected here.
        if(name == null) {
            throw DorriRiaException.newProblem("Unknown repository type: " + repoType);
        }

        Version v = name2version.get(name);

        EKey key = new EKey(ElementType.module, "dorriria", "dorriria", name, v);

        // The sub-build uses the cloned options with skipping allowed and verbose output off.
        DorriRia.Options options = (DorriRia.Options)dorriria.options.clone();
        options.noSkipping = false;
        options.verbose = false;

        // We create a new dorriria to install the repository providers with different options
        DorriRia subBuild = new DorriRia(options, dorriria.logger_verbose.newSubLogger("Installing " + key.fullname()), false);

        // A working copy of the module in the workspace is preferred; otherwise the pinned version
        // is resolved from the "public" repository.
        EKey wkey = key.withRevision("working");

        Module module = (Module) subBuild.resolveWorkspaceElement(wkey);
        if(module == null) {
            module = (Module) subBuild.context.resolveElement("public", key);
        }

        InstallRepoProvider install = new InstallRepoProvider(subBuild, module);
        // Any failure while building the module is wrapped as a DorriRiaException that keeps the
        // cause.
        try {
            install.go();
        }
        catch(Exception e) {
            throw DorriRiaException.newProblem("Failed to install repository provider: " + e.getMessage(), e);
        }

        // The provider is read only after go() has built the module.
        AbstractRepositoryProvider r = module.getRepositoryProvider();
        if(r == null) {
            throw DorriRiaException.newProblem("Module '" + module.key
                    + "' does not provide a repository provider");
        }
        r.initLogger(dorriria.logger.newSubLogger(key.name));
        // Logger and credentials come from the outer build. For "svn" the file is named
        // "repo.svn.logins".
        r.initCredentials(dorriria.getCredentialsFile("repo." + repoType + ".logins"));
        return r;
    }

    final Module module;

    public InstallRepoProvider(DorriRia dorriria, Module module) {
        super(dorriria);
        this.module=module;
    }

    @Override
    public void go() throws Exception {
        // Releases the module with an empty configuration string.
        go(module, "", Task.build_release);
    }

}
