/*
 * Remembers the row last reported by a child page and passes it to the page shown after a page
 * change, so the new page scrolls to the same row.
 */
package tv.fenlebex.utils;

import androidx.viewpager.widget.ViewPager;

import tv.fenlebex.mycontent.listener.RowSelectionListener;

public class AbstractViewPagerFragment extends AbstractFragment implements RowSelectionListener {

    protected ViewPager viewPager;
    private int rowIndex = 0;
    protected int currentPage = 0;

    protected void onPageSelected(int pageNumber) {
        currentPage = pageNumber;
    }

    /**
     * The pager's adapter must be an AbstractFragmentPagerAdapter, or this cast throws.
     */
    protected void onPageChanged(int pageNum) {
        ((AbstractFragmentPagerAdapter) viewPager.getAdapter()).setFragmentSelection(pageNum, rowIndex);
        currentPage = pageNum;
    }

    @Override
    public void onRowSelected(int row) {
        rowIndex = row;
    }
}
