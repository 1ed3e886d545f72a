/*
 * Base class for a build run. run() calls the subclass's go(), which usually calls go(part,
 * confStr, task) to run three phases in order: resolve and configure a build plan for the part,
 * queue that plan's actions, then execute the queue. A DorriRiaException from go() is logged as a
 * problem rather than passed to the caller, and the logger is primed however go() ends. Build
 * plans receive this runner when they are constructed, and the queue and principalRelease carry
 * state from one phase to the next.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class DorriRiaRunner {

    protected final DorriRia dorriria;

    protected final ILogger logger;
    /**
     * Created with the runner's verbosity; it receives the main plan before that plan is resolved.
     */
    final BuildResolutionReport report;
    /**
     * Null until resolveAndConfigure sets it from the main plan.
     */
    public CPart principalRelease = null;

    public final ActionQueue queue = new ActionQueue();

    public final Set<CPart> releases = new HashSet<CPart>();

    /**
     * Insertion order is kept, so the debug listing shows plans in the order they were added.
     */
    final Map<Object,BuildPlan> buildPlans = new LinkedHashMap<Object, BuildPlan>();

    public DorriRiaRunner(DorriRia dorriria) {
        this.dorriria = dorriria;
        this.logger = dorriria.logger;

        report = BuildResolutionReport.newReport(dorriria.isVerbose());
    }

    /**
     * Builds a fresh DorriRia from the options and delegates to the main constructor.
     */
    public DorriRiaRunner(DorriRia.Options options)  {
        this(new DorriRia(options));
    }

    public abstract void go() throws Exception;

    protected void log(String msg, boolean cond) {
        if(cond) {
            log(msg);
        }
    }

    protected void log(String msg) {
        logger.log(msg);
    }

    protected void log(Throwable t) {
        logger.log(t);
    }

    public void run() throws Exception {

        if(dorriria.isDebug()){
            // The JVM class path is split on the platform separator so each entry is logged on its
            // own line.
            String[] urls = System.getProperty("java.class.path").split(File.pathSeparator);
            logger.log("dorriria runtime path: ");
            for(int i=0; i< urls.length; i++)
                logger.log("    " + urls[i]);
        }

        try {
            go();
        }
        catch(DorriRiaException e) {
            log("");
            log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            // In debug mode the whole exception is logged, and the separate cause lookup below is
            // skipped.
            if(dorriria.isDebug()) {
                log(e);
                return;
            }

            log("!!! PROBLEM: " + e.getMessage());
            // A cause is logged only when getUnknownCause returns one.
            Throwable t = DorriRiaException.getUnknownCause(e);
            if(t != null) {
                log(t);
            }

            // The failure is reported only through the log; exceptions other than
            // DorriRiaException still propagate.
            return;
        }
        finally {
            // Runs on success, on a reported problem and on a propagating exception.
            logger.prime();
        }
    }

    public void go(Element part, String confStr, Task task) throws Exception {
        log("");
        log("");
        log("////////////////////////////////////");
        log("////// Resolve And Configure ///////");
        log("");
        // Each phase uses the previous one's result: the plan feeds the action list, and the
        // action list fills the queue that is executed.
        BuildPlan mainPlan = resolveAndConfigure(part, confStr, task.getScope(), task.getBuilderScope());

        log("");
        log("");
        log("////////////////////////////");
        log("////// Plan Task List //////");
        log("");
        buildActionList(mainPlan, task);

        log("");
        log("");
        log("//////////////////////////");
        log("////// Execute Plan //////");
        log("");
        run(queue);
    }

    protected BuildPlan resolveAndConfigure(Element part, String confStr,
            Scope scope, Scope builderScope) throws Exception {
        // An empty string is passed by InstallRepoProvider.
        ConfSet confs = DorriRiaUtil.parseConfSet(confStr);
        BuildPlan mainPlan = newBuildPlan(part, confs);
        report.setMainPlan(mainPlan);
        mainPlan.resolveAndConfigure(scope, builderScope);

        if(dorriria.isDebug()) {
            log("Build Plans");
            for(Object k:buildPlans.keySet())
                log("" + k);
        }

        // TODO assuming there is only one CPart per key reachable from the top-level release...
        principalRelease = mainPlan.expectLoneCPart();
        return mainPlan;
    }

    private BuildPlan newBuildPlan(Element part, ConfSet confs) throws DorriRiaException {
        // The element type picks the plan class. For example, a module key yields a
        // ModuleBuildPlan with the part cast to Module.
        switch(part.key.type) {
        case module:
            return new ModuleBuildPlan(this, (Module)part, confs);
        case component:
            return new ComponentBuildPlan(this, (Component)part, confs);
        }
        // Any other type throws an Error, which run() does not catch because it is not a
        // DorriRiaException.
        throw new Error("!");
    }

    private void buildActionList(BuildPlan mainPlan, Task task) throws Exception {
        mainPlan.buildActionList(queue, task);
        // Duplicates are removed once the whole list is built, so the log below shows the queue
        // that will actually run.
        queue.removeDuplicates();
        for(Action action:queue)
            log("queued " + StringUtil.rpad(7, ""+action.status.displayString()) +
                    " " + action.format());
    }

    private void run(ActionQueue queue) throws Exception {
        for(Action action:queue) {
            // Each action runs inside its part's context, and the finally block ends that context
            // even if the action throws.
            DorriRiaContext.start(action.part.context);
            try {
                // A done action is skipped unless noSkipping is set, but finish(true) is still
                // called on it.
                if(action.status == ActionStatus.done && ! dorriria.options.noSkipping) {
                    log("- skipping  " + action + " -");
                    logger.setProvisionalHeading("\n");
                    action.finish(true);
                    logger.setProvisionalHeading(null);
                }
                else {
                    log("- executing " + action + " -");
                    logger.setProvisionalHeading("\n");
                    action.run(logger);
                    logger.setProvisionalHeading(null);
                }
            }
            finally {
                DorriRiaContext.end();
            }
        }
    }

}
