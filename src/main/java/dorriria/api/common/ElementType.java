/*
 * Lists the two kinds an element key's getType can report.
 */
package dorriria.api.common;

public enum ElementType {
    component,
    module;
}
