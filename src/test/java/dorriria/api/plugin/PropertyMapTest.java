/*
 * Checks the typed accessors of PropertyMap. Properties are first filtered by
 * DorriRiaUtil.configureProperties against a configuration set, each property carrying an optional
 * conf expression, and are then read as boolean, enum or string. get variants return null or a
 * given default for a missing key. expect variants on a missing key, and mistyped values, throw
 * BuildPluginProblem naming the key.
 */
package dorriria.api.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.xml.Xml;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class PropertyMapTest {

    enum Level { low, high }

    private static Xml.Property property(String key, String value, String confs) {
        Xml.Property p = new Xml.Property();
        p.key = key;
        p.value = value;
        p.confs = confs;
        return p;
    }

    @Test
    void typedLookupsOfConfiguredProperties() throws Exception {
        // With confs {debug}, level=high (debug) is kept and level=low (!debug) is dropped;
        // properties with null confs apply here.
        IPropertyMap props = DorriRiaUtil.configureProperties(new PropertyMap(), DorriRiaUtil.parseConfSet("debug"),
                Arrays.asList(property("fast", "true", null), property("level", "high", "debug"),
                        property("level", "low", "!debug"), property("name", "x", null)));
        assertTrue(props.expectBool("fast"));
        assertEquals(Level.high, props.expectEnum(Level.class, "level"));
        assertEquals("x", props.expectString("name"));
        assertNull(props.getBool("missing"));
        assertEquals(false, props.getBool("missing", false));
        assertEquals(Level.low, props.getEnum(Level.class, "missing", Level.low));
        assertEquals("d", props.getString("missing", "d"));

        // Against an empty configuration set the debug-only property is dropped, so get returns
        // null.
        props = DorriRiaUtil.configureProperties(new PropertyMap(), ConfSet.EMPTY,
                Arrays.asList(property("level", "high", "debug")));
        assertNull(props.get("level"));
    }

    @Test
    void expectOfMissingOrMistypedValueNamesTheKey() {
        PropertyMap props = new PropertyMap();
        // put stores raw strings; "yes" is not read as a boolean and "medium" is no Level, so the
        // typed reads below fail.
        props.put("fast", "yes");
        props.put("level", "medium");
        assertTrue(assertThrows(BuildPluginProblem.class, () -> props.expectBool("fast")).getMessage()
                .contains("'fast'"));
        assertTrue(assertThrows(BuildPluginProblem.class, () -> props.expectBool("gone")).getMessage()
                .contains("'gone'"));
        // getEnum also throws when the key is present but its value lies outside the enum, listing
        // the allowed constants in declaration order.
        assertTrue(assertThrows(BuildPluginProblem.class, () -> props.getEnum(Level.class, "level")).getMessage()
                .contains("'level' must be one of 'low,high'"));
        assertTrue(assertThrows(BuildPluginProblem.class, () -> props.expectString("gone")).getMessage()
                .contains("'gone'"));
        assertTrue(assertThrows(BuildPluginProblem.class, () -> props.expectEnum(Level.class, "gone")).getMessage()
                .contains("'gone'"));
    }
}
