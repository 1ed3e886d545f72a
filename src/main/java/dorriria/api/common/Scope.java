package dorriria.api.common;

/** The scope of sources and artifacts: TEST includes POKE, POKE includes MAIN. */
public enum Scope {
    MAIN(null),
    POKE(MAIN),
    TEST(POKE);

    private final Scope parent;

    Scope(Scope parent) {
        this.parent = parent;
    }

    public Scope getParent() {
        return parent;
    }

    /** @return true if s is this scope or one it includes */
    public boolean includes(Scope s) {
        for (Scope t = this; t != null; t = t.parent) {
            if (t == s) {
                return true;
            }
        }
        return false;
    }

    /** the lower-case name used in paths */
    public String getName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return getName();
    }

    /** @return the scope of the given lower-case name, or null */
    public static Scope get(String name) {
        for (Scope s : values()) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }
}
