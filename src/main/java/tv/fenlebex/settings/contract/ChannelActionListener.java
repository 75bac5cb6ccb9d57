package tv.fenlebex.settings.contract;

/**
 * Hears the row actions of the settings lists (channel categories, devices). Each list hears only
 * the actions its rows offer; the others do nothing.
 */
public interface ChannelActionListener {
    default void onItemSelected(int position) {
    }

    default void onDeleteRequested(int position, long id) {
    }

    default void onAddRequested(int position) {
    }
}
