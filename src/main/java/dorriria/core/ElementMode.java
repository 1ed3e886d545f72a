/*
 * Two element modes, workspace and library, each with a one-letter code.
 */
package dorriria.core;

public enum ElementMode {
    workspace("W"),
    library("B"),
    ;
    public final String code;

    ElementMode(String code) {
        this.code = code;
    }

}
