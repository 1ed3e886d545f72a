/*
 * Compiled part of a module: it creates the module's build, Eclipse and release objects and
 * assembles the ordered chain of builders declared in the module's build description.
 * configureAndParameterizeBuilderChain stores the chain it builds, and getBuildChain returns that
 * stored chain, which is null until the first call.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuilderChain;
import dorriria.core.impl.BuilderInstance;
import dorriria.core.impl.BuilderPrototype;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.Xml;

import java.util.ArrayList;
import java.util.List;

public class ModuleCPart extends CPart<Module> {

    private final Module module;
    private BuilderChain buildChain;

    public ModuleCPart(Module module, ConfSet configuration, ConfSet configurationSelected) {
        super(module, configuration, configurationSelected);
        this.module = module;
    }

    @Override
    public ModuleBuildProject newBuildProject() {
        return new ModuleBuildProject(this);
    }

    @Override
    public ModuleEclipseProject newEclipseProject() {
        return new ModuleEclipseProject(this);
    }

    @Override
    public Release newRelease() {
        return new ModuleRelease(getReleaseDirectory(), this);
    }

    @Override
    public Release<Module> registerRelease() throws DorriRiaException {
        // Any exception from the module's own registration is printed as a warning and swallowed,
        // so the base registration below still runs.
        if (part instanceof Module) {
            try {
                part.registerRelease(this);
            } catch (Exception e) {
                System.err.println("[WARNING] Unable to register plugin: " + e.getMessage());
            }
        }
        return super.registerRelease();
    }

    public BuilderChain getBuildChain() {
        return buildChain;
    }

    @Override
    public ModuleCDependencies getDependencies() {
        return (ModuleCDependencies) super.getDependencies();
    }

    public BuilderChain configureAndParameterizeBuilderChain() throws DorriRiaException {
        List<? extends Xml.Builder> builderXmls = part.getProjectHelper().getBuildDependencies(getConfiguration());
        List<BuilderInstance> builders = new ArrayList<BuilderInstance>(builderXmls.size());
        // Builder order follows the build XML. Each entry's key must already be in the
        // dependencies' builders map, because the module found there supplies the key used to
        // fetch the builder prototype.
        for (Xml.Builder bXml : builderXmls) {
            EKey bkey = part.getProjectHelper().context.newModuleKey(bXml);
            Module builder = getDependencies().builders.get(bkey);
            BuilderPrototype b = module.dorriria.expectBuilder(builder.key);
            builders.add(new BuilderInstance(b, bXml));
        }
        buildChain = new BuilderChain(builders);
        return buildChain;
    }
}
