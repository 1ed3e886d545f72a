/*
 * Turns a component's assembly description into a tree of artifact generators and runs it to
 * produce the component's single release file. `construct` walks the assembly XML with the
 * helper's `AssemblyVisitor`. It maps groups, assemblers, component references and module
 * selections to generator nodes, each with an output directory named by its visitor path under the
 * intermediate directory. `buildRun` assembles the root node, requires exactly one resulting file
 * and copies it to the release location. Each generator keeps its files after the first
 * `assemble`, so a node reached twice through a named reference, which the visitor also memoizes,
 * produces its files once.
 */
package dorriria.core;

import dorriria.api.IAssemblerArgument;
import dorriria.api.IEBuild;
import dorriria.api.IInputMap;
import dorriria.api.IModuleRelease;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Input;
import dorriria.core.impl.InputMap;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComponentBuildProject extends BuildProject<Component> {
  private final DorriRia dorriria;
  private final Component component;
  private final ComponentCPart cpart;

  public ComponentBuildProject(ComponentCPart cpart) {
    super(cpart);
    this.cpart = cpart;
    this.component = cpart.part;
    this.dorriria = component.dorriria;
  }
  
  @Override
  public boolean isDirty() {
    return super.isDirty();
  }
  
  @Override
  public long releaseLastModified() {
    // The release timestamp comes from the release file path that `ComponentCPart` computes for
    // this configuration.
    return FileUtil.deepLastModified(cpart.releaseFile());
  }
  
  @Override
  public void buildRun() throws Exception {
    // Building the generator tree does no assembly work; files are produced only when `assemble`
    // is called on the root below.
    ArtifactGenerator releaseGenerator = construct();
    
    // The component builder builds only a release (no intermediate build targets).
    // Assemble the single release.
    Collection<File> artifacts = releaseGenerator.assemble(dorriria);
    // Zero or several files are rejected, for example a root group whose two members each yield
    // one file gives a size of 2.
    if (artifacts.size() != 1) {
      throw DorriRiaException.newProblem("Expected single artifact from release, got " + artifacts.size());
    }
    File artifact = artifacts.iterator().next();
    
    // Copy assembled artifact to release. 
    FileUtil.copy(artifact, cpart.release.getFile());
  }
  
  /**
   * Starts the visitor at the assembly's release reference and returns the root generator;
   * unresolved references and missing assemblers surface here as exceptions, before any file is
   * produced.
   */
  public ArtifactGenerator construct() throws DorriRiaException, BuildPluginException {

    ComponentProjectHelper phelper = component.getProjectHelper();
    DorriRiaContext context = phelper.context;
    return phelper.new AssemblyVisitor<ArtifactGenerator>(getConfiguration()) {

      @Override
      ArtifactGenerator visitGroup(String path, ComponentXml.AssemblyGroup group, List<ArtifactGenerator> members) {
        return new AssemblyGroup(path, members);
      }

      @Override
      ArtifactGenerator visitAssembler(final String path, ComponentXml.Assembler assemblerXml, Map<String, ArtifactGenerator> inputs) throws DorriRiaException {
        // The key is built from the assembler element's select and is used only to find the
        // builder module among this part's dependencies.
        EKey assemblerKey = context.newModuleKey(assemblerXml);
        Module assemblerModule = cpart.getDependencies().builders.get(assemblerKey);
        // A component built for given configuration can use builder module
        // for any configuration.
        EKey resolvedKey = assemblerModule.key;
        AbstractAssembler assembler = dorriria.expectAssembler(resolvedKey);
        // The assembler's fresh property map is filled from the XML property list, evaluated
        // against this build's configuration.
        IPropertyMap properties = DorriRiaUtil.configureProperties(assembler.newPropertyMap(), getConfiguration(), assemblerXml.propsList);
        return new AssemblerInstance(path, assembler, inputs, properties);
      }

      @Override
      ArtifactGenerator visitComponent(String path, Xml.SelectAndMap component) {
        ComponentCDependencies deps = cpart.getDependencies();
        // Component dependencies are looked up by this visitor path, and the dependency's release
        // is cast to `ComponentRelease`.
        ComponentCDependencies.ComponentDep dep = deps.components.get(path);
        return new ComponentSelect(path, (ComponentRelease) dep.cpart.release);
      }

      @Override
      ArtifactGenerator visitModuleSelection(String path, ComponentXml.ModuleSelection ms) throws DorriRiaException {
        
        Set<EKey> excludes = new HashSet<EKey>();
        for (Xml.Select exclude : ms.excludes) {
          EKey key = context.newModuleKey(exclude);
          excludes.add(key);
        }
        // Only MAIN-scope dependencies whose key is not among the selection's excludes pass into
        // the collected module set.
        CollectionUtil.Filter<ModuleCDependencies.AbstractDep> inclusionFilter = new CollectionUtil.Filter<ModuleCDependencies.AbstractDep>() {
          @Override
          public boolean accept(ModuleCDependencies.AbstractDep dep) {
            if (dep.scope != Scope.MAIN) return false;
            if (excludes.contains(dep.key)) return false;
            return true;
          }
        };
        // A hash set, so a module release reached through several dependency chains is kept once,
        // as judged by its equals and hashCode.
        Collection<IModuleRelease> modules = new HashSet<IModuleRelease>();
        ComponentCDependencies deps = cpart.getDependencies();
        ComponentCDependencies.ModuleSelectionDep dep = deps.moduleSelections.get(path);
        dep.buildModuleCollection(inclusionFilter, modules);
        // The artifact type attribute is split on commas without trimming, so "jar,zip" yields two
        // types while "jar, zip" yields "jar" and " zip".
        String[] artifactTypes = ms.artifactType.split(",");
        return new ModuleSelectionInstance(path, modules, artifactTypes);
      }
    }.go();
  }

  /**
   * A node in the generator tree; subclasses supply `assemble_`, and callers use `assemble`, which
   * runs it at most once per non-null result.
   */
  abstract class ArtifactGenerator {
    private final File outputDir;

    public ArtifactGenerator(String path) {
      outputDir = new File(getIntermediateDirectory(), path);
    }

    private Collection<File> artifacts = null;

    final Collection<File> assemble(DorriRia dorriria) throws Exception {
      // The first call stores the result; later calls, for example from two assemblers sharing one
      // named input, return the same collection without reassembling.
      if (artifacts == null)
        artifacts = assemble_(dorriria);
      return artifacts;
    }

    abstract Collection<File> assemble_(DorriRia dorriria) throws Exception;

    public File useOutputDir() {
      // The directory is created only when a generator asks for it, so nodes that never write
      // files leave nothing on disk.
      outputDir.mkdirs();
      return outputDir;
    }
  }
  
  class AssemblyGroup extends ArtifactGenerator {
    final List<ArtifactGenerator> generators;

    AssemblyGroup(String path, List<ArtifactGenerator> generators) {
      super(path);
      this.generators = generators;
    }
    @Override
    public Collection<File> assemble_(DorriRia dorriria) throws Exception {
      // Concatenates the members' files in member order, assembling each member first if it has
      // not run yet.
      Collection<File> r = new ArrayList<File>(generators.size());
      for (ArtifactGenerator g : generators)
        r.addAll(g.assemble(dorriria));
      return r;
    }
  }

  class AssemblerInstance extends ArtifactGenerator {
    final AbstractAssembler assembler;
    final Map<String, ArtifactGenerator> inputGenerators;
    final IPropertyMap properties;

    public AssemblerInstance(String path, AbstractAssembler assembler, Map<String, ArtifactGenerator> inputGenerators, IPropertyMap properties) throws DorriRiaException {
      super(path);
      this.assembler = assembler;
      this.inputGenerators = inputGenerators;
      this.properties = properties;
    }

    @Override
    public Collection<File> assemble_(DorriRia dorriria) throws Exception {
      InputMap inputs = new InputMap();
      // Inputs are assembled depth-first before this assembler runs, each wrapped as an `Input`
      // under its name.
      for (String key : inputGenerators.keySet()) {
        ArtifactGenerator inputGenerator = inputGenerators.get(key);
        Collection<File> artifacts = inputGenerator.assemble(dorriria);
        inputs.put(key, new Input(key, artifacts));
      }

      return assembler.assemble(new IAssemblerArgument() {
        @Override
        public IEBuild getDorriRia() {
          return dorriria;
        }

        @Override
        public ILogger getLogger() {
          // Each call creates a new sub-logger named after the assembler's simple class name.
          return dorriria.logger.newSubLogger(assembler.getClass().getSimpleName());
        }

        @Override
        public IPropertyMap getPropertyMap() {
          return properties;
        }

        @Override
        public IInputMap getInputMap() {
          return inputs;
        }

        @Override
        public File getOutputDirectory() {
          // Asking for the output directory creates it.
          return useOutputDir();
        }

        @Override
        public Date getLastCommitDate() {
          return component.getLastCommitDate();
        }

        @Override
        public String getVersionString() {
          // String concatenation turns the version into text, so a null version becomes "null".
          return component.key.version+"";
        }
        
        @Override
        public IElementKey getComponentKey() {
          return component.key;
        }
        @Override
        public String getReleaseFileName() {
          return cpart.releaseFileName();
        }
      });
    }

  }

  class ModuleSelectionInstance extends ArtifactGenerator {
    final Collection<IModuleRelease> modules;
    final String[] artifactTypes;

    public ModuleSelectionInstance(String path, Collection<IModuleRelease> modules, String[] artifactTypes) {
      super(path);
      this.modules = modules;
      this.artifactTypes = artifactTypes;
    }

    @Override
    Collection<File> assemble_(DorriRia dorriria) throws Exception {
      Collection<File> r = new ArrayList<File>(modules.size());
      // For every module and every requested type, the module's MAIN-scope artifacts are added;
      // module order follows the hash set's iteration.
      for (IModuleRelease m : modules)
        for (String type : artifactTypes)
          r.addAll(m.getArtifacts(Scope.MAIN, type));
      return r;
    }
  }

  class ComponentSelect extends ArtifactGenerator {
    final ComponentRelease release;
    ComponentSelect(String path, ComponentRelease release) {
      super(path);
      this.release = release;
    }
    @Override
    Collection<File> assemble_(DorriRia dorriria) throws Exception {
      // A component reference contributes only that component's release file, without assembling
      // anything.
      return CollectionUtil.singletonList(release.getFile());
    }
  }

}
