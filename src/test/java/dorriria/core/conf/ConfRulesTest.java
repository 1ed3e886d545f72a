/*
 * Checks parsing and evaluation of configuration expressions, mappings and sets through
 * DorriRiaUtil and Parser. Expressions combine names with ',' for and, '|' for or, '!' for not,
 * and parentheses, evaluated against a set; a null or empty expression is true. Mappings are
 * ';'-separated condition->targets items, and select unions the targets of the matching items.
 * Sets render as sorted directory names, file parts and JSON.
 */
package dorriria.core.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.DorriRiaException;

import java.util.List;

import org.junit.jupiter.api.Test;

public class ConfRulesTest {

    private static ConfSet set(String s) throws Exception {
        return Parser.parseConfSet(s);
    }

    @Test
    void expressionsCombineAndOrNotWithPrecedence() throws Exception {
        ConfSet ab = set("b,a");
        assertTrue(DorriRiaUtil.evaluateConfExpr("a,b", ab));
        assertFalse(DorriRiaUtil.evaluateConfExpr("a,c", ab));
        assertTrue(DorriRiaUtil.evaluateConfExpr("c|a", ab));
        assertFalse(DorriRiaUtil.evaluateConfExpr("!a", ab));
        // Read as (c|a),b: both sides hold for {a,b}, so the result is true.
        assertTrue(DorriRiaUtil.evaluateConfExpr("c|a,b", ab)); // ',' binds looser than '|'
        // (c|a) holds but !b fails, so the whole expression is false.
        assertFalse(DorriRiaUtil.evaluateConfExpr("(c|a),!b", ab));
        assertTrue(DorriRiaUtil.evaluateConfExpr(null, ConfSet.EMPTY));
        assertTrue(DorriRiaUtil.evaluateConfExpr("", ConfSet.EMPTY));
        DorriRiaException e = assertThrows(DorriRiaException.class, () -> DorriRiaUtil.parseConfExpr("a|"));
        assertTrue(e.getMessage().startsWith("Invalid expr 'a|'"), e.getMessage());
        assertThrows(DorriRiaException.class, () -> DorriRiaUtil.parseConfExpr("a-b"));
    }

    @Test
    void mappingsSelectTheTargetsOfMatchingItems() throws Exception {
        // For {debug}, the first and third items match, giving all,dbg,trace; for the empty set,
        // !debug and the empty condition match, giving all,opt.
        ConfMapping m = DorriRiaUtil.parseMapping("debug->dbg,trace;!debug->opt;->all", null);
        assertEquals(set("all,dbg,trace"), m.select(set("debug")));
        assertEquals(set("all,opt"), m.select(ConfSet.EMPTY));
        // A null mapping yields the default passed in, here EMPTY, which selects nothing.
        assertEquals(ConfSet.EMPTY, DorriRiaUtil.parseMapping(null, ConfMapping.EMPTY).select(set("debug")));
        // An item without '->' is rejected.
        assertThrows(DorriRiaException.class, () -> DorriRiaUtil.parseMapping("debug", null));
        ConfExprException e = assertThrows(ConfExprException.class, () -> Parser.parseConfMapping("x->y %"));
        assertTrue(e.getMessage().endsWith(" at null:0:6"), e.getMessage()); // '->' counts two columns
    }

    @Test
    void setsNameDirectoriesFilesAndJson() throws Exception {
        ConfSet s = set("fast,debug");
        // Names are sorted and joined with '-', and the empty set is named _default.
        assertEquals("debug-fast", s.asDirectoryName());
        assertEquals("_default", ConfSet.EMPTY.asDirectoryName());
        // The listed names are dropped, leaving "fast".
        assertEquals("fast", s.asFileTrailingPart(List.of("debug")));
        assertEquals(s, ConfSet.fromJson(s.asJson()));
        assertThrows(DorriRiaException.class, () -> DorriRiaUtil.parseConfSet("a b"));
    }
}
