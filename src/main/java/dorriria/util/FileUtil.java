package dorriria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

public class FileUtil {

    public static final FileFilter FILEFILTER_ALL = new FileFilter() {
        public boolean accept(File f) {
            return true;
        }
    };

    public static File canonicalFile(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f.getAbsoluteFile();
        }
    }

    /** copies a file or a directory tree to target, replacing what is there */
    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            deleteDir(target);
        }
        mergeCopy(source, target, FILEFILTER_ALL);
    }

    /** copies the contents of directory dir that the filter accepts into directory target */
    public static void copy(File dir, File target, FileFilter filter) throws IOException {
        target.mkdirs();
        File[] fs = dir.listFiles(filter);
        if (fs != null) {
            for (File f : fs) {
                mergeCopy(f, new File(target, f.getName()), filter);
            }
        }
    }

    private static void mergeCopy(File source, File target, FileFilter filter) throws IOException {
        if (source.isDirectory()) {
            copy(source, target, filter);
        } else {
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** copies a file or directory into dir, under its own name */
    public static void copyToDir(File source, File dir) throws IOException {
        copy(source, new File(dir, source.getName()));
    }

    /** copies a file into dir, unless the copy there is as new */
    public static void copyToDirIfNewer(File source, File dir) throws IOException {
        File target = new File(dir, source.getName());
        if (!target.exists() || target.lastModified() < source.lastModified()) {
            copy(source, target);
        }
    }

    /** copies a file into dir, or merges the contents of a directory into dir, keeping what else is there */
    public static void mergeCopy(File source, File dir) throws IOException {
        if (source.isDirectory()) {
            copy(source, dir, FILEFILTER_ALL);
        } else {
            mergeCopy(source, new File(dir, source.getName()), FILEFILTER_ALL);
        }
    }

    public static void deleteDir(File f) {
        File[] fs = f.listFiles();
        if (fs != null && !Files.isSymbolicLink(f.toPath())) {
            for (File c : fs) {
                deleteDir(c);
            }
        }
        f.delete();
    }

    public static void deleteOrFail(File f) throws IOException {
        if (!f.delete()) {
            throw new IOException("Could not delete: " + f);
        }
    }

    /** @return the latest modification time of a file or of anything in a directory tree */
    public static long deepLastModified(File f) {
        long r = f.lastModified();
        File[] fs = f.listFiles();
        if (fs != null) {
            for (File c : fs) {
                r = Math.max(r, deepLastModified(c));
            }
        }
        return r;
    }

    /** @return the date in milliseconds held by the file 'timestamp' in dir, or null if there is none */
    public static Date readTimestampFile(File dir) {
        File f = new File(dir, "timestamp");
        try {
            return new Date(Long.parseLong(IOUtil.fileToString(f).trim()));
        } catch (Exception e) {
            return null;
        }
    }

    /** a.b.c -> a.b */
    public static String removeSuffix(String name) {
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(0, i);
    }
}
