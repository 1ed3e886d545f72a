/*
 * Writes zip and jar archives from directory trees: each public method opens one output stream,
 * and the private add methods walk the trees into it. A set of entry paths shared by one archive
 * run merges directories that hold the same relative paths, so a path is written once. For a path
 * found in more than one directory, the earliest one in the collection's iteration order wins. For
 * jars, any manifest the directories hold is merged into one manifest, which the jar stream writes
 * itself.
 */
package dorriria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /** zips the directory, its own name being the root entry */
    public static void zipDirectoryIncludeName(File archive, File dir) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            // Each entry path starts with the directory's own name and a slash. For a directory
            // named docs holding a.txt, the entries are docs/ and docs/a.txt.
            add(out, dir, dir.getName() + "/", FileUtil.FILEFILTER_ALL, new HashSet<String>());
        }
    }

    /** zips the contents of the directories */
    public static void zipDirectories(File archive, Collection<File> dirs, FileFilter filter) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            // Top-level children of every directory share one archive root, so dirs a and b that
            // both hold x/ give a single x/ entry.
            addAll(out, dirs, filter, new HashSet<String>());
        }
    }

    /** jars the contents of the directories */
    public static void jarDirectories(File archive, Collection<File> dirs, FileFilter filter) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // Manifest.read merges attributes into the ones already read, so a key set in a later
        // directory's manifest overwrites an earlier one's.
        for (File dir : dirs) { // a directory's own manifest is merged into the one the jar stream writes
            File own = new File(dir, JarFile.MANIFEST_NAME);
            if (own.isFile()) {
                try (InputStream in = new FileInputStream(own)) {
                    manifest.read(in);
                }
            }
        }
        try (ZipOutputStream out = new JarOutputStream(new FileOutputStream(archive), manifest)) {
            // The manifest path is marked as added beforehand, so a directory's own manifest file
            // is skipped instead of becoming a second entry with that name.
            addAll(out, dirs, filter, new HashSet<String>(Collections.singleton(JarFile.MANIFEST_NAME)));
        }
    }

    private static void addAll(ZipOutputStream out, Collection<File> dirs, FileFilter filter, Set<String> added)
            throws IOException {
        for (File dir : dirs) {
            File[] fs = dir.listFiles(filter);
            if (fs != null) {
                for (File f : fs) {
                    add(out, f, f.getName(), filter, added);
                }
            }
        }
    }

    /** adds f under path; a path added before (the same folder in two directories) is not added again */
    private static void add(ZipOutputStream out, File f, String path, FileFilter filter, Set<String> added)
            throws IOException {
        if (f.isDirectory()) {
            // Directory entries need a trailing slash to be read back as directories.
            if (!path.endsWith("/")) {
                path += "/";
            }
            // Set.add returns false for a path seen before, so the directory entry is written once
            // while its children are still visited and merged.
            if (added.add(path)) {
                out.putNextEntry(new ZipEntry(path));
                out.closeEntry();
            }
            File[] fs = f.listFiles(filter);
            if (fs != null) {
                for (File c : fs) {
                    add(out, c, path + c.getName(), filter, added);
                }
            }
        } else if (added.add(path)) {
            out.putNextEntry(new ZipEntry(path));
            // The file's bytes are streamed into the entry opened just above, which must be closed
            // before the next putNextEntry.
            Files.copy(f.toPath(), out);
            out.closeEntry();
        }
    }
}
