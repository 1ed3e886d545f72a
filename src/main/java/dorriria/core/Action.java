/*
 * Models one unit of work in a build run. Its status comes either from a WorkMarker or is given
 * directly, and subclasses fetch sources or artifacts, set up or undo Eclipse projects, build a
 * release, or clean. run calls run_ and then finish(false), so the finish hooks run only after
 * run_ returns normally. FetchArtifacts and BuildRelease use finish to register the release and
 * add the CPart to the runner's releases. Equality goes by class, part and cpart, which lets
 * ActionQueue drop repeated actions.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.core.util.WorkMarker;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

import java.io.File;

public abstract class Action {

    public final ActionStatus status;
    public final Element part;
    public final CPart cpart; // null for fetch-source

    private static ActionStatus marker2status(WorkMarker marker) {
        if (marker.isInProgress()) return ActionStatus.dirty;
        else if (marker.isComplete()) return ActionStatus.done;
        else return ActionStatus.todo;
    }

    private Action(ActionStatus status, Element part, CPart cpart_) {
        this.status = status;
        this.part = part;
        this.cpart = cpart_;
    }
    
    public Action(WorkMarker marker, Element part_, CPart cpart_) {
        this(marker2status(marker), part_, cpart_);
    }

    /**
     * Takes the part from the CPart, so cpart must be non-null here. The setup, unsetup, build and
     * clean actions use this constructor.
     */
    public Action(ActionStatus status, CPart cpart){
        this(status, cpart.part, cpart);
    }
    
    abstract public String getDisplayName();
    
    abstract public void run_(ILogger logger) throws Exception;
    
    /** finalisation after the action ran. default: noop */
    public void finish(boolean skipped) throws Exception { }

    /**
     * If run_ throws, finish is never reached.
     */
    public final void run(ILogger logger) throws Exception {
        run_(logger);
        finish(false);
    }

    
    /**
     * Consistent with equals, since both use part and the nullable cpart. The class is not hashed,
     * so different kinds of action on the same CPart share a hash but stay unequal.
     */
    @Override public int hashCode() {
        return ObjectUtil.hashOf(part) + ObjectUtil.hashOf(cpart);
    }

    @Override public boolean equals(Object obj) {
        // Different subclasses never compare equal. For example, a FetchArtifacts and a
        // BuildRelease for the same CPart are both kept by removeDuplicates.
        if (getClass() != obj.getClass()) return false;
        Action b = (Action) obj;
        if (!part.equals(b.part)) return false;
        if (!ObjectUtil.areEqual(cpart, b.cpart)) return false;
        return true;
    }
    
    /**
     * Pads the display name to a width of 16 so that keys line up, then appends the configuration
     * when there is a CPart.
     */
    public String format() {
        return StringUtil.rpad(16, getDisplayName()) + " " +
                part.key.toString() +
                (cpart==null?"":" "+cpart.configuration);
    }

    @Override public String toString() {
        return format();
    }

    
    static class FetchSource extends Action {
        final WorkMarker marker;

        public FetchSource(WorkMarker marker, Element p) {
            super(marker, p, null);
            this.marker = marker;
        }

        @Override public String getDisplayName() {
            return "fetch source";
        }
        
        @Override public void run_(ILogger logger) throws Exception {
            // The marker is created before fetching and removed only after fetchProject returns. A
            // failed fetch therefore leaves the marker in place, and marker2status can then report
            // the action as in progress.
            assert !part.isWorkspace();
            marker.create();
            logger.log(part.key.fullnameAndVersionAndUniverse() + " -> fetching source");

            // The cast assumes a source part's repository is an AbstractSourceRepository; any
            // other type throws ClassCastException.
            AbstractSourceRepository repo = (AbstractSourceRepository) part.getRepository();
            repo.fetchProject(part.getProjectDirectory(), part.key);
            marker.remove();
        }

    }

    static class FetchArtifacts extends Action {
        final WorkMarker marker;
        final DorriRiaRunner runner;

        public FetchArtifacts(WorkMarker marker, CPart cpart, DorriRiaRunner runner) {
            super(marker, cpart.part, cpart);
            this.marker = marker;
            this.runner = runner;
        }
        
        @Override public String getDisplayName() {
            return "fetch artifacts";
        }

        @Override public void run_(ILogger logger) throws Exception {
            marker.create();

            AbstractReleaseRepository repo = (AbstractReleaseRepository) part.getRepository();
            // Modules are fetched per configuration into a main subfolder of the CPart's release
            // directory. Other element types fetch a single named file into the part-level release
            // directory.
            if (cpart.part.key.type == ElementType.module) {
                File dir = new File(cpart.getReleaseDirectory(), "/main");
                repo.fetchModuleRelease(dir, part.key, cpart.configuration);
            } else {
                String filename = ((ComponentCPart) cpart).releaseFileName();
                repo.fetchComponentRelease(part.getReleaseDirectory(), part.key, filename);
            }

            marker.remove();
        }
        
        /**
         * Ignores the skipped flag: the release is registered and added to the runner's releases
         * whether or not the fetch ran.
         */
        @Override public void finish(boolean skipped) throws Exception {
            cpart.registerRelease();
            runner.releases.add(cpart);
        }

    }
    
    
    static class EclipseSetup extends Action {
        public EclipseSetup(ActionStatus status, CPart cpart) {
            super(status, cpart);
        }

        @Override public String getDisplayName() {
            return "eclipse setup";
        }
        
        @Override public void run_(ILogger logger) throws Exception {
            EclipseProject proj = cpart.eclipse;
            // Dirty comes from isProjectDirty at planning time; the earlier setup is undone before
            // setup runs again.
            if (status == ActionStatus.dirty) {
                proj.unsetup();
            }
            proj.setup();
        }

    }

    static class EclipseUnsetup extends Action {
        
        public EclipseUnsetup(ActionStatus status, CPart cpart) {
            super(status, cpart);
        }

        @Override public String getDisplayName() {
            return "eclipse unsetup";
        }


        @Override public void run_(ILogger logger) throws Exception {
            
            cpart.eclipse.unsetup();
            
        }

    }


    static class BuildRelease extends Action {
        final DorriRiaRunner runner;
        
        public BuildRelease(ActionStatus status, CPart cpart, DorriRiaRunner runner) {
            super(status, cpart);
            this.runner = runner;
        }

        @Override public String getDisplayName() {
            return "build release";
        }

        @Override public void run_(ILogger logger) throws Exception {
            BuildProject proj = cpart.build;
            // A dirty build (unfinished or with newer input) is cleaned first, which deletes the
            // intermediate directory and the release file before the rebuild.
            if (status == ActionStatus.dirty) {
                proj.clean();
            }
            proj.build();
        }
        
        /**
         * As in FetchArtifacts, the release is registered and listed on the runner regardless of
         * the skipped flag.
         */
        @Override public void finish(boolean skipped) throws Exception {
            cpart.registerRelease();
            runner.releases.add(cpart);
        }

    }
    
    static class BuildClean extends Action {
        public BuildClean(ActionStatus status, CPart cpart) {
            super(status, cpart);
        }

        @Override public String getDisplayName() {
            return "build clean";
        }

        @Override public void run_(ILogger logger) throws Exception {
            
            // Cleans through the Element, because the build_clean plan never creates a
            // BuildProject.
            part.buildClean();
            
        }

    }


}
