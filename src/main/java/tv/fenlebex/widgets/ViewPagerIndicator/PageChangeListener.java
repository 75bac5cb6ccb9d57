/*
 * Combines the ViewPager page-change callbacks under one type that TabPageIndicator implements.
 */
package tv.fenlebex.widgets.ViewPagerIndicator;

import androidx.viewpager.widget.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
