package dorriria.xml;

import java.util.ArrayList;
import java.util.List;

/** The declarations of a module: module.xml, module-build.xml and build-plugin.xml. */
public class ModuleXml {

    /** module.xml */
    public static class DorririaModule extends Xml.DorriRiaElement {
        public Dependencies dependencies = new Dependencies();
    }

    public static class Dependencies {
        @Xml.Tag("dependency")
        public List<Xml.SelectAndMap> list = new ArrayList<Xml.SelectAndMap>();
        public List<CheckedIn> checkedIns = new ArrayList<CheckedIn>();
    }

    /** A file of the module's checkedin directory. */
    public static class CheckedIn {
        public String name;
        public String type;
        public String confs;
        public String scope;
    }

    /** module-build.xml */
    public static class DorririaModuleBuild extends Xml.DorriRiaRoot {
        public List<Xml.Builder> builders = new ArrayList<Xml.Builder>();
    }

    /** build-plugin.xml: what the plug-in module declares */
    public static class DorririaBuildPlugin extends Xml {
        public DeclareBuilder declareBuilder;
        public Declare declareAssembler;
        public Declare declareRepositoryProvider;

        public boolean isBuilder() {
            return declareBuilder != null;
        }

        public boolean isAssembler() {
            return declareAssembler != null;
        }

        public boolean isRepositoryProvider() {
            return declareRepositoryProvider != null;
        }
    }

    public static class Declare {
        public String class_;
    }

    public static class DeclareBuilder extends Declare {
        public List<Export> exports = new ArrayList<Export>();
    }

    /** An artifact type a builder exports into the release, as it is or archived. */
    public static class Export {
        public String type;
        public boolean archive;
        public String archiveSuffix;
        public boolean named;
        public boolean beforeBuild;
    }
}
