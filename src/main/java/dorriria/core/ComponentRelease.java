/*
 * A release whose file is the component's assembled artifact.
 */
package dorriria.core;

import java.io.File;

public class ComponentRelease extends Release {

  public ComponentRelease(File artifact) {
    super(artifact);
  }

}
