/*
 * Callback pair signalling a refresh request or its cancellation.
 */
package tv.fenlebex.mycontent.listener;

public interface RefreshListener {
    void onRefresh();
    void onCancelled();
}
