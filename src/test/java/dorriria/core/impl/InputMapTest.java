/*
 * Checks that asking an empty InputMap for its lone artifact fails with a BuildPluginProblem
 * instead of returning one.
 */
package dorriria.core.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import dorriria.api.plugin.BuildPluginProblem;

import org.junit.jupiter.api.Test;

public class InputMapTest {

    @Test
    void loneInputOfNoInputsIsABuildProblem() {
        assertThrows(BuildPluginProblem.class, () -> new InputMap().expectLoneArtifact());
    }
}
