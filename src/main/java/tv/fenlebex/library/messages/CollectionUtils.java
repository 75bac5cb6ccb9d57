/*
 * Small loops over collections: filtering into a new list in iteration order, equality search,
 * first-match lookup, and an emptiness check that accepts null.
 */
package tv.fenlebex.library.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public static <T> List<T> filter(Collection<T> collection, Predicate<T> predicate) {
        List<T> result = new ArrayList<T>();

        for (T t : collection) {
            if (predicate.apply(t)) {
                result.add(t);
            }
        }

        return result;
    }

    public static <T> boolean contains(Collection<T> collection, T element) {

        for (T t : collection) {
            // Calls equals on the stored element, so the collection must not contain null.
            if (t.equals(element)) {
                return true;
            }
        }

        return false;
    }

    public static <T> T find(Collection<T> collection, Predicate<T> predicate) {
        for (T t : collection) {
            if (predicate.apply(t)) {
                return t;
            }
        }

        return null;
    }

    public static <T> boolean exists(Collection<T> collection, Predicate<T> predicate) {
        // A match that is itself null is reported as not existing, since find signals no match
        // with null.
        return find(collection, predicate) != null;
    }

    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.size() == 0;
    }
}
