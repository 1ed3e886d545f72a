/*
 * Declares the parts of an element key: org, name, version, type and library path.
 */
package dorriria.api.common;

public interface IElementKey {

    String asLibraryPath();

    IVersion getVersion();

    String getOrg();

    String getName();

    ElementType getType();
}
