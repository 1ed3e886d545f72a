package dorriria.api;

import java.io.File;

public interface IEBuild {

    File getCredentialsFile(String baseName);

    /** 
     * @return true, if dorriria shall be verbose
     */
    boolean isVerbose();

    /**
     * Converts a file to the path form shown to the user.
     */
    String formatAsDisplayPath(File file);
    
    String getPathInWorkspace(File fileRelWorkdir);
    
}
