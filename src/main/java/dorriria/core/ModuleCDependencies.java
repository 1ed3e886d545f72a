/*
 * Holds a module's resolved dependencies: part dependencies on other modules' compiled parts, and
 * checked-in files stored under the project's checkedin directory, each kept in a map by EKey. The
 * maps are read to compute an up-to-date timestamp, to walk the release graph, and to build class
 * paths and release sets for a scope, where the scope and each of its parents are visited in turn.
 * Class-path building recurses with ModuleRelease.buildClassPath, which calls back into the
 * dependencies of each release it reaches.
 */
package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.api.common.Scope;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleCDependencies extends CDependencies {

    /**
     * PartDep keys come from the depended-on part's own key, so two dependencies on the same part
     * collapse into the one added last.
     */
    public final Map<EKey, PartDep> parts = new HashMap<EKey, PartDep>();
    public final Map<EKey, CheckedInDep> checkedIns = new HashMap<EKey, CheckedInDep>();

    private final Module module;

    public ModuleCDependencies(Module module) {
        this.module = module;
    }

    public void addPart(PartDep dep) {
        parts.put(dep.key, dep);
    }

    public void addCheckedIn(CheckedInDep dep) {
        checkedIns.put(dep.key, dep);
    }

    @Override
    public long lastModified() {
        // Result is the newest timestamp among builder modules, part dependencies and checked-in
        // files; when all three are empty it stays Long.MIN_VALUE. A checked-in file that does not
        // exist contributes 0, since File.lastModified returns 0 for it.
        long r = Long.MIN_VALUE;
        for (Module m : builders.values()) {
            try {
                // Builder modules are read with the empty configuration set; a DorriRiaException
                // from this lookup is rethrown as an Error.
                r = Math.max(r, m.getCPart(ConfSet.EMPTY).lastModification());
            } catch (DorriRiaException e) {
                throw new Error(e);
            }
        }
        for (PartDep pd : parts.values()) {
            r = Math.max(r, pd.cpart.lastModification());
        }
        for (CheckedInDep cid : checkedIns.values()) {
            r = Math.max(r, cid.getFile().lastModified());
        }
        return r;
    }

    /**
     * Do a depth-first tree walk of the dependencies and add the elements to
     * the set. Should include this part's direct dependencies.
     */
    public void buildModuleCollection(CollectionUtil.Filter<AbstractDep> accept, Collection<IModuleRelease> dest, Collection<PartDep> todo) {
        // Each accepted dependency's release is added before its own parts are walked, so dest
        // receives releases in depth-first preorder; a rejected dependency is not descended into.
        // Nothing here skips releases already seen, so repeats are kept or dropped according to
        // the dest collection.
        for (PartDep md : todo) {
            if (accept.accept(md)) {
                dest.add((ModuleRelease) md.cpart.release);
                ModuleCDependencies mcdeps = (ModuleCDependencies) md.cpart.getDependencies();
                mcdeps.buildModuleCollection(accept, dest, mcdeps.getParts().values());
            }
        }
    }

    /**
     * Accumulate dependencies in build chain order first
     *
     * @param elements
     *            - output
     */
    public void buildClassPath(Scope scope, Collection<String> elements) {
        // Walks from the given scope up through its parents; at each level, part dependencies of
        // exactly that scope come first, then checked-in file paths of that scope. Example: for a
        // scope with one parent, the parent's entries follow all entries of the starting scope.
        for (Scope s = scope; s != null; s = s.getParent()) {
            for (PartDep pd : getParts().values()) {
                if (pd.scope != s) {
                    continue;
                }
                ModuleRelease d = (ModuleRelease) pd.cpart.release;
                // Passes the original scope, not the level s, so each dependency contributes its
                // own artifacts and dependencies for the requested scope.
                d.buildClassPath(scope, elements);
            }
            for (CheckedInDep cid : getCheckedIns().values()) {
                if (cid.scope != s) {
                    continue;
                }
                elements.add(cid.getFile().getAbsolutePath());
            }
        }
    }

    /**
     * Only the part dependencies are copied; the map is new, so changes to it leave this object
     * unchanged.
     */
    public Map<EKey, AbstractDep> getAll() {
        Map<EKey, AbstractDep> r = new HashMap<EKey, AbstractDep>();
        r.putAll(parts);
        return r;
    }

    /**
     * A null group never matches; lookingFor must not be null when actual is non-null.
     */
    private boolean isGroup(String lookingFor, String actual) {
        if (actual == null) {
            return false;
        }
        return lookingFor.equals(actual);
    }

    public Map<EKey, PartDep> getParts() {
        return parts;
    }

    public Map<EKey, PartDep> getPartsForGroup(String group) {
        Map<EKey, PartDep> r = new HashMap<EKey, PartDep>();
        for (EKey key : parts.keySet()) {
            PartDep pd = parts.get(key);
            if (isGroup(group, pd.group)) {
                r.put(key, pd);
            }
        }
        return r;
    }

    public Map<EKey, CheckedInDep> getCheckedIns() {
        return checkedIns;
    }

    /**
     * Matches the scope by identity only, without walking parents as buildClassPath does.
     */
    public Map<EKey, CheckedInDep> getCheckedInsForScope(Scope scope) {
        Map<EKey, CheckedInDep> r = new HashMap<EKey, CheckedInDep>();
        for (EKey key : checkedIns.keySet()) {
            CheckedInDep ed = checkedIns.get(key);
            if (scope == ed.scope) {
                r.put(key, ed);
            }
        }
        return r;
    }

    abstract static class AbstractDep {

        public final String group;
        public final Scope scope;
        public final EKey key;

        AbstractDep(String group, Scope scope, EKey key) {
            super();
            this.group = group;
            this.scope = scope;
            this.key = key;
        }
    }

    public static class PartDep extends AbstractDep {

        public final CPart cpart;

        public PartDep(String group, Scope scope, CPart cpart) {
            super(group, scope, cpart.getPart().key);
            this.cpart = cpart;
        }
    }

    /**
     * Non-static so getFile can reach the enclosing module's project directory. Its key is
     * unversioned, with the fixed group checkedin and the given name.
     */
    public class CheckedInDep extends AbstractDep {

        String type;

        public CheckedInDep(String group, Scope scope, String name, String type) {
            super(group, scope, EKey.newUnversioned("checkedin", null, name));
            this.type = type;
        }

        File getFile() {
            // Example: a dependency named foo.jar resolves to <projectDir>/checkedin/foo.jar.
            File dir = new File(module.getProjectDirectory(), "checkedin");
            return new File(dir, key.name);
        }
    }

    /**
     * Collects releases of part dependencies whose scope is the given scope or one of its parents,
     * skipping parts without a release; the set removes releases reached through several scopes.
     */
    public Collection<IModuleRelease> asCollection(Scope scope) {
        Set<IModuleRelease> r = new HashSet<IModuleRelease>(parts.size());
        for (Scope s = scope; s != null; s = s.getParent()) {
            for (PartDep pd : parts.values()) {
                if (pd.scope != s || pd.cpart.release == null) {
                    continue;
                }
                r.add((ModuleRelease) pd.cpart.release);
            }
        }
        return r;
    }
}
