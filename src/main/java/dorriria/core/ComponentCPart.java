/*
 * A component built for one configuration: it creates the component's build project, Eclipse
 * project and release, and derives the release file name from the component's output name template
 * plus per-configuration suffixes.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.util.NameTemplate;
import dorriria.xml.Xml;

import java.io.File;

public class ComponentCPart extends CPart<Component> {

  public ComponentCPart(Component component, ConfSet conf, ConfSet confSelected) {
    super(component, conf, confSelected);
  }

  @Override
  public BuildProject newBuildProject() {
    return new ComponentBuildProject(this);
  }
  
  @Override
  public EclipseProject newEclipseProject() {
    return new EclipseProject<Component>(this) {
      // Components do not support Eclipse build dependencies...
    };
  }

  @Override
  public Release newRelease() {
    return new ComponentRelease(releaseFile());
  }

  @Override
  public ComponentCDependencies getDependencies() {
    return (ComponentCDependencies) super.getDependencies();
  }

  public String releaseFileName() {
    String r = part.getNameTemplateOfOutput()
      .apply(new NameTemplate.Model() {
        @Override
        public String getValue(String var) {
          // The template variable "confs" becomes the selected configuration as a file-name part,
          // leaving out the configurations the component does not use in names; "version" becomes
          // the key's version, and any other variable gets null.
          if ("confs".equals(var))
            return getConfigurationSelected().asFileTrailingPart(part.getConfsNotUsedInName());
          if ("version".equals(var))
            return part.key.version + "";

          return null;
        }
    });
    // Suffixes are appended after the whole template result, not inside it.
    r = r + getAdditionalSuffixes();
    return r;
  }

  public File releaseFile() {
    return new File(part.getReleaseDirectory(), releaseFileName());
  }

  public String getAdditionalSuffixes() {
    String r = "";
    // Each declared configuration included in this configuration adds its suffix in declaration
    // order, e.g. included ones with suffixes "-a" then "-b" give "-a-b".
    for (Xml.Configuration c : part.getDeclaration().configurations) {
      if (getConfiguration().includes(c.name) && c.suffix != null)
        r += c.suffix;
    }
    return r;
  }

}
