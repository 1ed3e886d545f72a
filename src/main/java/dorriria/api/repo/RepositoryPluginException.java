/*
 * Checked exception for repository plug-in failures, carrying only a message.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception {

    public RepositoryPluginException(String msg) {
        super(msg);
    }
}
