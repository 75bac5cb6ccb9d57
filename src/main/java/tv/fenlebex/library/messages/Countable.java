package tv.fenlebex.library.messages;

/**
 * Countable marks an object that can be counted.
 */
public interface Countable {

    /**
     * Returns the total amount of elements.
     *
     * @return number of elements
     */
    public int count();

}
