/*
 * Reads a component's component-assembly.xml once and walks its assembly tree. `AssemblyVisitor`
 * starts at the release reference and resolves named results through `expectAssemblyResult`. It
 * descends into group members, assembler inputs and conditional branches, and calls overridable
 * visit hooks that return null by default. Named results are memoized per visitor, so one
 * referenced several times is visited once. `getBuildDependencies` uses a visitor to collect every
 * assembler element reached under a configuration.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentProjectHelper extends ProjectHelper {

  final Component component;
  private ComponentXml.DorririaComponentAssembly buildXml;

  ComponentProjectHelper(Component component) {
    super(component);
    this.component = component;
  }

  @Override
  public ComponentXml.DorririaComponentAssembly getBuildXml() throws DorriRiaException {
    // Parsed on first use and cached; `expectAssemblyResult` reads the cached field directly, so
    // it relies on this having run, as `go` ensures.
    if (buildXml == null) {
      File f = new File(component.getMetaDirectory(), "component-assembly.xml");
      buildXml = (ComponentXml.DorririaComponentAssembly) DorriRiaUtil.parseXml(component.dorriria, f);
    }
    return buildXml;
  }
  
  public ComponentXml.Assembly getAssemblyXml() throws DorriRiaException {
    return getBuildXml().assembly;
  }

  @Override
  public Iterable<? extends Xml.Select> getBuildDependencies(ConfSet configuration) throws DorriRiaException {
    // Only assembler elements on branches chosen for the configuration are collected.
    final Collection<Xml.Select> r = new HashSet<Xml.Select>(10);
    new AssemblyVisitor<Object>(configuration) {
      @Override
      public Object visitAssembler(String path, ComponentXml.Assembler assembler, Map inputs) {
        r.add(assembler);
        return null;
      }
    }.go();
    return r;
  }

  ComponentXml.AssemblyResult expectAssemblyResult(String name) throws DorriRiaException {
    for (ComponentXml.AssemblyResult result : buildXml.assembly.assemblyResults) {
      if (name.equals(result.name))
        return result;
    }
    throw DorriRiaException.newProblem("Bad reference, no <artifact> or <module-selection> id for ref: " + name);
  }
  
  abstract class AssemblyVisitor<R> {
    final ConfSet configuration;
    AssemblyVisitor() {
      this(null);
    }
    /**
     * The configuration may be null through the no-argument constructor and is then passed as is
     * to the conf-expression evaluation.
     */
    AssemblyVisitor(ConfSet configuration) {
      this.configuration = configuration;
    }

    R go() throws DorriRiaException {
      String startRef = getBuildXml().assembly.release;
      return recurseNamed(startRef);
    }

    R visitComponent(String path, Xml.SelectAndMap component) throws DorriRiaException {
      return null;
    }
    R visitModuleSelection(String path, ComponentXml.ModuleSelection moduleSelection) throws DorriRiaException {
      return null;
    }
    R visitAssembler(String path, ComponentXml.Assembler assembler, Map<String, R> inputs) throws DorriRiaException {
      return null;
    }
    R visitGroup(String path, ComponentXml.AssemblyGroup group, List<R> members) throws DorriRiaException {
      return null;
    }

    /**
     * Maps each named result to its visit result; the entry is stored only after the name's
     * subtree has been visited.
     */
    Map<String, R> norecurse = new HashMap<String, R>();
    R recurseNamed(String name) throws DorriRiaException {
      if (norecurse.containsKey(name))
        return norecurse.get(name);

      R r = recurseGroup(name, expectAssemblyResult(name));
      norecurse.put(name, r);
      return r;
    }

    private String subpath(int size, String path, int i) {
      // A group with one member keeps the parent path; otherwise the member index is appended,
      // e.g. "rel" with three members gives paths such as "rel_1".
      if (size == 1)
        return path;
      return path + "_" + i;
    }

    R recurseGroup(String path, ComponentXml.AssemblyGroup group) throws DorriRiaException {
      return visitGroup(path, group, recurseGroupMembers(path, group));
    }

    List<R> recurseGroupMembers(String path, ComponentXml.AssemblyGroup group) throws DorriRiaException {
      int size = group.count();
      List<R> r = new ArrayList<R>(size);
      int i = 0;
      // Named references consume index slots but are visited under their own names, not a subpath.
      if (group.ref != null) {
        i++;
        r.add(recurseNamed(group.ref));
      }
      for (ComponentXml.Ref ref : group.refs) {
        i++;
        r.add(recurseNamed(ref.name));
      }
      for (ComponentXml.Assembler ass : group.assemblers) {
        String path2 = subpath(size, path, i++);
        r.add(visitAssembler(path2, ass, recurseInputs(path2, ass.inputList)));
      }
      for (Xml.SelectAndMap c : group.components) {
        // A component excluded by its conf expression still advances the index. For example, with
        // one ref, one assembler and one component (size 3), the assembler gets "p_1" and the
        // component "p_2" whether or not earlier components were skipped.
        if (DorriRiaUtil.evaluateConfExpr(c.confs, configuration)) {
          r.add(visitComponent(subpath(size, path, i), c));
        }
        i++;
        
      }
      for (ComponentXml.ModuleSelection ms : group.moduleSelections) {
        r.add(visitModuleSelection(subpath(size, path, i++), ms));
      }
      for (ComponentXml.If if_ : group.ifs) {
        String path2 = subpath(size, path, i++);
        
        r.add(recurseIf(path2, if_));
      }
      return r;
    }

    Map<String, R> recurseInputs(String path, List<ComponentXml.Input> inputs) throws DorriRiaException {
      Map<String, R> r = new LinkedHashMap<String, R>(inputs.size());
      for (ComponentXml.Input i : inputs) {
        // Each input's path is derived from the assembler's path by the input itself, and the
        // input is visited as a group.
        String path2 = i.appendToPath(path);
        R value = recurseGroup(path2, i);
        // A missing input name is shown as "anonymous" only in the error message.
        String name = i.name == null? "anonymous": i.name;
        if (r.containsKey(i.name)) 
          throw DorriRiaException.newProblem("Multiple inputs must have distinct names: " + name);
        r.put(i.name, value);
      }
      return r;
    }
    R recurseIf(String path, ComponentXml.If if_) throws DorriRiaException {
      // Exactly one branch is visited, under the same path as the conditional itself.
      boolean test = DorriRiaUtil.evaluateConfExpr(if_.confs, configuration);
      if (test) {
        return recurseGroup(path, if_.then);
      } else {
        return recurseGroup(path, if_.else_);
      }
    }
  }

}
