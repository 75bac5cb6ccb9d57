package tv.fenlebex.utils.listeners;

/**
 * Keys a list or strip hands on to its screen: a key on a position, a key on an item, and leaving
 * the list upward.
 */
public interface KeyEventListener<T> {

    void onKeyPressed(int position);

    void onKeyPressed(T item, int position);

    void onNavigateUp();
}
