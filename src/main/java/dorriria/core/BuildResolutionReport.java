/*
 * Records the resolve-and-configure phase of build planning in one of two ways: a nested log with
 * one logger per plan (Verbose), or a flat list on the main logger that prints each message only
 * once (Terse). Callers pick the variant with newReport. The base class gives empty hooks for plan
 * and section events, so Terse implements only resolve and configure. In Verbose, setMainPlan must
 * register the root plan first. startPlan and endPlan then push and pop the current plan, and
 * addPlan hangs a new plan's logger under whichever plan is current.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public abstract class BuildResolutionReport {

	public static BuildResolutionReport newReport(boolean verbose) {
		if (verbose)
			return new Verbose();
		return new Terse();
	}

	static class Verbose extends BuildResolutionReport {

		/**
		 * Maps each plan to its logger; setPlan throws an Error for any plan that was never passed
		 * to setMainPlan or addPlan.
		 */
		Map<BuildPlan, ILogger> loggers = new HashMap<BuildPlan, ILogger>();

		private ILogger currentLogger;
		private BuildPlan currentPlan;
		private Stack<BuildPlan> stack = new Stack<BuildPlan>();

		private void setPlan(BuildPlan plan) {
			this.currentPlan = plan;
			if (plan == null) {
				this.currentLogger = null;
			} else {
				this.currentLogger = loggers.get(currentPlan);
				if (this.currentLogger == null)
					throw new Error("Uknown plan: " + plan);
			}
		}

		@Override
		public void addPlan(BuildPlan plan) {
			// The new plan's logger is a sub-logger of the current plan's logger, so addPlan needs
			// a current plan, set by an earlier startPlan.
			ILogger subLogger = currentLogger.newSubLogger("" + plan.key);
			loggers.put(plan, subLogger);
		}

		@Override
		public void setMainPlan(BuildPlan plan) {
			loggers.put(plan, plan.dorriria.logger);
		}

		@Override
		public void startSection(String name) {
			currentLogger.setProvisionalHeading("\n--- " + name + " ---");
		}

		@Override
		public void endSection() {
			currentLogger.setProvisionalHeading(null);
		}

		@Override
		public void startPlan(BuildPlan plan, Scope scope) {
			// The interrupted plan is saved so that endPlan can restore it; nested startPlan calls
			// therefore form a stack.
			if (currentPlan != null) {
				stack.push(currentPlan);
			}
			setPlan(plan);
			startSection("Subject");
			currentLogger.log(plan.getKey() + " " + scope);
		}

		@Override
		public void startResolveMain() {
			startSection("Resolve");
		}

		@Override
		public void endResolveMain() {
			endSection();
		}

		@Override
		public void startResolveBuilders() {
			startSection("Resolve Builders");
		}

		@Override
		public void endResolveBuilders() {
			endSection();
		}

		@Override
		public void endPlan() {
			// Restores the enclosing plan, or clears both plan and logger when the outermost plan
			// ends.
			setPlan(stack.size() > 0 ? stack.pop() : null);
		}

		@Override
		public void resolve(EKey k1, EKey k2) {
			currentLogger.log(resolutionMessage(k1, k2));
		}

		@Override
		public void configure(EKey key, ConfSet conf) {
			currentLogger.log(key + " <- " + conf);
		}
	}

	/**
	 * Prints the key alone when resolution kept its version, otherwise appends the chosen version,
	 * giving e.g. "k1 -> v2" when k2's version differs.
	 */
	static String resolutionMessage(EKey k1, EKey k2) {
		if (k1.version.equals(k2.version))
			return k1 + "";
		return k1 + " -> " + k2.version;
	}

	static class Terse extends BuildResolutionReport {

		ILogger logger;
		/**
		 * Holds every message already written, so a resolution or configuration repeated across
		 * plans is printed once.
		 */
		Set done = new HashSet();

		@Override
		public void setMainPlan(BuildPlan mainPlan) {
			logger = mainPlan.dorriria.logger;
			logger.log("\n--- Resolve and Configure ---");
		}

		private void log(String msg) {
			if (!done.contains(msg)) {
				logger.log(msg);
				done.add(msg);
			}
		}

		@Override
		public void resolve(EKey k1, EKey k2) {
			log("  resolve: " + resolutionMessage(k1, k2));
		}

		@Override
		public void configure(EKey key, ConfSet conf) {
			// Empty configurations are not reported at all.
			if (!conf.isEmpty())
				log("configure: " + key + " <--- " + conf);
		}
	};

	/**
	 * Default hooks do nothing; only resolve and configure must be implemented.
	 */
	public void setMainPlan(BuildPlan buildPlan) {

	}

	public void addPlan(BuildPlan buildPlan) {

	}

	public void startPlan(BuildPlan plan, Scope scope) {
	}

	public void endPlan() {

	}

	public void startResolveMain() {
	}

	public void endResolveMain() {
	}

	public void startResolveBuilders() {
	}

	public void endResolveBuilders() {
	}

	public void startSection(String string) {
	}

	public void endSection() {
	}

	public abstract void resolve(EKey k1, EKey k2);

	public abstract void configure(EKey key, ConfSet conf);

}
