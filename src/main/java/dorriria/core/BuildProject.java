/*
 * Tracks the on-disk build state of one configured part: an intermediate directory per
 * configuration, plus the release file. Builds run through buildPrep, the subclass's buildRun, and
 * buildEnd. A WorkMarker in the intermediate directory is created before the run and removed only
 * in buildEnd, so an interrupted build leaves the project dirty. isClean, isDirty and isReleased
 * classify the state that BuildPlan turns into an action status.
 */
package dorriria.core;

import dorriria.core.impl.BuildMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.WorkMarker;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;

public abstract class BuildProject<P extends Element> extends Project<P> {
    
    private File intermediateDir;
    private WorkMarker buildMarker;
    
    public abstract void buildRun() throws Exception;
    
    public BuildProject(CPart cpart) {
        super(cpart);
        
        // One intermediate directory per configuration under the part's build directory, so
        // configurations build independently.
        String confDir = getConfiguration().asDirectoryName();
            intermediateDir = new File(getPart().getBuildDirectory(), confDir);
            buildMarker = new WorkMarker(intermediateDir);
    }

    /** @return false by default */
    public boolean isProjectDirty() {
        return false;
    }
    
    @Override public BuildMode mode() {
        return BuildMode.build;
    }
    
    /**
     * Deletes both the intermediate directory and the release file, which makes isClean true
     * afterwards.
     */
    public void clean() throws Exception {
            FileUtil.deleteDir(getIntermediateDirectory());
        FileUtil.deleteDir(cpart.release.getFile());
        
    }

    // ---------- some status queries ---------
    
    public boolean isClean() {
        return !hasIntermediateDirectory() && !hasRelease();
    }
    
    public boolean isReleased() {
        return !isClean() && !isDirty();
    }

    abstract public long releaseLastModified();
    
    /** 
     * Dirty if a build was started but not completed, or, for moving versions, if the input is newer than the release.
     */
    public boolean isDirty() {
        // Example for a moving version with a completed marker: input last modified at 2000 ms and
        // release at 1500 ms gives 2000 > 1500, so dirty; equal times count as not dirty.
        if (isClean()) {
            return false;
        } else if (!buildMarker.isComplete()) {
            return true;
        } else if (getPart().key.version.isMoving()) {
            long inputDate = cpart.lastModificationOfInput();
            long outputDate = releaseLastModified();
            return inputDate > outputDate;
        } else {
            return false;
        }
    }

    public File getIntermediateDirectory() {
        return intermediateDir;
    }

    public boolean hasIntermediateDirectory() {
        return intermediateDir.exists();
    }
    
    public boolean hasRelease() {
        return cpart.release.getFile().exists();
    }

    // ------------ mutating operations -----------

    public void build() throws Exception {
        buildPrep();
        buildRun();
        buildEnd();
    }

    protected void buildPrep() throws IOException {
        buildMarker.create(); // marks an interrupted build as dirty

        getIntermediateDirectory().mkdirs();
    }

    /**
     * The release is registered and the meta file is copied before the marker is removed, so a
     * failure here leaves the build dirty. The release directory's timestamp is updated last.
     */
    protected void buildEnd() throws Exception {
        cpart.registerRelease();
        
        String filename = DorriRiaUtil.elementType2xmlName(getPart().getType());
        FileUtil.copyToDirIfNewer(new File(getPart().getMetaDirectory(), filename), getPart().getReleaseDirectory());

        // Workspace parts get their build and release folders added to the ignore list.
        if (cpart.part.isWorkspace()) {
            cpart.getPart().addIgnores(CollectionUtil.newList("build", "release"));
        }
            buildMarker.remove();
        cpart.getReleaseDirectory().setLastModified(System.currentTimeMillis());
        
    }

}
