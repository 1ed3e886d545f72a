/*
 * Maps an input configuration set to an output set through predicated items. Each Item whose
 * expression holds for the input contributes its target configurations, and select unions every
 * contribution into one new ConfSet.
 */
package dorriria.core.conf;

import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A list of mappings from one ConfSet to another, predicated via ConfExpr:s.
 */
public class ConfMapping {
    public static final ConfMapping EMPTY = new ConfMapping(CollectionUtil.EMPTY_SET);
    
    public static class Item {
        public final ConfExpr expr;
        public final ConfSet to;

        public Item(ConfExpr expr, ConfSet to) {
            this.expr = expr;
            this.to = to;
        }

        public void select(ConfSet input, ConfSet.Builder r) {
            if (expr.evaluate(input)) {
                r.addAll(to.asCollection());
            }
        }

        @Override
        public String toString() {
            return expr.toString() + "->" + to.toString();
        }
    }
    
    public final Collection<Item> items;

    ConfMapping(Collection<Item> items) {
        this.items = items;
    }

    /**
     * Items do not affect each other, so their order is irrelevant, and duplicates collapse in the
     * builder. Example: items a->x and !a->y with input {a} give {x}.
     */
    public ConfSet select(ConfSet input) {
        ConfSet.Builder r = new ConfSet.Builder();
        for (Item e: items) {
            e.select(input, r);
        }
        return r.build();
    }

    @Override
    public String toString() {
        List<String> r = new ArrayList<>(items.size());
        for (Item e: items) {
            r.add(e.toString());
        }
        // Sorting makes the text independent of item order.
        Collections.sort(r);
        return StringUtil.join(";", r);
    }
}
