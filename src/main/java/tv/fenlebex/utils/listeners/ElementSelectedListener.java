package tv.fenlebex.utils.listeners;

/**
 * Told which element of a list or strip became the selected one.
 */
public interface ElementSelectedListener {

    void onElementSelected(int position);
}
