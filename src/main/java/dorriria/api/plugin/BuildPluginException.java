/*
 * Checked exception for plug-in failures, carrying a message and, optionally, a cause.
 */
package dorriria.api.plugin;

public class BuildPluginException extends Exception {

    public BuildPluginException(String msg) {
        super(msg);
    }

    public BuildPluginException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
