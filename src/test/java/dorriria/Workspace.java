/*
 * Creates a test workspace under a root folder. It runs make-plugins.sh to fill root/public with
 * plug-ins, serves that folder over HTTP as the public repository, and makes ws/_dorriria/seed.
 * Helpers write sample modules and an assembler plug-in as source trees. doWorkspace runs
 * DoWorkspace inside a project with the public repository overridden to the server's URL. The
 * server process started by the constructor runs until stop is called.
 */
package dorriria;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A workspace laid out as users lay one out, with the stub server serving the stand-in plug-ins
 * (stubs/make-plugins.sh) as the public repository.
 */
public class Workspace {

    /**
     * module-build.xml content naming the public build.java builder at version 1.0.
     */
    public static final String JAVA_BUILDER = "<dorriria-module-build>"
            + "<builder source='public' org='dorriria' name='build.java' version='1.0'/></dorriria-module-build>";

    public final File dir;
    public final String publicUrl;
    /**
     * Holds the server process started in the constructor, for stop to destroy.
     */
    private final List<Process> servers = new ArrayList<Process>();

    public Workspace(File root) throws Exception {
        File library = new File(root, "public");
        // inheritIO sends the script's output to the test console; a nonzero exit ends the
        // constructor before any server starts.
        Process p = new ProcessBuilder("bash", "stubs/make-plugins.sh", library.getPath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("make-plugins.sh failed");
        }
        publicUrl = Programs.startRepoServer(library, servers);
        dir = new File(root, "ws");
        new File(dir, "_dorriria/seed").mkdirs();
    }

    public void stop() {
        servers.forEach(Process::destroy);
    }

    public File write(String path, String content) throws Exception {
        return Programs.write(dir, path, content);
    }

    /** acme-lib and acme-app (depending on lib), Java modules built by the stand-in Java builder */
    public void addModules() throws Exception {
        write("acme-lib/meta/module.xml", "<dorriria-module/>");
        write("acme-lib/meta/module-build.xml", JAVA_BUILDER);
        write("acme-lib/src/main/java/acme/lib/Greeter.java",
                "package acme.lib; public class Greeter { public static String greet() { return \"hello\"; } }");
        // Declares configuration all with aliases debug and fast; the dependency on lib carries
        // the expression debug|!fast and the mapping fast->opt.
        write("acme-app/meta/module.xml", "<dorriria-module><configuration name='all' aliases='debug,fast'/>"
                + "<dependencies><dependency source='local' name='lib' confs='debug|!fast' mapping='fast->opt'/>"
                + "</dependencies></dorriria-module>");
        write("acme-app/meta/module-build.xml", JAVA_BUILDER);
        write("acme-app/src/main/java/acme/app/Main.java",
                "package acme.app; public class Main { String s = acme.lib.Greeter.greet(); }");
    }

    /** acme-zipper, an assembler plug-in listing its inputs' artifacts after the property 'title' */
    public void addAssembler() throws Exception {
        write("acme-zipper/meta/module.xml", "<dorriria-module><dependencies>"
                + "<dependency source='public' org='dorriria' name='api' version='1.0'/></dependencies></dorriria-module>");
        write("acme-zipper/meta/module-build.xml", JAVA_BUILDER);
        write("acme-zipper/meta/build-plugin.xml",
                "<dorriria-build-plugin><declare-assembler class='acme.zipper.Lister'/></dorriria-build-plugin>");
        // Lister walks the input keys in sorted order, appends " key:name" for each artifact after
        // the title, writes the result to the release file, and returns that file as its only
        // output.
        write("acme-zipper/src/main/java/acme/zipper/Lister.java", "package acme.zipper;\n"
                + "import dorriria.api.*; import dorriria.api.plugin.*; import java.io.File; import java.util.*;\n"
                + "public class Lister extends AbstractAssembler {\n"
                + "  public Collection<File> assemble(IAssemblerArgument a) throws BuildPluginException {\n"
                + "    StringBuilder sb = new StringBuilder(a.getPropertyMap().getString(\"title\", \"\"));\n"
                + "    for (String k : new TreeSet<String>(a.getInputMap().inputKeys()))\n"
                + "      for (File f : a.getInputMap().expectArtifacts(k)) sb.append(\" \" + k + \":\" + f.getName());\n"
                + "    File out = new File(a.getOutputDirectory(), a.getReleaseFileName());\n"
                + "    try { java.nio.file.Files.writeString(out.toPath(), sb); }\n"
                + "    catch (java.io.IOException e) { throw new BuildPluginException(\"write\", e); }\n"
                + "    return Collections.singletonList(out);\n  }\n}\n");
    }

    /** runs DoWorkspace inside the project with the public repository pointed at the stub server */
    public Programs.Result doWorkspace(String project, String... args) throws Exception {
        // The override always comes first, then the caller's arguments in order; for example
        // ("acme-app", "confs=x") passes override-repositories=public|http|<url> and then confs=x.
        String[] all = new String[args.length + 1];
        all[0] = "override-repositories=public|http|" + publicUrl;
        System.arraycopy(args, 0, all, 1, args.length);
        return Programs.run(new File(dir, project), "dorriria.DoWorkspace", all);
    }
}
