/*
 * Represents a component element. Once its declaration is loaded, it parses the templates used to
 * name releases. It can also walk its assembly for a given configuration to collect module
 * selections and selected components. initDeclaration must run before the template getters or
 * releaseSourceFileName, because the templates are null until then. Both collecting methods run an
 * AssemblyVisitor from the project helper and fill a map keyed by assembly path.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.NameTemplate;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Component extends Element<ComponentXml.DorririaComponent> {

	public final DorriRia dorriria;
	private NameTemplate templateOutput;
	private NameTemplate templateSource;

	public Component(DorriRiaMode mode, File directory, DorriRia dorriria, EKey key, ElementNature nature)
			throws DorriRiaException {
		super(mode, directory, dorriria, key, nature);
		this.dorriria = dorriria;
	}

	@Override
	public void initDeclaration(ComponentXml.DorririaComponent declaration) throws DorriRiaException {
		super.initDeclaration(declaration);
		templateOutput = nameTemplateOfOutput();
		templateSource = nameTemplateOfSource();
	}

	@Override
	public CPart newCPart(ConfSet conf, ConfSet confSelected) {
		return new ComponentCPart(this, conf, confSelected);
	}

	@Override
	public ComponentProjectHelper newProjectHelper() throws DorriRiaException {
		return new ComponentProjectHelper(this);
	}

	@Override
	public ComponentProjectHelper getProjectHelper() {
		return (ComponentProjectHelper) super.getProjectHelper();
	}

	@Override
	public ElementType getType() {
		return ElementType.component;
	}

	public Map<String, ? extends Iterable<ComponentXml.Include>> getModuleSelectionXml(final ConfSet conf)
			throws DorriRiaException {

		final Map<String, Iterable<ComponentXml.Include>> r = new HashMap<String, Iterable<ComponentXml.Include>>();

		getProjectHelper().new AssemblyVisitor(conf) {

			@Override
			public Object visitModuleSelection(String path, ComponentXml.ModuleSelection moduleSelection) {
				List<ComponentXml.Include> l = moduleSelection.includes;
				ComponentXml.OurModule ours = moduleSelection.ourModule;
				// When the selection declares the component's own module, a local include is
				// appended. It is built from this component's key and the requested configuration,
				// so the component's own module is resolved like any other include.
				if (ours != null) {
					ComponentXml.Include inc = new ComponentXml.Include();
					inc.source = "local";
					inc.org = Component.this.key.org;
					inc.name = Component.this.key.name;
					inc.confs = conf.toString();
					inc.revision = Component.this.key.version.getRevision();
					inc.branch = Component.this.key.version.getBranch();
					inc.version = Component.this.key.version.getTag();
					inc.dependencies = ours.dependencies;

					// A new list is built instead of appending to the declared includes, so the
					// declaration itself is left unchanged.
					List<ComponentXml.Include> l2 = new ArrayList<ComponentXml.Include>(l.size() + 1);
					l2.addAll(l);
					l2.add(inc);
					l = l2;
				}
				// A later visit with the same path replaces the earlier entry.
				r.put(path, l);
				return null;
			}

		}.go();

		return r;
	}

	public Map<String, Xml.SelectAndMap> getSelectedComponentsXml(final ConfSet conf) throws DorriRiaException {
		final Map<String, Xml.SelectAndMap> r = new HashMap<String, Xml.SelectAndMap>();

		getProjectHelper().new AssemblyVisitor(conf) {

			@Override
			Object visitComponent(String path, Xml.SelectAndMap component) {
				r.put(path, component);
				return null;
			}

		}.go();

		return r;
	}

	public String releaseSourceFileName() {
		// Only the version variable is supplied; every other variable gets null from the model.
		String r = getNameTemplateOfSource().apply(new NameTemplate.Model() {
			@Override
			public String getValue(String varname) {
				if ("version".equals(varname)) {
					return Component.this.key.version + "";
				} else {
					return null;
				}
			}
		});
		return r;
	}

	public NameTemplate getNameTemplateOfOutput() {
		return templateOutput;
	}

	public NameTemplate getNameTemplateOfSource() {
		return templateSource;
	}

	private String nameTemplatePattern() throws DorriRiaException {

		// An explicit pattern wins as is and ignores name and suffix. Otherwise the pattern is the
		// name (the element name by default) plus optional confs and version parts, then the
		// suffix. For example, name "app" and suffix ".zip" give "app{-|confs}{-|version}.zip".
		String pattern = getDeclaration().release.pattern;
		if (pattern != null)
			return pattern;

		String name = getDeclaration().release.name;
		if (name == null) {
			name = getName();
		}
		pattern = name + "{-|confs}{-|version}";

		String suffix = getDeclaration().release.suffix;
		if (suffix != null)
			pattern += suffix;

		return pattern;
	}

	private NameTemplate nameTemplateOfOutput() throws DorriRiaException {
		return NameTemplate.parse(nameTemplatePattern());
	}

	private NameTemplate nameTemplateOfSource() throws DorriRiaException {
		// The pattern is parsed anew here, so removing confs below leaves the output template
		// untouched; source names then vary only by version.
		NameTemplate r = nameTemplateOfOutput();

		r.removeVar("confs");

		return r;
	}

}
