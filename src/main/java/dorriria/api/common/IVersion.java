/*
 * Declares a version's revision, branch and tag, and whether it is a tag.
 */
package dorriria.api.common;

public interface IVersion {

    String getRevision();

    String getBranch();

    String getTag();

    boolean isTag();
}
