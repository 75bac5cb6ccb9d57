/*
 * Keeps values sorted by an integer order given at insertion, stored as order/value pairs in one
 * list that each method walks linearly.
 */
package tv.fenlebex.utils;

import java.util.ArrayList;
import java.util.List;

public class OrderedList<V> {

    class Entry {
        public int order;
        public V value;
    }

    private List<Entry> entries = new ArrayList<>();

    /**
     * Returns the position used, and equal orders keep insertion order: with orders [1, 3, 3] a
     * new order 3 lands at index 3, a new order 2 at index 1.
     */
    public int insert(int order, V value) {

        Entry entry = new Entry();
        entry.order = order;
        entry.value = value;

        if (entries.isEmpty()) {
            entries.add(entry);
            return 0;
        }

        // insert after all entries with the same or lower order
        int i = 0;
        for (Entry listItem : entries) {
            if (listItem.order > order)
                break;

            i++;
        }

        entries.add(i, entry);
        return i;
    }

    public List<V> values() {
        List<V> result = new ArrayList<>();
        for (Entry e : entries) {
            result.add(e.value);
        }

        return result;
    }

    /**
     * Compares with equals on each stored value and returns the first match's position, or -1 when
     * none matches.
     */
    public int indexOf(V value) {
        int result = 0;
        for (Entry e : entries) {
            if (e.value.equals(value)) {
                return result;
            }
            result++;
        }

        return -1;
    }

    public void clear() {
        entries.clear();
    }
}
