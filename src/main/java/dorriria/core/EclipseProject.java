/*
 * Eclipse-mode project for a configured part. setup adds the Eclipse files and the
 * stored-configuration file to the working copy's ignores, and unsetup deletes .project.
 * storeConfiguration replaces the stored file with the current selection as JSON and records
 * whether that selection differs from the stored one. isProjectDirty reports that result.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuildMode;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;

public abstract class EclipseProject<P extends Element> extends Project<P> {

    private boolean configurationChange = false;

    public EclipseProject(CPart cpart) {
        super(cpart);
    }

    public void setup() throws Exception {
        cpart.getPart().addIgnores(CollectionUtil.newList(CONF_FILENAME, ".project",
                ".settings", "gen", ".classpath"));
    }

    public void unsetup() throws Exception {
        getPart().getFile(".project").delete();
    }


    public boolean isProjectDirty() {
        return configurationChange;
    }


    @Override
    public BuildMode mode() {
        return BuildMode.eclipse;
    }


    private static final String CONF_FILENAME = ".configuration";

    public void storeConfiguration() throws IOException {
        File f = getPart().getFile(CONF_FILENAME);
        ConfSet old;
        if(f.exists()) {
            old = ConfSet.fromJson(IOUtil.fileToString(f));
            FileUtil.deleteOrFail(f);
        }
        else {
            old = ConfSet.EMPTY;
        }
        // An empty selection leaves no file, and the next call reads a missing file as
        // ConfSet.EMPTY.
        if(! getConfigurationSelected().isEmpty()) {
            IOUtil.stringToFile(getConfigurationSelected().asJson(), f);
        }
        configurationChange = ! old.equals(getConfigurationSelected());
    }


}
