/*
 * Parses a template string such as "a{x}b{-|y}" into a list of text and variable tokens, then
 * renders it by asking a Model for each variable's value. A private Parser reads the string one
 * character at a time: braces mark a variable, and an optional prefix comes before a '|'. The
 * token list can still change after parsing, since variables can be removed and text, variables or
 * whole templates appended. apply then joins each token's output in order.
 */
package dorriria.core.util;

import dorriria.util.StringUtil;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class NameTemplate
{
    static abstract class Token
    {
        public abstract void process(StringBuilder sb, Model model);

        static class Text extends Token
        {
            final String value;

            Text(String value)
            {
                this.value = value;
            }

            public void process(StringBuilder sb, Model model)
            {
                sb.append(value);
            }

            public String toString()
            {
                return "(T)" + value;
            }
        }

        static class Var extends Token
        {
            final String prefix;
            final String name;

            Var(String prefix, String name)
            {
                this.prefix = prefix;
                this.name = name;
            }

            /**
             * A variable whose value is missing or empty adds nothing, not even its prefix. With y
             * empty, {-|y} adds nothing; with y = "3" it adds "-3".
             */
            public void process(StringBuilder sb, Model model)
            {
                String value = model.getValue(name);
                if (!StringUtil.isEmptyString(value))
                {
                    if (prefix != null)
                        sb.append(prefix);
                    sb.append(value);
                }

            }

            public String toString()
            {
                if (prefix == null)
                    return "(V){" + name + "}";
                return "(V){" + prefix + "|" + name + "}";
            }
        }

    }

    public static class ParseException extends Exception
    {
        ParseException(String msg)
        {
            super(msg);
        }
    }


    public interface Model
    {
        String getValue(String name);
    }

    /**
     * The list is stored as given, not copied. append adds the other template's token objects to
     * this list.
     */
    private final List<Token> tokens;


    public NameTemplate(List<Token> tokens)
    {
        this.tokens = tokens;
    }

    public boolean hasVar(String name)
    {
        for (Token t : tokens)
        {
            if (t instanceof Token.Var && name.equals(((Token.Var)t).name))
                return true;
        }
        return false;
    }

    /**
     * Removes every variable token with that name, along with its prefix. Literal text around the
     * variable stays in place.
     */
    public void removeVar(String name)
    {
        Iterator<Token> I = tokens.iterator();
        while (I.hasNext())
        {
            Token t = I.next();
            if (t instanceof Token.Var)
            {
                Token.Var v = (Token.Var)t;
                if (v.name.equals(name))
                {
                    I.remove();
                }
            }
        }
    }

    public void append(NameTemplate s)
    {
        tokens.addAll(s.tokens);
    }
    public void appendVar(String prefix, String name)
    {
        tokens.add(new Token.Var(prefix, name));
    }
    public void appendText(String name)
    {
        tokens.add(new Token.Text(name));
    }

    public String apply(Model model)
    {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens)
        {
            t.process(sb, model);
        }
        return sb.toString();
    }

    /**
     * For "a{x}b{-|y}" the tokens are Text a, Var x, Text b, and Var y with prefix "-". Applying
     * this with x = 1 and y empty gives "a1b".
     */
    public static NameTemplate parse(String template) throws DorriRiaException
    {
        try
        {
            Parser p = new Parser(new StringReader(template));
            p.parse();
            return new NameTemplate(p.tokens);
        }
        catch (IOException e)
        {
            // Reading from an in-memory string reader is not expected to throw, so such a failure
            // becomes an Error rather than a user-facing problem.
            throw new Error(e);
        }
        catch (ParseException e)
        {
            // Syntax errors become project exceptions that quote the whole template, plus the
            // context preface if one is active.
            throw DorriRiaException.newProblem("Invalid expression '" + template + "': " + e.getMessage());
        }
    }

    private static class Parser
    {

        private final List<Token> tokens = new LinkedList<Token>();
        private final PushbackReader reader;
        private StringBuilder acc = new StringBuilder();

        Parser(Reader r)
        {
            reader = new PushbackReader(r);
        }
        private int read() throws IOException
        {
            return reader.read();
        }
        /**
         * Reads one character and pushes it back, so the next read sees the same character again.
         */
        private int peek() throws IOException
        {
            int c = read();
            reader.unread(c);
            return c;
        }
        private void unread(int i) throws IOException
        {
            if (i != -1)
                reader.unread(i);
        }

        private ParseException e(String msg)
        {
            return new ParseException(msg);
        }

        List<Token> parse() throws IOException, ParseException
        {
            int c;
            while ((c = peek()) != -1)
            {
                tokens.add(parseTextOrVar((char)c));
            }
            return tokens;
        }

        private Token parseTextOrVar(char c) throws IOException, ParseException
        {
            if (c == '{')
                return parseVar();
            else
                return parseText();
        }

        /**
         * Text runs until end of input or the next '{', so a stray '}' outside a variable is kept
         * as literal text.
         */
        private Token parseText() throws IOException
        {
            acc.setLength(0);
            int c;
            while (true)
            {
                c = read();
                if (c == -1 || c == '{')
                    break;
                acc.append((char)c);
            }
            // The '{' is pushed back so that parseVar can consume it as the start of the next
            // variable.
            unread(c);
            return new Token.Text(acc.toString());
        }

        /**
         * Characters up to '}' form the name. If a '|' comes first, what was read so far becomes
         * the prefix instead. Input that ends before '}' is an error.
         */
        private Token parseVar() throws IOException, ParseException
        {
            acc.setLength(0);
            int c = read();
            assert '{' == c;
            while (true)
            {
                c = read();
                if (c == -1)
                    throw e("Unterminated variable: {" + acc.toString());
                if (c == '}')
                    return new Token.Var(null, acc.toString());
                if (c == '|')
                    return parseVarAfterPrefix(acc.toString());
                acc.append((char)c);
            }
        }

        /**
         * After the first '|', everything up to '}' is the name, including any further '|'
         * characters.
         */
        private Token parseVarAfterPrefix(String prefix) throws IOException, ParseException
        {
            acc.setLength(0);
            while (true)
            {
                int c = read();
                if (c == -1)
                    throw e("Unterminated variable: {" + prefix + "|" + acc.toString());
                if (c == '}')
                    return new Token.Var(prefix, acc.toString());
                acc.append((char)c);
            }
        }

    }
}
