/*
 * Builds ConfSet, ConfExpr and ConfMapping objects by recursive descent over the tokens of the
 * Lexer it extends, looking ahead with peek and consuming with nextToken. Expressions use
 * precedence climbing, in which COMMA builds And and binds looser than OR, while BANG binds
 * tighter than both. A mapping is a SEMI-separated list of items, each an expression, a MAP token
 * and a set. IOException is rethrown as Error, and syntax problems raise ConfExprException.
 */
package dorriria.core.conf;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class Parser extends Lexer {
    
    ConfExprException pe(String msg) {
        return new ConfExprException("[parsing error]" + msg + " at " + sourceName + ":" + parserLine);
    }
    
    final Stack<Object> stack = new Stack<>();
    final String source;

    public Parser(String source) {
        super(new StringReader(source));
        this.source = source;
    }

    public static ConfMapping parseConfMapping(String source) throws ConfExprException {
        try {
            return new Parser(source).expectMapping();
        } catch (IOException e) {
            throw new Error(e);
        }
    }
    
    public static ConfExpr parseConfExpr(String source) throws ConfExprException {
        try {
            // An empty conf expression
            if (source == null) {
                return ConfExpr.TRUE;
            }
            return new Parser(source).expectExpr(Token.END);
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    public static ConfSet parseConfSet(String source) throws ConfExprException {
        try {
            return new Parser(source).expectSet(Token.END);
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    /////////////////////////////////////////////
    //////////////// PARSING ///////////////////
    ///////////////////////////////////////////

    private ConfMapping expectMapping() throws IOException, ConfExprException {
        // At least one item is required, each further item follows a SEMI, and the text must end
        // right after the last set.
        List<ConfMapping.Item> items = new LinkedList<>();
        items.add(expectMappingItem());
        while (peek() == Token.SEMI) {
            nextToken();
            items.add(expectMappingItem());
        }
        expectNext(Token.END);
        return new ConfMapping(items);
    }

    private ConfMapping.Item expectMappingItem() throws IOException, ConfExprException {
        // The MAP token ends the expression and is consumed, so an item with nothing before MAP
        // applies to every input.
        ConfExpr expr = expectExpr(Token.MAP);
        ConfSet set = expectSet();
        return new ConfMapping.Item(expr, set);
    }

    private ConfExpr expectExpr(Token end) throws IOException, ConfExprException {
        // The terminator arriving at once means an empty expression, which evaluates to TRUE; this
        // also makes an empty parenthesis pair TRUE.
        if (peek() == end) {
            nextToken();
            return ConfExpr.TRUE;
        }
        
        ConfExpr r = expectExpr(precedence(Token.LP));

        expect(end, nextToken());
        return r;
    }

    private ConfExpr expectExpr(int minPrecedence) throws IOException, ConfExprException {
        // Each pass tries to extend r by one operator of at least minPrecedence and stops when
        // continueExpr hands r back unchanged. Example: names a, b, c as a COMMA b OR c give
        // And(a, Or(b, c)) because OR (2) outranks COMMA (1), and a OR b OR c nests rightward as
        // Or(a, Or(b, c)).
        ConfExpr r = startExpr(minPrecedence);
        while (true) {
            ConfExpr r2 = continueExpr(minPrecedence, r);
            if (r == r2) {
                return r;
            }
            r = r2;
        }
    }
    
    private ConfExpr startExpr(int minPrecedence) throws IOException, ConfExprException {
        Token t = nextToken();
        switch (t) {
            case BANG:
                // The operand is parsed at precedence 3, above both binary operators, so negation
                // covers only the next name or group: BANG a OR b gives Or(Not(a), b).
                return new ConfExpr.Not(expectExpr(precedence(Token.BANG)));
            case LP:
                return expectExpr(Token.RP);
            case NAME:
                ConfExpr.Conf conf = new ConfExpr.Conf(string);
                return continueExpr(minPrecedence, conf);
            default:
                throw pe("Unexpected token: " + t);
        }
    }
    
    private ConfExpr continueExpr(int minPrecedence, ConfExpr a) throws IOException, ConfExprException {
        Token t = peek();
        int p = precedence(t);
        // An operator below minPrecedence is left for an outer level. The right operand is parsed
        // at the operator's own precedence, which makes equal operators group to the right.
        if (minPrecedence <= p && isContinueExpr(t)) {
            nextToken();
            ConfExpr b = expectExpr(p);
            if (t == Token.OR) {
                return new ConfExpr.Or(a, b);
            } else {
                return new ConfExpr.And(a, b);
            }
        } else {
            return a;
        }
    }

    private ConfSet expectSet(Token end) throws IOException, ConfExprException {
        ConfSet r = expectSet();
        expectNext(Token.END);
        return r;
    }

    /**
     * Both the first name and the list may be absent, so an empty set is accepted; each COMMA must
     * be followed by a NAME.
     */
    private ConfSet expectSet() throws IOException, ConfExprException {
        ConfSet.Builder b = new ConfSet.Builder();
        Token t = peek();
        if (t == Token.NAME) {
            nextToken();
            b.add(string);
        }

        while (peek() == Token.COMMA) {
            nextToken();
            expectNext(Token.NAME);
            b.add(string);
        }
        return b.build();
    }

    private void expectNext(Token expected) throws ConfExprException, IOException {
        expect(expected, nextToken());
    }

    private void expect(Token expected, Token actual) throws ConfExprException {
        if (expected != actual) {
            throw pe("Expected " + expected + ", got " + actual);
        }
    }

    static boolean isContinueExpr(Token t) {
        return t == Token.OR || t == Token.COMMA;
    }

    /**
     * Tokens that are not operators get -1, below every minPrecedence in use, so they end an
     * expression.
     */
    static int precedence(Token t) {
        switch (t) {
            case BANG:
                return 3;
            case LP:
                return 0;
            case COMMA:
                return 1;
            case OR:
                return 2;
            default:
                return -1;
        }
    }
}
