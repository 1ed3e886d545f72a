/*
 * Plans the work for one key in a runner. resolveAndConfigure resolves the plan, then its builder
 * modules, then recursively configures each builder sub-plan, with report calls around each stage.
 * buildActionList later walks the builder sub-plans before the plan's own actions, so builders are
 * queued ahead of what they build. Plans register themselves in runner.buildPlans when
 * constructed, and builderPlans holds only keys that are looked up there. builderPlans is filled
 * during resolution, so resolveAndConfigure must run before buildActionList.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.repo.IRepository;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.CEKey;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.WorkMarker;
import dorriria.util.tuple.Pair;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class BuildPlan {

    final DorriRia dorriria;
    final DorriRiaRunner runner;
    final BuildResolutionReport report;
    /**
     * Identity of the plan in runner.buildPlans; builder plans use a CEKey with an empty ConfSet.
     */
    final Object key;
    
    /**
     * Keys of builder sub-plans. The LinkedHashSet keeps them unique and in discovery order, which
     * fixes the order in which they are configured and queued.
     */
    protected final Set<Object> builderPlans = new LinkedHashSet<>();

    public BuildPlan(DorriRiaRunner runner_, Object key_) {
        this.dorriria = runner_.dorriria;
        this.runner = runner_;
        this.report = runner.report;
        this.key = key_;
        // Registration happens inside this constructor, so the plan is visible in
        // runner.buildPlans as soon as it exists.
        runner.buildPlans.put(this.getKey(), this);
    }

    public Object getKey() { return key; }
    
    public abstract CPart expectLoneCPart() throws DorriRiaException;

    protected abstract void resolveBuilders(Scope scope) throws DorriRiaException ;
    
    protected abstract void resolveAndConfigure_(Scope scope, Scope builderScope) throws DorriRiaException;

    /**
     * 
     * @param scope scope of this plan
     * @param builderScope scope used for the builder plans
     * @throws DorriRiaException
     */
    public void resolveAndConfigure(Scope scope, Scope builderScope) throws DorriRiaException {
        
        report.startPlan(this, scope);

        resolveAndConfigure_(scope, builderScope);
        
        report.startResolveBuilders();
        resolveBuilders(scope);
        report.endResolveBuilders();

        // Builder plans use builderScope both as their own scope and for their builders, so the
        // scope stays the same at every depth. A builder shared by several plans is configured
        // once per parent.
        for (Object subKey : builderPlans) {
            ModuleBuildPlan subPlan = (ModuleBuildPlan) runner.buildPlans.get(subKey);
            subPlan.resolveAndConfigure(builderScope, builderScope);
        }
        report.endPlan();
    }

    /** 
     * Adds the actions of this plan itself to the queue.
     * 
     * @param actions out param
     * @param task
     * @throws Exception 
     */
    protected abstract void buildActionList_(ActionQueue actions, Task task) throws Exception;

    public void buildActionList(ActionQueue actions, Task task) throws Exception {
        
        // Sub-plans come first, so builder actions precede this plan's own. Shared builders add
        // their actions once per parent, which leaves duplicates for removeDuplicates.
        for (Object subKey : builderPlans) {
            BuildPlan subPlan = runner.buildPlans.get(subKey);
            subPlan.buildActionList(actions, task);
            // For Eclipse setup of a module, the builders' build_release actions are queued too,
            // after their own setup actions.
            if (task == Task.eclipse_setup && this instanceof ModuleBuildPlan) {
                    // prepare and install builder library
                subPlan.buildActionList(actions, Task.build_release);
            }
        }
        
        buildActionList_(actions, task);
    }

    /**
     * Queues the actions for one CPart and task. A part outside the workspace first gets a fetch
     * action, then a task-specific action whose status reflects the files currently on disk.
     */
    protected void buildActionListForPart(ActionQueue actions, Task task, CPart cpart) throws Exception {

        Element part = cpart.getPart();
        
        // Parts outside the workspace must be fetched first; workspace parts go straight to the
        // task switch.
        if (!part.isWorkspace()) {

            if (part.isSource()) {
                
                WorkMarker marker = new WorkMarker(part.getProjectDirectory());
                Action.FetchSource fetchSource = new Action.FetchSource(marker, part);
                
                actions.add(fetchSource);

            } else { // library
                
                // Artifacts are tracked per configuration, so the marker lives in that
                // configuration's subdirectory of the release directory. For example, two
                // configurations of one library get separate markers and separate fetch actions.
                String confDir = cpart.configuration.asDirectoryName();
                WorkMarker marker = new WorkMarker(new File(part.getReleaseDirectory(), confDir));

                actions.add(new Action.FetchArtifacts(marker, cpart, runner));
                
            }
            
            // IDE tasks apply only to workspace parts; this throws Error, not DorriRiaException.
            if (task.isIDE()) {
                throw new Error("Tried to do IDE task on a library part: "+cpart);
            }
            
            // fetch_source stops after queueing the fetch, whether that is a source fetch or an
            // artifact fetch.
            if (task == Task.fetch_source) { 
                return;
            }
            
        }
        
        switch (task) {
        case build_release:
            // Library parts get no build action.
            if (part.isSource()) {
               BuildProject bproject = cpart.createBuildProject();

                ActionStatus status;
                if (bproject.isDirty()) {
                    status = ActionStatus.dirty;
                } else if (bproject.isClean()) {
                    status = ActionStatus.todo;
                } else {
                    status = ActionStatus.done;
                }
                
                actions.add(new Action.BuildRelease(status, cpart, runner));
            }
            break;

        case build_clean:
            if (part.isSource()) {
                // does the source clean operation.

                ActionStatus status = part.buildIsClean() ? ActionStatus.done : ActionStatus.todo;
                actions.add(new Action.BuildClean(status, cpart));
            }
            break;

        case eclipse_setup:
            if (part.isWorkspace()) {
                EclipseProject eproject = cpart.createEclipseProject();
                ActionStatus status = eproject.isProjectDirty() ? ActionStatus.dirty : ActionStatus.todo;
                actions.add(new Action.EclipseSetup(status, cpart));
            }
            break;

        case eclipse_unsetup:
        {
            // The returned project is unused here; EclipseUnsetup later works through
            // cpart.eclipse.
            cpart.createEclipseProject();

            ActionStatus status;
            status = ActionStatus.todo;

            actions.add(new Action.EclipseUnsetup(status, cpart));
            break;
        }

        case fetch_source:
            // did it
            break;

        default:
            
        }
        
    }
    

    /**
     * Pairs of requested and resolved key that have already been reported, so each mapping reaches
     * the report once per plan even when it is resolved many times.
     */
    private Set<Pair<EKey,EKey>> resolved = new HashSet<>();
    
    protected Element resolveElement(DorriRiaContext from, String source, EKey dkey) throws DorriRiaException {
        Element r = from.resolveElement(source, dkey);
        
        Pair<EKey, EKey> res = new Pair<EKey, EKey>(dkey, r.key);
        if (! resolved.contains(res)) {
            resolved.add(res);
            report.resolve(res.a, res.b);
        }
        
        return r;
    }

    private Module resolveModule(DorriRiaContext from, Xml.Select d) throws DorriRiaException {
        EKey dkey = from.newElementKey(ElementType.module, d);
        return (Module) resolveElement(from, d.source, dkey);
    }

    protected DorriRiaContext resolveContext(Element element) throws DorriRiaException {
        return resolveContext(element.context, element.getDeclaration());
    }

    protected DorriRiaContext resolveContext(ProjectHelper phelper) throws DorriRiaException {
        return resolveContext(phelper.context, phelper.getBuildXml());
    }

    /**
     * Registers each declared repository in the context, then resolves each using module to its
     * own context and passes those to init as the parents.
     */
    protected DorriRiaContext resolveContext(DorriRiaContext context, Xml.DorriRiaRoot xml) throws DorriRiaException {
        
        for (Xml.Repository repoXml : xml.repositories) {
            IRepository repo = dorriria.getRepository(repoXml);
            context.addRepository(repoXml.name, repo, repoXml.org);
        }
        
        List contexts = new ArrayList<>(Math.min(1, xml.usings.size()));
            
        for (Xml.Using d : xml.usings) {
            
            Module dpart = resolveModule(context, d);
                DorriRiaContext dcontext;
                
                // Build usings take the context of the module's build description; other usings
                // take the context of its declaration. Both recurse, so a chain of usings resolves
                // depth first.
                if (d.isBuild()) {
                    dcontext = resolveContext(dpart.expectProjectHelper());
                } else {
                    dcontext = resolveContext(dpart);
                }

            contexts.add(dcontext);
        }

        // without usings, the global context is the parent
        if (contexts.size()==0) {
            contexts.add(dorriria.context);
        }

        context.init(contexts);
        
        return context;
    }

    /** resolves the builder modules of a source part and registers a build plan for each */
    protected void resolveBuildersForPart(CPart cpart, ConfSet conf) throws DorriRiaException {
        
        Element part = cpart.part;
        // Non-source parts return before the context is touched.
        if (!part.isSource()) return;
        ProjectHelper phelper = part.getProjectHelper();

        // Makes phelper.context current for the resolution below; the finally block ends it even
        // when resolution throws.
        DorriRiaContext.start(phelper.context);
        try {
            
            resolveContext(phelper);
            CDependencies deps = cpart.getDependencies();
                Iterable<? extends Xml.Select> ds;
                
                ds = phelper.getBuildDependencies(conf);

                for (Xml.Select d : ds) {

                    EKey bekey = phelper.context.newModuleKey(d);
                    // Builder plans are keyed with an empty configuration, so every part using the
                    // same builder module shares one plan. For example, two parts that depend on
                    // builder X reuse the plan created for the first.
                    CEKey bcekey = new CEKey(bekey, ConfSet.EMPTY);
                    ModuleBuildPlan subPlan = (ModuleBuildPlan) runner.buildPlans.get(bcekey);
                    if (subPlan == null) {
                        Element belement = resolveElement(phelper.context, d.source, bekey);
                        // Builders must be modules; any other element type is reported as a
                        // problem.
                        if (!(belement instanceof Module)) throw DorriRiaException.newProblem("Builder part is not a module, got: "+belement.getType());
                        Module bpart = (Module) belement;
                        subPlan = new ModuleBuildPlan(runner, bpart, ConfSet.EMPTY);
                        report.addPlan(subPlan);
                    }
                    
                    // Added for both new and reused plans; the set keeps each key once per parent.
                    builderPlans.add(subPlan.getKey());
                    
                    deps.addBuilder(bekey, subPlan.expectModule());
                }
            
        } finally {
            DorriRiaContext.end();
        }
        
    }

    @Override public String toString() {
        return getKey()+"";
    }

}
