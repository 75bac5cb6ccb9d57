/*
 * Declares a single refresh callback, which ContentGridFragment implements to reload.
 */
package tv.fenlebex.gallery;

public interface Refreshable {

    void refresh();
}
