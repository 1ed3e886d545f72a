/*
 * Represents a module element whose meta directory may hold a build-plugin.xml descriptor, and
 * treats the module as a build plugin when it does. registerRelease reads that descriptor lazily
 * and checks which kind of plugin it declares. It then loads the declared class through a
 * dedicated class loader built from the release's and dependencies' classpath. The resulting
 * object is registered with the shared DorriRia instance as a builder or assembler, or kept as
 * this module's repository provider. The Java version and the api check are derived from the
 * module's dependency declarations and key.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuilderPrototype;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class Module extends Element<ModuleXml.DorririaModule> {

    public final DorriRia dorriria;

    private ModuleXml.DorririaBuildPlugin pluginXml;

    /**
     * Non-null only when build-plugin.xml existed at construction; isPlugin and
     * ModuleBuildProject.buildEnd both depend on that.
     */
    File pluginFile;

    /**
     * Assigned only by createRepositoryProvider, so it stays null for modules that do not declare
     * a repository provider.
     */
    private AbstractRepositoryProvider repositoryProvider = null;

    public Module(DorriRiaMode mode, File directory, DorriRia dorriria, EKey key, ElementNature nature) throws DorriRiaException {
        super(mode, directory, dorriria, key, nature);
        this.dorriria = dorriria;
        // The field is assigned only when the file exists, so a module without the descriptor
        // keeps a null pluginFile.
        File pluginFile = new File(getMetaDirectory(), "build-plugin.xml");
        if (pluginFile.exists()) {
            this.pluginFile = pluginFile;
        }
    }

    public AbstractRepositoryProvider getRepositoryProvider() {
        return repositoryProvider;
    }

    @Override
    public CPart newCPart(ConfSet conf, ConfSet confSelected) {
        return new ModuleCPart(this, conf, confSelected);
    }

    @Override
    public ModuleProjectHelper newProjectHelper() {
        return new ModuleProjectHelper(this);
    }

    @Override
    public ModuleProjectHelper getProjectHelper() {
        return (ModuleProjectHelper) super.getProjectHelper();
    }

    @Override
    public ElementType getType() {
        return ElementType.module;
    }

    public boolean isPlugin() {
        return pluginFile != null;
    }

    public ModuleXml.DorririaBuildPlugin getPluginXml() throws DorriRiaException {
        // Parsed on first call and cached, so later calls return the same object; callers go
        // through isPlugin first because pluginFile is only set when the descriptor exists.
        if (pluginXml == null) {
            pluginXml = (ModuleXml.DorririaBuildPlugin) DorriRiaUtil.parseXml(dorriria, pluginFile);
        }
        return pluginXml;
    }

    public Iterable<Xml.SelectAndMap> getDependenciesXml() {
        return getDeclaration().dependencies.list;
    }

    /**
     * Returns the version of the first dependency with source "system" and name "jre"; a
     * declaration listing system/jre at "1.8" yields "1.8", and one without such an entry yields
     * "1.6".
     */
    public String getJavaVersion() {
        for (Xml.SelectAndMap d : getDependenciesXml()) {
            if ("system".equals(d.source) && "jre".equals(d.name)) {
                return d.version;
            }
        }
        return "1.6"; // default
    }

    public void registerRelease(CPart cpart) throws DorriRiaException {
        // Non-plugin modules register nothing; for plugins the checks are ordered and exclusive,
        // so a builder descriptor is never also handled as an assembler or provider, and a
        // descriptor matching none registers nothing.
        if (isPlugin()) {
            ModuleXml.DorririaBuildPlugin pluginXml = getPluginXml();
            if (pluginXml.isBuilder()) {
                createBuilder(cpart);
            } else if (pluginXml.isAssembler()) {
                createAssembler(cpart);
            } else if (pluginXml.isRepositoryProvider()) {
                createRepositoryProvider(cpart);
            }
        }
    }

    private Collection<String> getClasspath_(CPart cpart, Scope scope) {
        // Insertion-ordered set: the release's own entries come first, then the dependencies'
        // entries, and a path contributed twice keeps only its first position.
        Set<String> elements = new LinkedHashSet<String>();
        ModuleRelease r = (ModuleRelease) cpart.release;
        r.buildClassPath(scope, elements);
        ModuleCDependencies mcdeps = (ModuleCDependencies) cpart.getDependencies();
        mcdeps.buildClassPath(scope, elements);
        return elements;
    }

    private void logPluginPath(Collection<String> elements) {
        ILogger l = dorriria.logger;
        l.log("plugin runtime path for '" + key + "': ");
        for (String s : elements) {
            l.log("    " + dorriria.formatAsDisplayPath(new File(s)));
        }
    }

    public Collection<String> getClassPath(CPart cpart, Scope scope) {
        Collection<String> elements = getClasspath_(cpart, scope);
        if (dorriria.isVerbose()) {
            logPluginPath(elements);
        }
        return elements;
    }

    public Object buildPluginInstance(CPart cpart, String class_) throws DorriRiaException {
        try {
            // classpath, with dorriria core classes taking precedent

            // build classpath
            Collection<String> files = getClassPath(cpart, Scope.MAIN);

            // create and load classes
            Collection<URL> urls = new ArrayList<URL>(files.size());
            for (String s : files) {
                urls.add(new File(s).toURI().toURL());
            }
            final URL[] urlArray = urls.toArray(new URL[files.size()]);
            final ClassLoader prevCl = Thread.currentThread().getContextClassLoader();

            // Child-first loader: names under java., javax. and dorriria.api. are delegated to the
            // parent, so the plugin shares the host's platform and API types and the instanceof
            // checks against AbstractBuilder and the others can succeed; any other class is
            // searched in the plugin classpath first and falls back to the parent only when not
            // found there.
            final URLClassLoader urlCl = new URLClassLoader(urlArray, prevCl) {
                @Override
                public Class<?> loadClass(String name) throws ClassNotFoundException {
                    // Returning an already defined class avoids calling findClass twice for the
                    // same name, which would fail with a LinkageError.
                    Class<?> loadedClass = findLoadedClass(name);
                    if (loadedClass == null) {
                        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("dorriria.api.")) {
                            loadedClass = super.loadClass(name);
                        } else {
                            try {
                                loadedClass = findClass(name);
                            } catch (ClassNotFoundException e) {
                                loadedClass = super.loadClass(name);
                            }
                        }
                    }
                    return loadedClass;
                }
            };
            try {
                // The context loader is switched only while loading and instantiating, so static
                // initialisers and the constructor see the plugin loader; finally restores the
                // previous loader even on failure.
                Thread.currentThread().setContextClassLoader(urlCl);
                Class<?> c = urlCl.loadClass(class_);
                // Instantiation uses the class's no-argument constructor.
                return c.newInstance();
            } catch (ClassNotFoundException e) {
                String msg = "Unable to instantiate build plugin '" + class_ + "': class does not exist!";
                throw DorriRiaException.newProblem(msg);
            } finally {
                Thread.currentThread().setContextClassLoader(prevCl);
            }
        } catch (DorriRiaException e) {
            throw e;
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    void createBuilder(CPart cpart) throws DorriRiaException {
        Object o = buildPluginInstance(cpart, getPluginXml().declareBuilder.class_);
        if (o instanceof AbstractBuilder) {
            // The pluginXml field is populated here because getPluginXml ran on the line above.
            ModuleXml.DeclareBuilder decl = pluginXml.declareBuilder;
            dorriria.registerBuilder(key, new BuilderPrototype(key, (AbstractBuilder) o, decl.exports));
        } else {
            throw DorriRiaException.newProblem("Build Plugin class not an instanceof " + AbstractBuilder.class.getName());
        }
    }

    void createAssembler(CPart cpart) throws DorriRiaException {
        Object o = buildPluginInstance(cpart, getPluginXml().declareAssembler.class_);
        if (o instanceof AbstractAssembler) {
            // Assemblers are registered through the same registerBuilder entry point, under this
            // module's key.
            dorriria.registerBuilder(key, (AbstractAssembler) o);
        } else {
            throw DorriRiaException.newProblem("Build Plugin class not an instanceof " + AbstractAssembler.class.getName());
        }
    }

    void createRepositoryProvider(CPart cpart) throws DorriRiaException {
        Object o = buildPluginInstance(cpart, getPluginXml().declareRepositoryProvider.class_);
        if (o instanceof AbstractRepositoryProvider) {
            this.repositoryProvider = (AbstractRepositoryProvider) o;
        } else {
            throw DorriRiaException.newProblem("Build Plugin class not an instanceof "
                    + AbstractRepositoryProvider.class.getName());
        }
    }

    public boolean isApi() {
        // True only for a key with no universe, org "dorriria" and a name starting with "api", for
        // example name "api-core".
        return key.universe == null && "dorriria".equals(key.org) && key.name.startsWith("api");
    }

}
