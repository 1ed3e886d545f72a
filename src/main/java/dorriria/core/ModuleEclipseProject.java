/*
 * Sets up and tears down an Eclipse workspace project for a module. setup builds the module's
 * builder chain; builders with an Eclipse nature write their own project settings, while the
 * others run once per scope in MAIN, POKE, TEST order against gen folders under the project
 * directory. Natures and build commands gathered along the way feed a .project file rendered from
 * a StringTemplate at the end, unless .project changed during setup. Dependencies are split into
 * workspace projects and released libraries by whether the depended-on part has an Eclipse
 * project.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleRelease;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.api.plugin.IPropertyMap;
import dorriria.core.impl.BuilderChain;
import dorriria.core.impl.BuilderInstance;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;

public class ModuleEclipseProject extends EclipseProject<Module>
		implements IModuleWorkspaceProject, IModuleBuildProject {

	private Module module;
	private final ModuleProjectHelper helper;
	/**
	 * Filled through addNature and addBuildCommand and read only by generateDotProject at the end
	 * of setup, so entries added after setup never reach .project.
	 */
	private List<String> natures = new ArrayList<>(2);
	private List<String> buildCommands = new ArrayList<>(2);

	public ModuleEclipseProject(CPart<Module> cpart) {
		super(cpart);
		module = getPart();
		helper = module.getProjectHelper();
	}

	@Override
	public ModuleCPart getCPart() {
		return (ModuleCPart) super.getCPart();
	}

	public File getSrcDirectory(Scope scope, String type) {
		return helper.getSrcDirectory(scope, type);
	}

	public String getSrcPath(boolean gen, Scope scope, String type) {
		return helper.getSrcFolder(gen, scope, type);
	}

	public String getArtifactPath(String kind, Scope scope, String type) {
		return helper.getSrcFolder(kind, scope, type);
	}

	public boolean isWorkspace() {
		return getPart().isWorkspace();
	}

	public Collection<File> getCheckedInArtifacts(Scope s) {
		return getCheckedInArtifacts(s, null);
	}

	public Collection<File> getCheckedInArtifacts(Scope s, String type) {
		return helper.getCheckedInArtifacts(cpart, s, type);
	}

	public String getJavaVersion() {
		return helper.getJavaVersion();
	}

	public Collection<IModuleRelease> getDependencies(Scope scope) {
		// Always throws; dependency sets are reached through getReleasedDependencies and
		// getWorkspaceDependencies instead.
		throw new UnsupportedOperationException();
	}

	public IModuleRelease getModuleRelease() {
		throw new UnsupportedOperationException();
	}

	public String getVersionString() {
		// String concatenation turns a null version into the text null.
		return getPart().key.version + "";
	}

	public void addIgnores(String... patterns) {
		module.addIgnores(patterns);
	}

	public void addNature(String nature) {
		natures.add(nature);
	}

	public void addBuildCommand(String builder) {
		buildCommands.add(builder);
	}

	public Collection<IModuleWorkspaceProject> getWorkspaceDependencies() {
		// Uses TEST as the scope filter; which dependency scopes that admits is decided by
		// Scope.includes.
		return getWorkspaceDependencies(Scope.TEST);
	}

	public Collection<IModuleRelease> getLibraryDependencies() {
		return getReleasedDependencies(Scope.TEST);
	}

	public Collection<IModuleRelease> getReleasedDependencies(Scope scope) {
		ModuleCDependencies deps = (ModuleCDependencies) cpart.getDependencies();
		Set<IModuleRelease> r = new HashSet<>(deps.parts.size());
		for (ModuleCDependencies.PartDep pd : deps.parts.values()) {
			// Only parts without an Eclipse project count as released libraries;
			// getWorkspaceDependencies takes exactly the other parts, so for a given scope each
			// part lands in one of the two sets.
			if (pd.cpart.eclipse == null && scope.includes(pd.scope)) {
				r.add((IModuleRelease) pd.cpart.release);
			}
		}
		return r;
	}

	public Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope) {
		ModuleCDependencies deps = (ModuleCDependencies) cpart.getDependencies();
		Set<IModuleWorkspaceProject> r = new HashSet<>(deps.parts.size());
		for (ModuleCDependencies.PartDep pd : deps.parts.values()) {
			if (pd.cpart.eclipse != null && scope.includes(pd.scope)) {
				r.add((IModuleWorkspaceProject) pd.cpart.eclipse);
			}
		}
		return r;
	}
	
	private static final Scope[] CALL_ORDER = new Scope[] { Scope.MAIN, Scope.POKE,
			Scope.TEST };

	@Override
	public void setup() throws Exception {
		super.setup();
		// Taken after super.setup and before any builder runs; compared at the end to tell whether
		// a builder rewrote .project.
		long projectModified = getSourceFile(".project").lastModified();
		final DorriRia dorriria = module.dorriria;
		ModuleProjectHelper helper = module.getProjectHelper();
		BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();
		for (BuilderInstance b : chain.getBuilders()) {
			final IPropertyMap props = helper.configureProperties(this, b);
			if (b.hasEclipseNature()) {
				b.generateEclipseProjectSettings(new IGenConfArgument() {
					public IModuleWorkspaceProject getModuleWorkspaceProject() {
						return ModuleEclipseProject.this;
					}

					public IEBuild getDorriRia() {
						return dorriria;
					}

					public IPropertyMap getPropertyMap() {
						return props;
					}
				});
			} else {
				// Each builder without an Eclipse nature runs three times, once per scope;
				// isFirstCall is true only on the MAIN call.
				for (Scope s : CALL_ORDER) {
					ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(this, b.getBuilder(), s, props) {

						public boolean isBuild() {
							return false;
						}

						public boolean isFirstCall() {
							return scope == CALL_ORDER[0];
						}

						@Override
						public CPart getCPart() {
							return ModuleEclipseProject.this.cpart;
						}

						@Override
						public File getExportDirectory(String artifactType) {
							// No exports are produced here; a builder that asks for an export
							// directory during setup gets an Error.
							throw new Error("!");
						}

						@Override
						protected File getGenDirectory(String artifactType) {
							// Generated output goes to the gen folder for the scope and type, such
							// as gen/<scope>/<type> in the nested layout; getOutputDir returns the
							// same folder, so output also becomes an input through getInputDirs
							// once it exists.
							return new File(module.getProjectDirectory(),
									ModuleEclipseProject.this.getSrcPath(true, getScope(), artifactType));
						}

						public File getIntermediateDir(String uniquePath) {
							throw new UnsupportedOperationException();
						}

						public IModuleBuildProject getModuleBuildProject() {
							return ModuleEclipseProject.this;
						}

						public File getOutputDir(String artifactType) {
							return getGenDirectory(artifactType);
						}
					};
					// The builder is called directly, not through ModuleProjectHelper.build, so no
					// export steps run around it.
					b.build(arg);
				}
			}
		}
		// .project is generated only when its timestamp is unchanged, so a .project written by a
		// builder during setup is left as it is.
		if (projectModified == getSourceFile(".project").lastModified()) {
			generateDotProject();
		}
	}

	@Override
	public void unsetup() throws Exception {
		super.unsetup();
		// Removes the generated sources and the .classpath file after the base teardown.
		FileUtil.deleteDir(module.getFile("gen"));
		module.getFile(".classpath").delete();
	}

	private void generateDotProject() throws IOException {
		StringTemplate template = getTemplate("project");
		template.setAttribute("name", module.getName());
		template.setAttribute("natures", natures);
		template.setAttribute("buildCommands", buildCommands);
		writeFile(".project", template.toString());
	}

	private static StringTemplateGroup getTemplateGroup(String name) throws IOException {
		// The resource is looked up relative to this class's package; the stream is closed once
		// the group has been parsed.
		URL url = ModuleEclipseProject.class.getResource(name);
		try (InputStream is = url.openStream())
		{
			return new StringTemplateGroup(new InputStreamReader(is), DefaultTemplateLexer.class);
		}
	}

	private static StringTemplate getTemplate(String name) throws IOException {
		// Example: name project loads project.stg and returns its template named project.
		return getTemplateGroup(name + ".stg").getInstanceOf(name);
	}

	private void writeFile(String path, String contents) throws IOException {
		IOUtil.stringToFile(contents, getSourceFile(path));
	}
}
