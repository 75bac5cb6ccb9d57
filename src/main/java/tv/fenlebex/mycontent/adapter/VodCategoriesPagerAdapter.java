/*
 * Supplies the pages and tabs of a category pager. There is one extra page for the currently
 * selected category plus one page per entry in categories, so the count is categories.size() + 1.
 * Each page is a VodGridFragment whose arguments hold a category id; the selected page also gets
 * any series and channel id set through setSelection. In right-to-left layouts the page order is
 * mirrored, so the selected page comes last. Tab views are built by createTabView and recolored by
 * updateTabState as focus and selection change.
 */
package tv.fenlebex.mycontent.adapter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import app.SystemCategory;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.mycontent.VodGridFragment;
import tv.fenlebex.mycontent.listener.RefreshListener;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.vod.widgets.CustomTabPageIndicator;
import tv.fasternet.stb.R;

public class VodCategoriesPagerAdapter extends AbstractFragmentPagerAdapter implements
        CustomTabPageIndicator.TabPageIndicatorAdapter {

    /**
     * Replaced, not copied, by the constructor and setCategories. The extra selected page is not
     * part of this list.
     */
    private List<SystemCategory> categories = new ArrayList<>();
    /**
     * Must be set through setSelectedCategory or setSelection before the selected page is created
     * or page 0 is titled, since both read its id without a null check.
     */
    private SystemCategory selectedCategory;
    private String channelId;
    private String seriesId;
    private String seriesName;
    private Drawable dropdownIcon;
    private RefreshListener categoryListener;

    public VodCategoriesPagerAdapter(FragmentManager fm, List<SystemCategory> categories, RefreshListener listener) {
        super(fm);
        this.categories = categories;
        this.dropdownIcon = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_down, false);
        this.categoryListener = listener;
    }

    /**
     * Leaves seriesId, channelId and seriesName as they were, so an earlier series selection still
     * applies to the selected page.
     */
    public void setSelectedCategory(SystemCategory selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    public void setSelection(SystemCategory selectedCategory, String seriesId, String channelId, String seriesName) {
        this.selectedCategory = selectedCategory;
        this.seriesId = seriesId;
        this.channelId = channelId;
        this.seriesName = seriesName;
    }

    @Override
    public Fragment createFragment(int position) {
        VodGridFragment vodGridFragment = new VodGridFragment();
        Bundle args = new Bundle();
        if (DeviceUtils.isRtl()) {
            // Mirrors the index. With three categories, positions 0, 1 and 2 map to categories 2,
            // 1 and 0, and position 3 gives -1, which selects the selected-category page.
            int delta = categories.size() - 1 - position;
            if (delta < 0) {
                args.putLong("ARGS_CATEGORY_ID", selectedCategory.getId());
                if (seriesId != null) {
                    args.putString("ARGS_SERIES_ID", seriesId);
                }
                if (channelId != null) {
                    args.putString("ARGS_CHANNEL_ID", channelId);
                }
            } else {
                args.putLong("ARGS_CATEGORY_ID", categories.get(delta).getId());
            }
        } else {
            // In left-to-right layouts, page 0 is the selected category and position p shows
            // categories.get(p - 1); for example, position 2 shows the second category.
            if (position == 0) {
                args.putLong("ARGS_CATEGORY_ID", selectedCategory.getId());
                if (seriesId != null) {
                    args.putString("ARGS_SERIES_ID", seriesId);
                }
                if (channelId != null) {
                    args.putString("ARGS_CHANNEL_ID", channelId);
                }
            } else {
                args.putLong("ARGS_CATEGORY_ID", categories.get(position - 1).getId());
            }
        }
        vodGridFragment.setArguments(args);
        // Every page gets the same listener that was passed to the constructor.
        vodGridFragment.setListener(categoryListener);
        return vodGridFragment;
    }

    @Override
    public int getCount() {
        return categories.size() + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE, so pages are recreated when the data changes
        return POSITION_NONE;
    }

    @Override
    public View createTabView(int position, ViewGroup parent, LayoutInflater inflater) {
        TextView view;

        // Only the first tab gets the dropdown layout and icon. dropdownIcon is read only here, so
        // setDropdownArrowUp or setDropdownArrowDown shows only in tab views created afterwards.
        if (position == 0) {
            view =
                    (TextView) inflater.inflate(R.layout.layout_vod_menu_item_category, parent, false);
            // setCompoundDrawablesRelative uses the drawable's current bounds, so a fixed 20 by 10
            // box is set first. The other branch sizes the icon from its intrinsic size.
            if (DeviceUtils.isUnsupportedBuild()) {
                dropdownIcon.setBounds(0, 0, 20, 10);
                view.setCompoundDrawablesRelative(null, null, dropdownIcon, null);
            } else {
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, dropdownIcon, null);
            }

            ThemeHelper.applyTheme(view, ThemeConfig.create()
                    .setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_s)
                    .setBackgroundColorKey("color-selected"));
        } else {
            view = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, parent, false);
            ThemeHelper.applyTheme(view, ThemeConfig.create()
                    .setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_s)
                    .setBackgroundColorKey("color-deselected"));
        }
        view.setText(getPageTitle(position));
        return view;
    }

    @Override
    public void updateTabState(View view, boolean selected, boolean focused, int position) {
        TextView textView = (TextView) view;

        // update colors based on focus
        if (focused) {
            ThemeHelper.applyTheme(textView, ThemeConfig.create()
                            .setTextColorKey("color-focus")
                            .setBackgroundColorKey("color-focus-background")
            );
        } else { // set the colors for back ground and text
            if (position == 0)
            {
                ThemeHelper.applyTheme(textView, ThemeConfig.create()
                                .setTextColorKey(selected ? "color-text-selected"
                                        : "color-text")
                                .setBackgroundColorKey(
                                        selected ? "color-selected" : "color-deselected")
                );
            } else {
                ThemeHelper.applyTheme(textView, ThemeConfig.create()
                                .setTextColorKey(selected ? "color-text-selected"
                                        : "color-text")
                                .setBackgroundColorKey(
                                        selected ? "color-selected" : "color-deselected")
                );
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            // For the series category, a non-null seriesName replaces the localized category name
            // on the first tab.
            if (selectedCategory.getId() == SystemCategory.SYSTEM_CATEGORY_SERIE.getId()) {
                if (seriesName != null) {
                    return seriesName;
                }
            }
            return LocalizationManager.getInstance().get(selectedCategory.getLocalizationKey(), String.class);
        } else {
            // Titles index categories in left-to-right page order, with position p naming
            // categories.get(p - 1).
            return LocalizationManager.getInstance().get(categories.get(position - 1).getLocalizationKey(), String.class);
        }
    }

    public void setDropdownArrowUp() {
        this.dropdownIcon = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_up, false);
    }

    public void setDropdownArrowDown() {
        this.dropdownIcon = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_down, false);
    }

    /**
     * The new list replaces the old one and the pager refreshes. getCount then reflects the new
     * size plus the selected page, and every page is rebuilt because getItemPosition returns
     * POSITION_NONE.
     */
    public void setCategories(List<SystemCategory> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }
}
