/*
 * Checked exception the configuration parser raises for syntax errors.
 */
package dorriria.core.conf;

public class ConfExprException extends Exception {

    public ConfExprException(String msg) {
        super(msg);
    }
}
