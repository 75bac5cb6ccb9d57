package tv.fenlebex.utils;

import android.widget.GridView;
import android.widget.ProgressBar;

import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.mycontent.listener.RowSelectionListener;
import tv.fenlebex.mycontent.listener.SelectionListener;

/**
 * Grid view fragment that reports the selected row to its parent fragment and
 * scrolls its grid to a requested row.
 */
public abstract class AbstractGridViewFragment extends AbstractEventFragment implements SelectionListener {

    protected GridView gridView;
    protected ProgressBar progressBar;
    protected int columns;

    /**
     * Converts an item index to a row: with columns=4, item 9 is row 2. columns must be non-zero
     * here, or the division throws ArithmeticException.
     */
    protected void notifyRowSelected(int position) {
        if (getParentFragment() instanceof RowSelectionListener) {
            ((RowSelectionListener) getParentFragment()).onRowSelected(position / columns);
        }
        else {
            Logger.error("AbstractGridViewFragment", "ParentFragment must implement OnChildFragmentGridViewSelectedRowListener");
        }
    }

    @Override
    public void onSelected(int row) {
        selectRow(row);
    }

    private void selectRow(int row) {
        // Negative rows are ignored.
        if (gridView != null && gridView.getAdapter() != null && row >= 0) {
            // select the last item of the row, limited to the last item of the grid
            int lastItemOfRow = (row + 1) * columns - 1;
            int max = gridView.getAdapter().getCount();
            // Row 2 with 4 columns selects item 11. With only 10 items, item 9 is selected
            // instead.
            if (lastItemOfRow >= max) {
                lastItemOfRow = max - 1;
            }
            gridView.setSelection(lastItemOfRow);
        }
    }


}
