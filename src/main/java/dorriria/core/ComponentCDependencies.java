/*
 * Records what a component build depends on: other components and module selections, each keyed by
 * a string, alongside the builder modules inherited from `CDependencies`. A module selection
 * expands into the releases of its modules and, unless excluded, their filtered transitive
 * dependencies. `lastModified` combines the modification times of all of these so the build can be
 * judged out of date.
 */
package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ComponentCDependencies extends CDependencies {

  public static class ComponentDep {
    final String key;
    final CPart<Component> cpart;
    public ComponentDep(String key, CPart<Component> cpart) {
      this.key = key;
      this.cpart = cpart;
    }
    
  }
  public static class ModuleSelectionDep {
    final String key;
    final Collection<CPart> modules;
    final Set<EKey> excludeDependencies;
    
    
    public ModuleSelectionDep(String key, Collection<CPart> modules, Set<EKey> excludeDependencies) {
      this.key = key;
      this.modules = modules;
      this.excludeDependencies = excludeDependencies;
    }

    
    
    /**
     * Adds each selected module's release, then, unless the module's key is in
     * `excludeDependencies`, lets the module's own dependency set add the dependencies that pass
     * the filter.
     */
    public void buildModuleCollection(CollectionUtil.Filter<ModuleCDependencies.AbstractDep> inclusionFilter, Collection<IModuleRelease> modules) {
      for (CPart<Module> cpart : this.modules) {
        modules.add((ModuleRelease) cpart.release);
        if (!excludeDependencies.contains(cpart.part.key)) {
          ModuleCDependencies mcdeps = (ModuleCDependencies) cpart.getDependencies();
          mcdeps.buildModuleCollection(inclusionFilter, modules, mcdeps.getParts().values());
        }
      }
    }
  }

  public final Map<String, ComponentDep> components;
  public final Map<String, ModuleSelectionDep> moduleSelections;

  public ComponentCDependencies() {
    components = new HashMap<String, ComponentDep>();
    moduleSelections = new HashMap<String, ModuleSelectionDep>();
  }

  public void addComponent(ComponentDep dep) {
    // A dependency with the same key replaces the earlier one.
    components.put(dep.key, dep);
  }
  
  public void addModuleSelection(ModuleSelectionDep dep) {
    moduleSelections.put(dep.key, dep);
  }
  
  
  /** Returns the last modified time of this component build dependency set. */
  @Override
  public long lastModified() {
    // Starting at `Long.MIN_VALUE` means an empty dependency set reports a time older than any
    // real modification.
    long r = Long.MIN_VALUE;
    for (Module m : builders.values()) try {
      // Builder modules are checked under the empty configuration set; the checked exception is
      // rethrown as an `Error` because this override declares none.
      r = Math.max(r, m.getCPart(ConfSet.EMPTY).lastModification());
    } catch (DorriRiaException e) {
      throw new Error(e);
    }

    for (ComponentDep cd : components.values())
      r = Math.max(r, cd.cpart.lastModification());

    for (ModuleSelectionDep msd : moduleSelections.values())
      for (CPart cp : msd.modules)
        r = Math.max(r, cp.lastModification());

    return r;
  }

}
