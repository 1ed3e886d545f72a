/*
 * Holds a release file, passed through FileUtil.canonicalFile when constructed.
 */
package dorriria.core;

import dorriria.util.FileUtil;

import java.io.File;

public class Release<P> {
    private final File file;

    public Release(File file) {
        this.file = FileUtil.canonicalFile(file);
    }

    public File getFile() {
        return file;
    }
}
