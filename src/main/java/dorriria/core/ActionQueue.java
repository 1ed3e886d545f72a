/*
 * Ordered list of planned actions that are appended and iterated in insertion order.
 * removeDuplicates relies on Action.equals and hashCode: repeats of the same kind, part and cpart
 * are dropped, and the first position, and so the planned order, is kept.
 */
package dorriria.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class ActionQueue implements Iterable<Action> {

    private final LinkedList<Action> queue = new LinkedList<>();

    public void add(Action action) {
        queue.add(action);
    }

    @Override public Iterator<Action> iterator() {
        return queue.iterator();
    }
    
    /** keeps the first occurrence of each action */
    public void removeDuplicates() {
        Set<Action> seen = new HashSet<>();
        Iterator<Action> iter = queue.iterator();
        while (iter.hasNext()) {
            Action m = iter.next();
            if (seen.contains(m)) {
                iter.remove();
            } else {
                seen.add(m);
            }
        }
    }

}
