package dorriria.xml;

import java.util.ArrayList;
import java.util.List;

/** The declarations of a component: component.xml and component-assembly.xml. */
public class ComponentXml {

    /** component.xml */
    public static class DorririaComponent extends Xml.DorriRiaElement {
        public Release release = new Release();
    }

    /** The name of the release file: a pattern, or a name and a suffix. */
    public static class Release {
        public String name;
        public String pattern;
        public String suffix;
    }

    /** component-assembly.xml */
    public static class DorririaComponentAssembly extends Xml.DorriRiaRoot {
        public Assembly assembly = new Assembly();
    }

    public static class Assembly {
        /** the name of the result the release is assembled from */
        public String release;
        @Xml.Tag("artifact")
        public List<AssemblyResult> assemblyResults = new ArrayList<AssemblyResult>();
    }

    /** Artifacts from references, assemblers, components, module selections and conditions. */
    public static class AssemblyGroup {
        public String ref;
        public List<Ref> refs = new ArrayList<Ref>();
        public List<Assembler> assemblers = new ArrayList<Assembler>();
        public List<Xml.SelectAndMap> components = new ArrayList<Xml.SelectAndMap>();
        public List<ModuleSelection> moduleSelections = new ArrayList<ModuleSelection>();
        public List<If> ifs = new ArrayList<If>();

        public int count() {
            return (ref == null ? 0 : 1) + refs.size() + assemblers.size() + components.size()
                    + moduleSelections.size() + ifs.size();
        }
    }

    public static class AssemblyResult extends AssemblyGroup {
        public String name;
    }

    public static class Ref {
        public String name;
    }

    /** An assembler module, with its inputs and properties. */
    public static class Assembler extends Xml.Select {
        @Xml.Tag("input")
        public List<Input> inputList = new ArrayList<Input>();
        @Xml.Tag("property")
        public List<Xml.Property> propsList = new ArrayList<Xml.Property>();
    }

    public static class Input extends AssemblyGroup {
        public String name;

        /** @return the path of this input's intermediate folder below the assembler's path */
        public String appendToPath(String path) {
            return path + "_" + (name == null ? "anonymous" : name);
        }
    }

    public static class If {
        public String confs;
        public AssemblyGroup then = new AssemblyGroup();
        public AssemblyGroup else_ = new AssemblyGroup();
    }

    /** Modules, with or without their dependencies, and the artifact types taken from them. */
    public static class ModuleSelection {
        public List<Include> includes = new ArrayList<Include>();
        public List<Xml.Select> excludes = new ArrayList<Xml.Select>();
        public OurModule ourModule;
        public String artifactType = "java.classes.jar";
    }

    /** The component's own module. */
    public static class OurModule {
        public boolean dependencies = true;
    }

    public static class Include extends Xml.SelectAndMap {
        public boolean dependencies = true;
    }
}
