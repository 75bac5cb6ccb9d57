/*
 * Callback reporting the position of a selected item.
 */
package tv.fenlebex.mycontent.listener;

public interface SelectionListener {
    void onSelected(int position);
}
