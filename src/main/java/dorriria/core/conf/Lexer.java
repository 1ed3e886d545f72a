package dorriria.core.conf;

import dorriria.core.util.SmartReader;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits a configuration expression into tokens, with a push back mechanism for peeking.
 */
public class Lexer {
    /**
     * op and string hold the last token and its name text; string is null for tokens other than
     * NAME.
     */
    protected Token op;
    protected String string = null;
    protected String sourceName;
    protected int parserLine;
    protected SmartReader in;

    public Lexer(Reader r) {
        in = new SmartReader(r);
    }

    protected ConfExprException le(String msg) {
        return new ConfExprException("[lexing error] "+ msg +
                " at " + sourceName + ":" + in.line() + ":" + in.col());
    }

    protected Token throwle(String msg) throws ConfExprException {
        throw le(msg);
    }

    protected Token getIdentifier(int c) throws IOException {
        in.startString();
        while (Character.isJavaIdentifierPart((char) (c = in.read()))) ;
        in.unread();
        string = in.getString();
        return Token.NAME;
    }


    protected Token _getToken() throws IOException, ConfExprException {
        int c;

        // skip whitespace
        do {
            c = in.read();
        } while (c == ' ' || c == '\t' || c == '\f' || c == 11 || c == '\n' || c == '\r');

        if (c == -1) {
            return Token.END;
        }

        // A backslash also starts a name.
        if (c == '\\' || Character.isJavaIdentifierStart((char) c)) {
            return getIdentifier(c);
        }

        switch (c) {

            case '(':
                return Token.LP;
            case ')':
                return Token.RP;

            case ',':
                return Token.COMMA;

            case '|':
                return Token.OR;

            case '-':
                // Only "->" is valid; '-' followed by anything else is an error.
                if (in.match('>')) return Token.MAP;
                return throwle("-" + in.peek() + " is not a valid token");

            case '!':
                return Token.BANG;
            
            case ';':
                return Token.SEMI;

            default:
                throw le("illegal character: '" + (char) c + "'");
        }
    }


    /**
     * The pushed-back tokens form a stack, read last-in first-out. Three parallel arrays hold the
     * token, its text and its line.
     */
    private int pushBackDepth = 0;
    private Token[] pushBackTokens = new Token[3];
    private Object[] pushBackObjects = new Object[3];
    private int[] pushBackLines = new int[3];

    public final void pushBackToken(Token op, Object obj) {
        // All three arrays double once at most one free slot remains; e.g. a push at depth 2 with
        // capacity 3 grows them to 6.
        if (pushBackDepth >= pushBackTokens.length - 1) {
            Token[] ts = new Token[pushBackTokens.length * 2];
            System.arraycopy(pushBackTokens, 0, ts, 0, pushBackTokens.length);
            pushBackTokens = ts;

            Object[] os = new Object[pushBackObjects.length * 2];
            System.arraycopy(pushBackObjects, 0, os, 0, pushBackObjects.length);
            pushBackObjects = os;

            int[] ls = new int[pushBackLines.length * 2];
            System.arraycopy(pushBackLines, 0, ls, 0, pushBackLines.length);
            pushBackLines = ls;
        }

        pushBackTokens[pushBackDepth] = op;
        pushBackObjects[pushBackDepth] = obj;
        pushBackLines[pushBackDepth] = parserLine;
        ++pushBackDepth;

    }

    public final void pushBack() {
        pushBackToken(op, string);
    }

    /**
     * Reads a token and pushes it back, so the next nextToken returns the same token and text.
     */
    public final Token peek() throws IOException, ConfExprException {
        Token ret = nextToken();
        pushBack();
        return ret;
    }

    
    public final Token nextToken() throws IOException, ConfExprException {
        string = null;
        if (pushBackDepth == 0) {
            Token r = op = _getToken();
            // parserLine is the reader line after the token. For pushed-back tokens it is restored
            // from the stack, so errors report the original line.
            parserLine = in.line();
            return r;
        } else {
            --pushBackDepth;
            op = pushBackTokens[pushBackDepth];
            if (pushBackObjects[pushBackDepth] != null) {
                // Only String objects are restored as text; any other object leaves string null.
                string = pushBackObjects[pushBackDepth] instanceof String
                        ? (String) pushBackObjects[pushBackDepth] : null;

            }
            parserLine = pushBackLines[pushBackDepth];
            return op;
        }
    }


}
