/*
 * Checks how NameTemplate parses and fills {prefix|variable} parts, how removing a variable drops
 * its part, and the error for an unclosed brace.
 */
package dorriria.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class NameTemplateTest {

    @Test
    void variablesWithPrefixesAppearOnlyWithAValue() throws Exception {
        NameTemplate t = NameTemplate.parse("app{-|confs}{-|version}.zip");
        assertEquals("app-debug-1.0.zip", t.apply(v -> "confs".equals(v) ? "debug" : "1.0"));
        // With confs empty, its whole part vanishes, prefix included, giving app-1.0.zip rather
        // than app--1.0.zip.
        assertEquals("app-1.0.zip", t.apply(v -> "confs".equals(v) ? "" : "1.0"));
        t.removeVar("confs");
        // The lambda now answers x for every name, yet only the version part appears, so removeVar
        // drops the whole {-|confs} part.
        assertEquals("app-x.zip", t.apply(v -> "x"));
        DorriRiaException e = assertThrows(DorriRiaException.class, () -> NameTemplate.parse("app{-|confs"));
        assertTrue(e.getMessage().contains("Unterminated variable"), e.getMessage());
    }
}
