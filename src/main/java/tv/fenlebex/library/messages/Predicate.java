package tv.fenlebex.library.messages;

/**
 * Condition tested against a single element.
 *
 * @param <T> type of the tested element
 */
public interface Predicate<T> {

    /**
     * CollectionUtils filter, find and exists keep or match t when true.
     */
    public boolean apply(T t);

}
