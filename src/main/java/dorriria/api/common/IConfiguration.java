/*
 * Declares a configuration that can render itself as a directory name.
 */
package dorriria.api.common;

public interface IConfiguration {

    String asDirectoryName();
}
