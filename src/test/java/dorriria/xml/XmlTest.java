/*
 * Checks DorriRiaUtil.parseXml against each kind of declaration file that dorriria reads: module,
 * module build, build plugin, component and component assembly. Each text must come back as the
 * matching Xml subtype, with nested elements and attributes held in public fields and lists. The
 * second test expects four failures, each as a DorriRiaException whose message begins with the
 * name the given function gives the file: malformed XML, an unknown element, an unknown attribute
 * and a missing file.
 */
package dorriria.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.DorriRiaException;
import dorriria.util.IOUtil;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XmlTest {

    @TempDir
    Path tmp;

    /**
     * Writes the text to a file under the temporary folder and parses it, passing File::getName so
     * messages carry only the bare file name, as the failure test expects.
     */
    private Xml parse(String name, String xml) throws Exception {
        File f = tmp.resolve(name).toFile();
        IOUtil.stringToFile(xml, f);
        return DorriRiaUtil.parseXml(File::getName, f);
    }

    @Test
    void readsEachKindOfDeclaration() throws Exception {
        ModuleXml.DorririaModule module = (ModuleXml.DorririaModule) parse("module.xml",
                "<dorriria-module>\n"
                + "  <repository name='mine' type='http' url='http://127.0.0.1:1/' org='acme'/>\n"
                + "  <configuration name='debug' aliases='a,b' use-in-name='false'/>\n"
                + "  <dependencies>\n"
                + "    <dependency source='local' name='lib' confs='debug' scope='test' mapping='debug->fast'/>\n"
                + "    <checked-in name='x.jar' type='java.classes.jar'/>\n"
                + "  </dependencies>\n"
                + "</dorriria-module>");
        assertEquals("http://127.0.0.1:1/", module.repositories.get(0).url);
        // The flag is kept as a boxed Boolean, so it is compared with Boolean.FALSE.
        assertEquals(Boolean.FALSE, module.configurations.get(0).useInName);
        assertEquals("debug->fast", module.dependencies.list.get(0).mapping);
        assertEquals("x.jar", module.dependencies.checkedIns.get(0).name);
        // The module declares nothing for usings, yet the list exists and is empty rather than
        // null.
        assertTrue(module.usings.isEmpty());

        ModuleXml.DorririaModuleBuild build = (ModuleXml.DorririaModuleBuild) parse("module-build.xml",
                "<dorriria-module-build><builder source='public' org='dorriria' name='build.java' version='1.0'>"
                + "<property key='debug' value='true'/></builder></dorriria-module-build>");
        assertEquals("true", build.builders.get(0).propertiesList.get(0).getValue());

        ModuleXml.DorririaBuildPlugin plugin = (ModuleXml.DorririaBuildPlugin) parse("build-plugin.xml",
                "<dorriria-build-plugin><declare-builder class='a.B'>"
                + "<export type='java.classes' archive='true' archive-suffix='jar'/></declare-builder>"
                + "</dorriria-build-plugin>");
        // A declare-builder element makes the plugin a builder and not an assembler.
        assertTrue(plugin.isBuilder());
        assertFalse(plugin.isAssembler());
        assertEquals("a.B", plugin.declareBuilder.class_);
        assertTrue(plugin.declareBuilder.exports.get(0).archive);

        ComponentXml.DorririaComponent component = (ComponentXml.DorririaComponent) parse("component.xml",
                "<dorriria-component><release pattern='app{-|confs}'/></dorriria-component>");
        assertEquals("app{-|confs}", component.release.pattern);

        ComponentXml.DorririaComponentAssembly assembly = (ComponentXml.DorririaComponentAssembly) parse(
                "component-assembly.xml",
                "<dorriria-component-assembly><assembly release='dist'>"
                + "<artifact name='dist'><assembler source='local' name='zip'>"
                + "<input name='jars'><module-selection><our-module dependencies='false'/></module-selection></input>"
                + "<property key='level' value='9'/></assembler>"
                + "<if confs='debug'><then><ref name='extra'/></then></if></artifact>"
                + "</assembly></dorriria-component-assembly>");
        ComponentXml.AssemblyResult dist = assembly.assembly.assemblyResults.get(0);
        assertEquals("dist", assembly.assembly.release);
        // The count of 2 matches the artifact's two children, one assembler and one if; no ref is
        // given, so ref stays null, as the last assertion checks.
        assertEquals(2, dist.count());
        ComponentXml.Assembler assembler = dist.assemblers.get(0);
        // appendToPath joins the given path and the input's name with an underscore: dist and jars
        // give dist_jars.
        assertEquals("dist_jars", assembler.inputList.get(0).appendToPath("dist"));
        assertFalse(assembler.inputList.get(0).moduleSelections.get(0).ourModule.dependencies);
        assertEquals("9", assembler.propsList.get(0).getValue());
        assertEquals("extra", dist.ifs.get(0).then.refs.get(0).name);
        // An if without an else branch still has an else_ object, empty with count 0, so reading
        // it needs no null check.
        assertEquals(0, dist.ifs.get(0).else_.count());
        assertNull(dist.ref);
    }

    @Test
    void malformedOrUnknownContentFailsNamingTheFile() throws Exception {
        // The dependencies element is never closed, so the XML is malformed; since the parser's
        // wording varies, only the file-name prefix is checked.
        DorriRiaException e = assertThrows(DorriRiaException.class,
                () -> parse("module.xml", "<dorriria-module><dependencies></dorriria-module>"));
        assertTrue(e.getMessage().startsWith("module.xml : "), e.getMessage());

        e = assertThrows(DorriRiaException.class, () -> parse("module.xml",
                "<dorriria-module><dependencies><dependancy name='x'/></dependencies></dorriria-module>"));
        assertEquals("module.xml : unknown element <dependancy> in <dependencies>", e.getMessage());

        e = assertThrows(DorriRiaException.class,
                () -> parse("component.xml", "<dorriria-component><release nmae='x'/></dorriria-component>"));
        assertEquals("component.xml : unknown attribute 'nmae' of <release>", e.getMessage());

        e = assertThrows(DorriRiaException.class,
                () -> DorriRiaUtil.parseXml(File::getName, tmp.resolve("component-assembly.xml").toFile()));
        assertEquals("component-assembly.xml : file does not exist", e.getMessage());
    }
}
