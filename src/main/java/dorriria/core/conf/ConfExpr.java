package dorriria.core.conf;

/**
 * An expression language evaluating to true or false, based on the contents of a set of configurations.
 */
public interface ConfExpr {
    /**
     * Matches every input. It prints as the empty string, which the parser reads back as TRUE.
     */
    public static final ConfExpr TRUE = new ConfExpr() {
        @Override
        public boolean evaluate(ConfSet input) {
            return true;
        }
        
        @Override
        public String toString() {
            return "";
        }
    };
    
    /**
     * Evaluates this expression.
     */
    public boolean evaluate(ConfSet input);

    /**
     * A lookup of a single configuration. Evaluates to true if input
     * includes this configuration.
     */
    public static class Conf implements ConfExpr {
        /**
         * Matching is exact string membership in the input set.
         */
        final String conf;

        Conf(String conf) {
            this.conf = conf;
        }

        @Override
        public boolean evaluate(ConfSet input) {
            return input.includes(conf);
        }

        @Override
        public String toString() {
            return conf;
        }
    }

    /**
     * An "and" expression.
     */
    public static class And implements ConfExpr {
        private final ConfExpr a, b;

        And(ConfExpr a, ConfExpr b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean evaluate(ConfSet input) {
            // Short-circuits: b is not evaluated when a is false.
            return a.evaluate(input) && b.evaluate(input);
        }

        @Override
        public String toString() {
            // Uses ',' as the parser does for "and", with parentheses so that nested expressions
            // print unambiguously.
            return "(" + a + "," + b + ")";
        }
    }

    /**
     * An "or" expression.
     */
    public static class Or implements ConfExpr {
        private final ConfExpr a, b;

        Or(ConfExpr a, ConfExpr b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean evaluate(ConfSet input) {
            // Short-circuits: b is not evaluated when a is true.
            return a.evaluate(input) || b.evaluate(input);
        }

        @Override
        public String toString() {
            return "(" + a + "|" + b + ")";
        }
    }

    /**
     * A "not" expression.
     */
    public static class Not implements ConfExpr {
        private final ConfExpr e;

        Not(ConfExpr e) {
            this.e = e;
        }

        @Override
        public boolean evaluate(ConfSet input) {
            return !e.evaluate(input);
        }

        @Override
        public String toString() {
            // No parentheses are added; a compound operand already brackets itself.
            return "!" + e;
        }
    }
}
