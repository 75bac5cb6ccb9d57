package tv.fenlebex.library.messages;

/**
 * Tells the id a pager gave to one of its pages.
 */
public interface FragmentIdProvider {
    int getFragmentId();
}
