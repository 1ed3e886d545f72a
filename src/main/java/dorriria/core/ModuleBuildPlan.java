/*
 * Builds a dependency graph, rooted at one module or at a synthetic selection node over several
 * modules, then works out each node's configuration and turns the graph into build actions.
 * resolveAndConfigure_ first walks the dependency declarations depth first, creating one shared
 * node per module key. configure() then processes nodes in topological order: a node is configured
 * once every node pointing at it is, taking the union of confs pushed to it and forwarding mapped
 * confs along matching edges. Once all nodes are configured, each module's part receives its
 * concrete dependency list, and buildActionList recurses through those dependencies so each part's
 * actions follow its dependencies'. Resolution and configuration must run before builder
 * resolution and action building, since those read conf_node and cpart.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfMapping;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.CEKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;
import dorriria.util.tuple.Triple;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleBuildPlan extends BuildPlan {

    /**
     * One node per element key; resolveNext looks here first, so a module reached by several paths
     * shares one node.
     */
    private final Map<EKey, Node> nodes = new HashMap<EKey, Node>();

    /**
     * Scopes already resolved, including every ancestor of each requested scope.
     */
    private final Set<Scope> resolvedScopes = new HashSet<Scope>();

    private Node initialNode;

    /**
     * Keys of selected modules whose Boolean in the parts map was false; the single-module
     * constructor leaves this empty.
     */
    public final Set<EKey> excludeDependencies;

    public ModuleBuildPlan(DorriRiaRunner runner, Module module, ConfSet confs) {
        super(runner, new CEKey(module.key, confs));
        this.initialNode = addNode(module);
        // The root has no parent node, so a synthetic injector key supplies the requested confs as
        // its only incoming set, and configure() starts from it.
        initialNode.incomingConfs.put(EKey.newUnversioned(null, "-system-", "-injector-"), confs);
        excludeDependencies = CollectionUtil.EMPTY_SET;
    }

    public ModuleBuildPlan(DorriRiaRunner runner, Object key, ConfSet confs,
            Map<Module, Triple<ConfExpr, ConfMapping, Boolean>> parts) {
        super(runner, key);

        // A dummy root with one MAIN-scope edge per module, each guarded by that module's conf
        // expression and mapping, lets several modules be configured from one requested conf set.
        this.initialNode = new SelectionNode(EKey.newUnversioned(null, "-system-", "-dummy-"));
        nodes.put(initialNode.key, initialNode);
        initialNode.incomingConfs.put(EKey.newUnversioned(null, "-system-", "-injector-"), confs);
        excludeDependencies = new HashSet<EKey>();
        for (Module m : parts.keySet()) {
            Triple<ConfExpr, ConfMapping, Boolean> mconf = parts.get(m);
            ModuleNode mnode = addNode(m);
            initialNode.addOutgoing(new Outgoing(m.key, mnode, mconf.a, Scope.MAIN, mconf.b));
            // The Boolean only controls membership of excludeDependencies; the edge is added
            // either way.
            if (!mconf.c) {
                excludeDependencies.add(m.key);
            }
        }
    }

    public Module expectModule() {
        if (initialNode instanceof ModuleNode) {
            return ((ModuleNode) initialNode).module;
        }
        throw new Error("Plan is ModuleSelection:" + this);
    }

    @Override
    public CPart expectLoneCPart() {
        if (initialNode instanceof ModuleNode) {
            return ((ModuleNode) initialNode).cpart;
        }
        throw new Error("Plan is ModuleSelection:" + this);
    }

    /**
     * Collects the parts behind the root's MAIN-scope edges: the selected modules in the
     * multi-module plan, or the root module's direct MAIN dependencies in the single-module plan;
     * cpart is only set once configure has run.
     */
    public Collection<CPart> getPrimaryModules() {
        Map<EKey, Outgoing> os = initialNode.outgoing;
        List<CPart> r = new ArrayList<CPart>(os.size());
        for (EKey ekey : os.keySet()) {
            Outgoing o = os.get(ekey);
            if (o.scope == Scope.MAIN) {
                r.add(o.node.cpart);
            }
        }
        return r;
    }

    private boolean hasNode(Module p) {
        return nodes.containsKey(p.key);
    }

    private Node getNode(Module p) {
        return nodes.get(p.key);
    }

    private ModuleNode addNode(Module p) {
        ModuleNode r = new ModuleNode(p);
        nodes.put(r.key, r);
        return r;
    }

    @Override
    public void resolveAndConfigure_(Scope scope, Scope builderScope) throws DorriRiaException {
        // Because each scope and its ancestors are recorded, a later call for an ancestor of an
        // already resolved scope returns at once, while a scope not yet seen reruns resolution and
        // configuration.
        if (resolvedScopes.contains(scope)) {
            return;
        }
        Scope s = scope;
        while (s != null) {
            resolvedScopes.add(s);
            s = s.getParent();
        }

        report.startResolveMain();
        // Resolution ignores scope: every declared non-system dependency is followed.
        initialNode.resolveDependencies();

        report.startSection("\n--- Configure ---");
        configure();
    }

    @Override
    protected void resolveBuilders(Scope scope) throws DorriRiaException {
        initialNode.resolveBuilders(scope);
    }

    private void configure() throws DorriRiaException {
        // Working copy: configured nodes are removed from it while the plan's own map stays
        // intact.
        Set<Node> nodes = new HashSet<Node>(this.nodes.values());

        LinkedList<Node> reverseOrder = new LinkedList<Node>();

        int sizeBefore, sizeAfter;
        // Each pass configures at most one node and restarts the scan, so n nodes need n passes;
        // with R pointing to A and B, and A to B, pass 1 takes R, pass 2 takes A, and pass 3 takes
        // B because B waits for both parents, leaving reverseOrder as B, A, R.
        do {
            sizeBefore = nodes.size();
            Iterator<Node> iterator = nodes.iterator();
            while (iterator.hasNext()) {
                Node n = iterator.next();
                if (n.isConfigurable()) {
                    n.configure();
                    iterator.remove();
                    reverseOrder.addFirst(n);
                    break;
                }
            }
            sizeAfter = nodes.size();
            if (sizeAfter == 0) {
                // Dependencies are attached last-configured first, so deeper nodes get their lists
                // before the nodes that depend on them; every cpart is set by now, which
                // newCDependencies reads through the edges.
                for (Node n : reverseOrder) {
                    if (n instanceof ModuleNode) {
                        ModuleNode mn = (ModuleNode) n;
                        mn.cpart.setDependencies(mn.newCDependencies());
                    }
                }
                return;
            } else if (sizeAfter == sizeBefore) {
                throw new Error("Could not configure due to cyclical dependency: " + nodes);
            }
        } while (true);
    }

    @Override
    protected void buildActionList_(ActionQueue queue, Task task) throws Exception {
        initialNode.buildActionList(queue, task);
    }

    /**
     * Recurses depth first into dependency parts whose scope the task's scope includes, then adds
     * this part's own actions, so dependencies come before dependents.
     */
    protected void buildActionList(ActionQueue queue, Task task, final CPart cpart) throws Exception {
        // substitute eclipse_setup with build_release for parts outside the workspace
        if (!cpart.part.isWorkspace()) {
            if (task == Task.eclipse_setup) {
                task = Task.build_release;
            } else if (task == Task.eclipse_unsetup) {
                return; // no need to do anything
            }
        }

        // Dependencies are visited inside this part's context, which is ended in finally even if a
        // recursive call fails; the part's own actions are added after the context ends.
        DorriRiaContext.start(cpart.getPart().context);
        try {
            ModuleCDependencies mcdeps = (ModuleCDependencies) cpart.getDependencies();
            for (ModuleCDependencies.PartDep pd : mcdeps.parts.values()) {
                if (task.getScope().includes(pd.scope)) {
                    buildActionList(queue, task, pd.cpart);
                }
            }
        } finally {
            DorriRiaContext.end();
        }
        buildActionListForPart(queue, task, cpart);
    }

    /**
     * Edge to a dependency: the key it was declared under, the target node, the expression that
     * must hold on the source's configuration for the edge to apply, its scope, and the mapping
     * from source confs to target confs.
     */
    private static class Outgoing {
        final EKey dkey;

        final ModuleNode node;

        final ConfExpr selectConfs;

        final Scope scope;

        final ConfMapping mapping;

        Outgoing(EKey dkey, ModuleNode node, ConfExpr selectConfs, Scope scope, ConfMapping mapping) {
            this.dkey = dkey;
            this.node = node;
            this.selectConfs = selectConfs;
            this.scope = scope;
            this.mapping = mapping;
        }
    }

    /**
     * Graph vertex: incoming holds parent nodes for ordering, incomingConfs holds the sets each
     * parent pushed (keyed by parent key), and outgoing holds edges by dependency key; conf_node
     * stays null until configure runs.
     */
    private abstract class Node {
        final EKey key;

        final Map<EKey, Node> incoming = new HashMap<EKey, Node>();

        final Map<EKey, ConfSet> incomingConfs = new HashMap<EKey, ConfSet>();

        final Map<EKey, Outgoing> outgoing = new HashMap<EKey, Outgoing>();

        ConfSet conf_node = null;

        Node(EKey key) {
            this.key = key;
        }

        private EKey key() {
            return key;
        }

        /**
         * A later edge with the same dependency key replaces the earlier one; the target records
         * this node as a parent, so isConfigurable on the target waits for it.
         */
        public void addOutgoing(Outgoing outgoing) {
            this.outgoing.put(outgoing.dkey, outgoing);
            outgoing.node.incoming.put(key(), this);
        }

        boolean isConfigured() {
            return (conf_node != null);
        }

        boolean isConfigurable() {
            // A node with no parents, such as the root, is configurable at once.
            for (Node node : this.incoming.values()) {
                if (!node.isConfigured()) {
                    return false;
                }
            }
            return true;
        }

        void resolveDependencies() throws DorriRiaException {
            for (Outgoing o : outgoing.values()) {
                o.node.resolveDependencies();
            }
        }

        void configure() throws DorriRiaException {
            // No parent pushed confs, which happens when every incoming edge's expression was
            // false; the node gets the empty set and forwards nothing.
            if (incomingConfs.size() == 0) {
                this.conf_node = ConfSet.EMPTY;
            } else {
                ConfSet.Builder builder = new ConfSet.Builder();
                for (ConfSet confs : incomingConfs.values()) {
                    builder.addAll(confs);
                }
                // If the parents pushed {a} and {b}, the node's confs become select({a,b}), and
                // each child whose edge expression holds on that set receives mapping.select of it
                // under this node's key.
                this.conf_node = select(builder.build());
                for (Outgoing o : outgoing.values()) {
                    if (o.selectConfs.evaluate(conf_node)) {
                        ConfSet out = o.mapping.select(conf_node);
                        o.node.incomingConfs.put(key(), out);
                    }
                }
            }
        }

        /** @return the configuration that the selected one stands for */
        ConfSet select(ConfSet selected) throws DorriRiaException {
            return selected;
        }

        void resolveBuilders(Scope scope) throws DorriRiaException {
            for (Outgoing o : outgoing.values()) {
                // Follows only edges whose scope lies within the requested scope and whose
                // expression holds on this node's configuration.
                if (scope.includes(o.scope) && o.selectConfs.evaluate(conf_node)) {
                    o.node.resolveBuilders(scope);
                }
            }
        }

        abstract void buildActionList(ActionQueue queue, Task task) throws Exception;

        @Override
        public String toString() {
            return key + " " + (this.conf_node == null ? "[unconfigured]" : this.conf_node + "");
        }
    }

    /**
     * Synthetic root of a multi-module plan; it has no part of its own.
     */
    private class SelectionNode extends Node {
        SelectionNode(EKey key) {
            super(key);
        }

        @Override
        public void buildActionList(ActionQueue queue, Task task) throws Exception {
            for (Outgoing o : this.outgoing.values()) {
                // Only selected modules whose expression holds on the root configuration are
                // built, each bringing in its own dependency tree.
                if (o.selectConfs.evaluate(this.conf_node)) {
                    ModuleBuildPlan.this.buildActionList(queue, task, o.node.cpart);
                }
            }
        }
    }

    private class ModuleNode extends Node {

        final Module module;

        private boolean resolved = false;

        private CPart cpart = null;

        public ModuleNode(Module module) {
            super(module.key);
            this.module = module;
        }

        private ModuleNode resolveNext(String source, EKey dkey) throws DorriRiaException {
            Module dmodule = (Module) resolveElement(module.context, source, dkey);
            if (hasNode(dmodule)) {
                return (ModuleNode) getNode(dmodule);
            }
            return addNode(dmodule);
        }

        @Override
        void resolveDependencies() throws DorriRiaException {
            if (resolved) {
                return;
            }
            // Set before descending, so cycles and shared dependencies never resolve the same
            // module twice.
            resolved = true;
            // resolveContext and newModuleKey run inside this module's context, which the finally
            // block ends even on failure.
            DorriRiaContext.start(module.context);
            try {
                resolveContext(module);
                Iterable<Xml.SelectAndMap> deps = module.getDependenciesXml();
                for (Xml.SelectAndMap d : deps) {
                    String source = d.source;
                    // System entries such as the jre dependency get no node and no edge.
                    if ("system".equals(source)) {
                        // not a part
                        continue;
                    }
                    EKey dkey = module.context.newModuleKey(d);
                    ConfExpr confs = DorriRiaUtil.parseConfExpr(d.confs);
                    ModuleNode dnode = resolveNext(source, dkey);
                    Scope scope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
                    ConfMapping mapping = DorriRiaUtil.parseMapping(d.mapping, ConfMapping.EMPTY);
                    addOutgoing(new Outgoing(dkey, dnode, confs, scope, mapping));
                }
            } finally {
                DorriRiaContext.end();
            }

            // The base call recurses into every target once this node's edges exist; their
            // resolved flags stop repeat visits.
            super.resolveDependencies();
        }

        @Override
        ConfSet select(ConfSet selected) throws DorriRiaException {
            // The node's configuration becomes that of the part chosen for the union, and this is
            // what edge expressions and mappings then see.
            return module.getCPart(selected).getConfiguration(); // aliases replaced
        }

        @Override
        void configure() throws DorriRiaException {
            super.configure();

            report.configure(module.key, this.conf_node);

            // cpart is fixed only after conf_node; parents read it through their edges in
            // newCDependencies and in action building.
            cpart = module.getCPart(this.conf_node);
        }

        /**
         * Rebuilds the part's concrete dependencies from the declaration, keeping only entries
         * whose conf expression holds on this node's configuration; each part entry reuses the
         * configured cpart of the edge created during resolution.
         */
        public ModuleCDependencies newCDependencies() throws DorriRiaException {
            DorriRiaContext.start(module.context);
            try {
                ModuleCDependencies dependencies = new ModuleCDependencies(module);
                Iterable<Xml.SelectAndMap> ds = module.getDependenciesXml();
                for (Xml.SelectAndMap d : ds) {
                    boolean evaluate = DorriRiaUtil.evaluateConfExpr(d.confs, this.conf_node);
                    if (!evaluate) {
                        continue;
                    }
                    Scope scope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
                    EKey dkey = module.context.newModuleKey(d);
                    String source = d.source;
                    if ("system".equals(source)) {
                        continue; // not a part
                    }
                    // The key matches the one used in resolveDependencies, because both compute
                    // newModuleKey from the same declaration entry in the same context.
                    Outgoing outgoing = this.outgoing.get(dkey);
                    dependencies.addPart(new ModuleCDependencies.PartDep(null, scope, outgoing.node.cpart));
                }
                for (ModuleXml.CheckedIn checkedIn : module.getDeclaration().dependencies.checkedIns) {
                    boolean evaluate = DorriRiaUtil.evaluateConfExpr(checkedIn.confs, this.conf_node);
                    if (!evaluate) {
                        continue;
                    }
                    Scope scope = DorriRiaUtil.getScope(checkedIn.scope, Scope.MAIN);
                    ModuleCDependencies.CheckedInDep dep = dependencies.new CheckedInDep(null, scope, checkedIn.name, checkedIn.type);
                    dependencies.addCheckedIn(dep);
                }
                return dependencies;
            } finally {
                DorriRiaContext.end();
            }
        }

        @Override
        void resolveBuilders(Scope scope) throws DorriRiaException {
            // This part's builders are resolved before those of its dependencies.
            resolveBuildersForPart(this.cpart, this.conf_node);
            super.resolveBuilders(scope);
        }

        @Override
        public void buildActionList(ActionQueue queue, Task task) throws Exception {
            ModuleBuildPlan.this.buildActionList(queue, task, this.cpart);
        }
    }
}
