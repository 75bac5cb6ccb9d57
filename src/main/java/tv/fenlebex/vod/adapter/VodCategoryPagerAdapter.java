/*
 * Supplies the pages and tabs of a category pager. Page and tab 0 stand for the user's selected
 * category, or the first category when nothing is selected, and pages 1 to n map to
 * categories[position-1], so getCount is one more than the list size. createFragment puts the
 * chosen category, its page position and its tag into a VodGridFragment's arguments. createTabView
 * and updateTabState style tab 0 with a dropdown arrow and the other tabs as plain tabs.
 * setSelectedCategory and setCategories change what the pages show, and setCategories forces a
 * rebuild.
 */
package tv.fenlebex.vod.adapter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import tv.fenlebex.library.managers.vod.dto.VodCategoryDto;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.vod.VodGridFragment;
import tv.fenlebex.vod.widgets.CustomTabPageIndicator;
import tv.fasternet.stb.R;

public class VodCategoryPagerAdapter extends AbstractFragmentPagerAdapter implements CustomTabPageIndicator.TabPageIndicatorAdapter {

	private List<VodCategoryDto> categories;
	private VodCategoryDto selectedCategory;
	private Drawable arrowDrawable;

	public VodCategoryPagerAdapter(FragmentManager fm, List<VodCategoryDto> categories) {
		super(fm);
		this.categories = categories;
		arrowDrawable = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_down, false);

	}
	@Override
	public Fragment createFragment(int position) {
		VodGridFragment fragment = new VodGridFragment();
		String tag = null;
		Bundle bundle = new Bundle();

		if (DeviceUtils.isRtl()) {
			// In right-to-left layouts the pages are mirrored, e.g. with 3 categories (count 4),
			// position 0 becomes 3 and maps to categories[2], while position 3 becomes 0, the
			// selected-category slot.
			position = categories.size() - position;
		}

		// A selected leaf category fills page 0 directly and gets no tag.
		if (position == 0 && selectedCategory != null && selectedCategory.isLeaf()) {
			// Selected category
			bundle.putParcelable("ARGS_CATEGORY", selectedCategory);

		} else if (position == 0 && selectedCategory != null) {
			// A selected non-leaf category makes page 0 show categories[1] and report position 1,
			// so at least two categories are needed here.
			tag = categories.get(1).getTag();
			bundle.putParcelable("ARGS_CATEGORY", categories.get(1));
			position = 1;
		} else if (position == 0) {
			// With nothing selected, page 0 shows categories[0], the same category as page 1.
			tag = categories.get(0).getTag();
			bundle.putParcelable("ARGS_CATEGORY", categories.get(0));

		} else {
			tag = categories.get(position - 1).getTag();
			bundle.putParcelable("ARGS_CATEGORY", categories.get(position - 1));
		}
		// The fragment receives the position as adjusted above and passes it on to VodGridAdapter
		// as its display mode.
		bundle.putInt("ARGS_POSITION", position);
		bundle.putString("ARGS_TAG", tag);

		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount() {
		return categories.size() + 1;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE: pages are always recreated
		return POSITION_NONE;
	}

	@Override
	public View createTabView(int position, ViewGroup parent, LayoutInflater inflater) {
		TextView view;
		if (position == 0) {
			// Selected category
			view  = (TextView) inflater.inflate(R.layout.layout_vod_menu_item_category, parent, false);
			// setCompoundDrawablesRelative keeps the drawable's existing bounds, so unsupported
			// builds get a fixed 20x10 box first; other builds use the intrinsic size.
			if (DeviceUtils.isUnsupportedBuild()) {
				arrowDrawable.setBounds(0, 0, 20,10);
				view.setCompoundDrawablesRelative(null, null, arrowDrawable, null);
			} else {
				view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null);
			}
			// Theme
			ThemeHelper.applyTheme(view, ThemeConfig.create()
					.setTextColorKey("color-text")
					.setTextSizeResId(R.dimen.font_size_s)
					.setBackgroundColorKey("color-selected"));
		} else {
			view = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, parent, false);
			// Theme
			ThemeHelper.applyTheme(view, ThemeConfig.create()
					.setTextColorKey("color-text")
					.setTextSizeResId(R.dimen.font_size_s)
					.setBackgroundColorKey("color-deselected"));
		}
		view.setText(getPageTitle(position));
		return view;
	}

	@Override
	public void updateTabState(View view, boolean selected, boolean focus, int position) {
		TextView tv = (TextView) view;
		// Focus takes precedence over selection; an unfocused tab switches between the selected
		// and deselected colors.
		if (focus) {
			ThemeHelper.applyTheme(tv, ThemeConfig.create()
					.setTextColorKey("color-focus")
					.setBackgroundColorKey("color-focus-background"));
		} else {
			if(position == 0) {
				// Selected category
				ThemeHelper.applyTheme(tv, ThemeConfig.create()
						.setTextColorKey(selected ? "color-text-selected" : "color-text")
						.setBackgroundColorKey(selected ? "color-selected" : "color-deselected"));
			} else {
				ThemeHelper.applyTheme(tv, ThemeConfig.create()
						.setTextColorKey(selected ? "color-text-selected" : "color-text")
						.setBackgroundColorKey(selected ? "color-selected" : "color-deselected"));
			}
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Selected category
		if (position == 0 && selectedCategory != null) {
			return selectedCategory.getName();
		}
		// Without a selection, page 0 takes the first category's name; any other page n shows the
		// name of categories[n-1].
		return position == 0 ? categories.get(0).getName() : categories.get(position - 1).getName();
	}

	/**
	 * Only stores the selection; pages reflect it the next time they are created.
	 */
	public void setSelectedCategory(VodCategoryDto vodCategoryToSelect) {
		selectedCategory = vodCategoryToSelect;
	}

	public void showArrowUp() {
		// Replaces the arrow used by later createTabView calls; tabs already created keep their
		// old drawable.
		arrowDrawable = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_up, false);
	}

	public void showArrowDown() {
		arrowDrawable = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_down, false);
	}

	public void setCategories(List<VodCategoryDto> categories) {
		this.categories = categories;
		// Because getItemPosition returns POSITION_NONE, this notification rebuilds every page.
		notifyDataSetChanged();
	}
}
