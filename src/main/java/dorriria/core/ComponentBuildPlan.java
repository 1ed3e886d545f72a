/*
 * Plans the build of a source component in one configuration by turning its assembly into
 * sub-plans. Each module selection becomes a ModuleBuildPlan and each selected component a
 * ComponentBuildPlan, reusing plans already in the runner's registry. resolveAndConfigure_ first
 * fills subPlans, then resolves each sub-plan, and only then builds the dependencies from the
 * resolved sub-plans and attaches them to the cpart. Action lists are built depth-first, so
 * sub-plans queue their actions before this component's own.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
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
import dorriria.util.tuple.Pair;
import dorriria.util.tuple.Triple;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentBuildPlan extends BuildPlan {

	final Component component;
	final DorriRiaContext context;
	final ConfSet conf_plan;
	private final CPart cpart;
	/**
	 * Keeps insertion order, so module selections come before components when resolving and
	 * queuing actions.
	 */
	private final Map<String, BuildPlan> subPlans = new LinkedHashMap<String, BuildPlan>();

	public ComponentBuildPlan(DorriRiaRunner runner, Component component, ConfSet confs) throws DorriRiaException {
		super(runner, new CEKey(component.key, confs));
		this.component = component;

		if (!component.isSource()) {
			throw DorriRiaException.newProblem("Non-source components not currently supported");
		}

		context = component.getProjectHelper().context;

		cpart = component.getCPart(confs);
		// Includes and mappings are evaluated against the cpart's configuration, not the confs
		// argument as passed.
		conf_plan = cpart.getConfiguration();
	}

	public Collection<CEKey> getSubject() {
		return CollectionUtil.singletonSet(getKey());
	}

	@Override
	public CEKey getKey() {
		return (CEKey) super.getKey();
	}

	@Override
	public CPart expectLoneCPart() {
		return cpart;
	}

	@Override
	protected void resolveAndConfigure_(Scope scope, Scope builderScope) throws DorriRiaException {
		report.startResolveMain();
		resolveDependencies();
		report.endResolveMain();

		for (BuildPlan bp : subPlans.values()) {
			bp.resolveAndConfigure(scope, builderScope);
		}

		ComponentCDependencies deps = newCDependencies();
		cpart.setDependencies(deps);
	}

	/**
	 * Resolve and Configure
	 */
	void resolveDependencies() throws DorriRiaException {
		// The context is active for the whole resolution and is ended in finally, even when
		// resolution fails.
		DorriRiaContext.start(context);
		try {
			// Module
			{
				ProjectHelper phelper = component.getProjectHelper();
				resolveContext(phelper);

				Map<String, ? extends Iterable<ComponentXml.Include>> moduleSelections = component.getModuleSelectionXml(conf_plan);

				for (String k : moduleSelections.keySet()) {
					Map<Module, Triple<ConfExpr, ConfMapping, Boolean>> dparts = new HashMap<Module, Triple<ConfExpr, ConfMapping, Boolean>>();
					Iterable<ComponentXml.Include> deps = moduleSelections.get(k);
					for (ComponentXml.Include d : deps) {
						// Includes whose conf expression is false for this configuration are
						// skipped; system and checkedin sources get no module plan.
						if (!DorriRiaUtil.evaluateConfExpr(d.confs, conf_plan))
							continue;
						String source = d.source;
						if ("system".equals(source) || "checkedin".equals(source)) {
							continue;
						}
						EKey dkey = context.newModuleKey(d);
						Module dpart = (Module) resolveElement(context, source, dkey);

						ConfExpr confExpr = DorriRiaUtil.parseConfExpr(d.confs);
						ConfMapping mapping = DorriRiaUtil.parseMapping(d.mapping, ConfMapping.EMPTY);
						// If two includes in one selection resolve to the same module, the later
						// include's expression, mapping and flag replace the earlier ones.
						dparts.put(dpart, new Triple<ConfExpr, ConfMapping, Boolean>(confExpr, mapping,
								d.dependencies));
					}
					// Module plans are keyed by this plan's key plus the selection path, so the
					// same path under another component or configuration gets its own plan.
					Pair<CEKey, String> key = new Pair<CEKey, String>(getKey(), k);
					BuildPlan subPlan = runner.buildPlans.get(key);
					if (subPlan == null) {
						subPlan = new ModuleBuildPlan(runner, key, conf_plan, dparts);
						// Only newly created plans are added to the report; a plan found in the
						// registry is reused as is.
						report.addPlan(subPlan);
					}
					subPlans.put(k, subPlan);
				}
			}

			// Component
			{
				Map<String, Xml.SelectAndMap> components = component.getSelectedComponentsXml(conf_plan);

				for (String k : components.keySet()) {
					Xml.SelectAndMap d = components.get(k);
					EKey dkey = context.newElementKey(ElementType.component, d);
					Component dpart = (Component) resolveElement(context, d.source, dkey);
					ConfMapping mapping = DorriRiaUtil.parseMapping(d.mapping, ConfMapping.EMPTY);

					// The sub-component's configuration is this plan's configuration passed
					// through the include's mapping, so component plans are shared per key and
					// derived configuration.
					ConfSet dconf = mapping.select(conf_plan);

					CEKey cekey = new CEKey(dpart.key, dconf);

					BuildPlan subPlan = runner.buildPlans.get(cekey);
					if (subPlan == null) {
						subPlan = new ComponentBuildPlan(runner, dpart, dconf);
						report.addPlan(subPlan);
						report.configure(dpart.key, dconf);
					}
					subPlans.put(k, subPlan);
				}
			}
		} finally {
			DorriRiaContext.end();
		}
	}

	/**
	 * Run after configuration.
	 */
	ComponentCDependencies newCDependencies() throws DorriRiaException {
		DorriRiaContext.start(context);
		try {
			ComponentCDependencies r = new ComponentCDependencies();

			for (String k : subPlans.keySet()) {

				BuildPlan bp = subPlans.get(k);

				if (bp instanceof ModuleBuildPlan) {
					ModuleBuildPlan mbp = (ModuleBuildPlan) bp;
					// Primary modules exist only after the sub-plan has been resolved, which is
					// why resolveAndConfigure_ resolves sub-plans before calling this.
					Collection<CPart> mods = mbp.getPrimaryModules();

					r.addModuleSelection(new ComponentCDependencies.ModuleSelectionDep(k, mods, mbp.excludeDependencies));
				} else {
					// resolveDependencies stores only module and component plans, so any
					// non-module sub-plan here is taken as a component plan.
					ComponentBuildPlan cbp = (ComponentBuildPlan) bp;
					r.addComponent(new ComponentCDependencies.ComponentDep(k, cbp.cpart));
				}
			}

			return r;
		} finally {
			DorriRiaContext.end();
		}
	}

	@Override
	protected void resolveBuilders(Scope scope) throws DorriRiaException {
		resolveBuildersForPart(cpart, conf_plan);
	}

	@Override
	protected void buildActionList_(ActionQueue queue, Task task) throws Exception {
		// For parts outside the workspace, Eclipse setup becomes a release build, and unsetup
		// returns at once without visiting sub-plans.
		if (!cpart.part.isWorkspace()) {
			if (task == Task.eclipse_setup) {
				task = Task.build_release;
			} else if (task == Task.eclipse_unsetup) {
				return;
			}
		}

		for (BuildPlan subPlan : subPlans.values()) {
			subPlan.buildActionList(queue, task);
		}

		// This component's own actions are queued after all sub-plans, so its dependencies come
		// first in the queue.
		buildActionListForPart(queue, task, cpart);
	}
}
