package dorriria.api.repo;

import dorriria.api.log.ILogger;

import java.io.File;

/** The base of repository-provider plug-ins: makes the repositories of one type. */
public abstract class AbstractRepositoryProvider {

    protected ILogger logger;

    /** the file holding the logins for repositories of this type; it may not exist */
    protected File credentials;

    public abstract IRepository getRepository(String url) throws RepositoryPluginException;

    /** @return the working copy held by dir, or null if this type has none */
    public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException {
        return null;
    }

    public void initLogger(ILogger logger) {
        this.logger = logger;
    }

    public void initCredentials(File credentials) {
        this.credentials = credentials;
    }
}
