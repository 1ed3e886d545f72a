/*
 * STAND-IN for the maker's Java builder plug-in (module dorriria-build.java), the class that
 * dorriria.core.impl.BuilderPrototype names. It compiles a module's Java sources with the JDK's
 * compiler, and sets up the Java side of an Eclipse project. stubs/make-plugins.sh lays it out as
 * a binary plug-in module.
 */
package dorriria.build.java.compile;

import dorriria.api.IBuilderArgument;
import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleProject;
import dorriria.api.IModuleRelease;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.BuildPluginProblem;
import dorriria.api.plugin.IEclipseNature;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.tools.ToolProvider;

public class JavaBuilder extends AbstractBuilder implements IEclipseNature {

    /** Compiles the Java sources of the scope into the java.classes output; nothing to do in IDE mode. */
    public void build(IBuilderArgument arg) throws BuildPluginException {
        if (!arg.isBuild()) {
            return;
        }
        List<String> sources = new ArrayList<String>();
        for (File dir : arg.getInputDirs("java")) {
            collect(dir, sources);
        }
        File out = arg.getOutputDir("java.classes");
        out.mkdirs();
        if (sources.isEmpty()) {
            return;
        }
        Set<String> classPath = new LinkedHashSet<String>();
        for (Scope s = arg.getScope(); s != null; s = s.getParent()) {
            for (File f : arg.getModuleBuildProject().getCheckedInArtifacts(s, "java.classes.jar")) {
                classPath.add(f.getPath());
            }
        }
        addReleases(arg.getModuleBuildProject().getReleasedDependencies(arg.getScope()), arg.getScope(), classPath);
        List<String> args = new ArrayList<String>(List.of("-d", out.getPath(), "-encoding", "UTF-8",
                "-cp", String.join(File.pathSeparator, classPath)));
        String release = release(arg.getModuleBuildProject().getJavaVersion());
        if (release != null) {
            args.addAll(List.of("--release", release));
        }
        args.addAll(sources);
        arg.getLogger().log("Compiling " + sources.size() + " source files to " + arg.getDorriRia().formatAsDisplayPath(out));
        if (ToolProvider.getSystemJavaCompiler().run(null, System.out, System.out, args.toArray(new String[0])) != 0) {
            throw new BuildPluginProblem("Compilation failed");
        }
    }

    /** the --release for a version such as 1.8 or 17; none for versions this JDK cannot target (1.6) */
    private static String release(String version) {
        String v = version.startsWith("1.") ? version.substring(2) : version;
        try {
            return Integer.parseInt(v) >= 8 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void collect(File f, List<String> sources) {
        File[] fs = f.listFiles();
        if (fs != null) {
            for (File c : fs) {
                collect(c, sources);
            }
        } else if (f.getName().endsWith(".java")) {
            sources.add(f.getPath());
        }
    }

    private static void addReleases(Collection<IModuleRelease> releases, Scope scope, Set<String> classPath) {
        for (IModuleRelease r : releases) {
            for (File f : r.getArtifacts(scope, "java.classes.jar")) {
                classPath.add(f.getPath());
            }
            addReleases(r.getDependencies(scope), scope, classPath);
        }
    }

    /** Adds the Java nature and build command, and writes .classpath. */
    public void generateEclipseProjectSettings(IGenConfArgument arg) throws BuildPluginException {
        IModuleWorkspaceProject p = arg.getModuleWorkspaceProject();
        p.addNature("org.eclipse.jdt.core.javanature");
        p.addBuildCommand("org.eclipse.jdt.core.javabuilder");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n");
        for (Scope s : Scope.values()) {
            for (String kind : new String[] { "src", "gen" }) {
                String path = p.getArtifactPath(kind, s, "java");
                if (p.getProjectFile(path).isDirectory()) {
                    entry(sb, "src", path);
                }
            }
        }
        for (IModuleProject w : p.getWorkspaceDependencies(Scope.TEST)) {
            entry(sb, "src", "/" + w.getName());
        }
        Set<String> jars = new LinkedHashSet<String>();
        addReleases(p.getReleasedDependencies(Scope.TEST), Scope.MAIN, jars);
        for (Scope s : Scope.values()) {
            for (File f : p.getCheckedInArtifacts(s, "java.classes.jar")) {
                jars.add(f.getPath());
            }
        }
        for (String jar : jars) {
            entry(sb, "lib", jar);
        }
        entry(sb, "con", "org.eclipse.jdt.launching.JRE_CONTAINER");
        entry(sb, "output", "bin");
        try {
            Files.write(p.getProjectFile(".classpath").toPath(),
                    sb.append("</classpath>\n").toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new BuildPluginException("Could not write .classpath", e);
        }
    }

    private static void entry(StringBuilder sb, String kind, String path) {
        sb.append("  <classpathentry kind=\"").append(kind).append("\" path=\"").append(path).append("\"/>\n");
    }
}
