/*
 * Kinds of tokens the Parser reads through its inherited lexer.
 */
package dorriria.core.conf;

/**
 * Token types.
 */
public enum Token {
    NAME, LP, RP, COMMA, BANG, OR, MAP, SEMI, END;
}
