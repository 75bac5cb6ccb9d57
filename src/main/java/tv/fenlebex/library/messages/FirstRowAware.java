package tv.fenlebex.library.messages;

/**
 * Lets an object report whether it should be treated as the first row.
 */
public interface FirstRowAware {
    /**
     * Decided by the implementing object alone; the interface holds no state.
     */
    public boolean isFirstRow();
}
