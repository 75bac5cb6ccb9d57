package tv.fenlebex.mycontent.listener;

/**
 * Reports the row of a child grid that was selected.
 */
public interface RowSelectionListener {
    void onRowSelected(int row);
}
