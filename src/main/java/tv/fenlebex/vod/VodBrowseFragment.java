/*
 * Shows the VOD browse screen: a tab strip over a ViewPager of main categories, plus a side pager
 * of category lists that tab 0 opens and closes. onCreateView shows a spinner and loads categories
 * on a background task. On success, showCategories splits them into main and sub categories, sizes
 * the tabs and the side pager, and wires both adapters. Clicking a leaf category hands it to the
 * main adapter and jumps to the edge page, and a non-leaf click pushes its children as a new side
 * page. Key handling and isFirstRow move D-pad focus between the tab strip and the pages.
 */
package tv.fenlebex.vod;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.DensityUtils;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodCategoryDto;
import tv.fenlebex.library.managers.vod.model.VodCategoryType;
import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.utils.AbstractViewPagerFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.vod.adapter.CategoryPagerAdapter;
import tv.fenlebex.vod.adapter.VodCategoryPagerAdapter;
import tv.fenlebex.vod.widgets.CustomTabPageIndicator;
import tv.fasternet.stb.R;

public class VodBrowseFragment extends AbstractViewPagerFragment implements FirstRowAware, KeyEventHandler {

	private static final String TAG = VodBrowseFragment.class.getSimpleName();

	private ViewPager categoriesPager;
	private CategoryPagerAdapter categoryAdapter;
	private CustomTabPageIndicator tabIndicator;
	private ProgressBar loadingSpinner;

	/**
	 * This is the side-pager page that showCategoryPager reopens; it is updated on every category
	 * click and whenever a new list page is pushed.
	 */
	private int selectedCategoryIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_vod_browse, container, false);
		
		tabIndicator = mainView.findViewById(R.id.vod_tabIndicator);
		loadingSpinner = mainView.findViewById(R.id.vod_loading_spinner);
		viewPager = mainView.findViewById(R.id.vod_pager);
		// The pager itself takes no focus, so D-pad focus goes to its content or to the tab strip.
		viewPager.setFocusable(false);

		categoriesPager = mainView.findViewById(R.id.vod_categories_pager);

		// The activity-wide progress bar is hidden so that only this fragment's spinner shows
		// while categories load.
		getActivity().findViewById(R.id.progress_bar_main_activity).setVisibility(View.GONE);
		loadingSpinner.setVisibility(View.VISIBLE);
		
		// Clicking tab 0 toggles the side category pager.
		tabIndicator.setSpecialTabClickListener(0, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (categoriesPager.getVisibility() == View.VISIBLE) {
					hideCategoryPager();
				} else {
					showCategoryPager();
				}
			}
		});

		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Any page change closes the side pager before the page is handled.
				hideCategoryPager();
				onPageChanged(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		ThemeHelper.applyThemeToChild(mainView, R.id.vod_menu_spacer, ThemeConfig.create()
				.setBackgroundColorKey("color-deselected"));

		// Help icons are registered with the activity only on supported builds.
		if (!DeviceUtils.isUnsupportedBuild()) {
			List<Integer> iconIds = new ArrayList<>();
			iconIds.add(300);
			iconIds.add(301);
			((MainActivity)getActivity()).setHelpSequence(iconIds);
		}

		// Categories are fetched off the main thread. A null or empty result shows the same
		// general error toast as a failure, and both paths check getActivity first because the
		// fragment may have been detached by then.
		new BackgroundTask<List<VodCategoryDto>>(new Task<List<VodCategoryDto>>() {

					@Override
					public List<VodCategoryDto> run() throws Exception {
						return VodManagerImpl.getInstance().getCategories();
					}
				}, new RestCallback<List<VodCategoryDto>>() {

					@Override
					public void onSuccess(List<VodCategoryDto> categories) {
						hideLoading();
						if (categories != null && !categories.isEmpty()) {
							showCategories(categories);
						} else if (getActivity() != null) {
							ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(TextKey.BEETV_GENERAL_ERROR, String.class));
						}
					}

					@Override
					public void onFailure(Throwable t) {
						hideLoading();
						Logger.error(TAG, t);
						if (getActivity() != null)
							ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(TextKey.BEETV_GENERAL_ERROR, String.class));
					}
				}).execute();

		return mainView;
	}

	private void hideLoading() {
		loadingSpinner.setVisibility(View.GONE);
		// Without an activity the shared progress bar can't be reached, so only the local spinner
		// is hidden.
		if (getActivity() == null) return;
		getActivity().findViewById(R.id.progress_bar_main_activity).setVisibility(View.GONE);
	}

	private void showCategories(List<VodCategoryDto> categories) {
		// The result can arrive after detachment; the measuring below uses getResources and the
		// adapter needs the child fragment manager, and both of these need an attached fragment.
		if (!isAdded()) return;

		Pair<List<VodCategoryDto>, List<VodCategoryDto>> splittedCategories = splitCategories(categories);
		List<VodCategoryDto> mainCategories = splittedCategories.first;
		List<VodCategoryDto> subCategories = splittedCategories.second;

		List<VodCategoryDto> allCategories = new ArrayList<>();
		allCategories.addAll(mainCategories);
		allCategories.addAll(subCategories);

		// Tab 0 gets a fixed width that fits the widest name across the main and sub categories.
		tabIndicator.setFixedTabWidth(0, (int)measureTabWidth(allCategories));

		ViewGroup.LayoutParams paramsExisting = categoriesPager.getLayoutParams();
		// The side pager is made only as wide as its widest sub-category name plus paddings.
		paramsExisting.width = (int)measureTabWidth(subCategories);
		categoriesPager.setLayoutParams(paramsExisting);
		
		if(!mainCategories.isEmpty()) {
			VodCategoryPagerAdapter adapter = (VodCategoryPagerAdapter)viewPager.getAdapter();
			// On a reload the existing adapter is reused and only its categories are swapped.
			if(adapter == null) {
				adapter = new VodCategoryPagerAdapter(getChildFragmentManager(), mainCategories);
			} else
				adapter.setCategories(mainCategories);
			if (subCategories.size() > 0) {
				// The first sub category becomes the initially selected category.
				adapter.setSelectedCategory(subCategories.get(0));
			}

			// In LTR the start page is 1; in RTL it is the last index, so with 4 main categories
			// RTL starts on page 3.
			int startPage = DeviceUtils.isRtl() ? mainCategories.size() - 1 : 1;

			// HACK - Start
			// Restore a hand-built ViewPager state holding the start page before the adapter is set
			// Create new, empty and invalid state as a starting base
			Parcel parcel = Parcel.obtain();
			// The writes follow the order in which ViewPager.SavedState reads its fields: the
			// parent state, then the current item. Restoring this before setAdapter makes the
			// pager keep startPage as its pending position.
			parcel.writeParcelable(null, 0);
			// Insert data into the state
			parcel.writeInt(startPage);
			// Rewinding is required so that createFromParcel reads from the start of what was just
			// written.
			parcel.setDataPosition(0);
			// This is our new state to be restored
			ViewPager.SavedState state = ViewPager.SavedState.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			try {
				// Set our new state
				viewPager.onRestoreInstanceState(state);
			} catch (IllegalArgumentException e) {
				// A rejected state is only logged, and setCurrentPage(startPage) below still
				// selects the page.
				Logger.warn(TAG, e.getMessage());
			}
			// HACK - End

			viewPager.setAdapter(adapter);

			// The indicator is bound only after the adapter is set, so its tabs are built from the
			// new page list.
			tabIndicator.setViewPager(viewPager);
			tabIndicator.rebuildTabs();
			setCurrentPage(startPage);
		}
		
		// The side pager is rebuilt even when there are no main categories.
		categoryAdapter = new CategoryPagerAdapter(getActivity(), subCategories, categoryClickListener, pageChangeListener);
		categoriesPager.setAdapter(categoryAdapter);

	}

	/**
	 * Ids matching a VodCategoryType become main tabs, and children of such a type also go into
	 * the main list, placed before the types themselves. Other top-level categories go into the
	 * sub list, while any other child contributes its own sub categories instead of itself.
	 */
	private Pair<List<VodCategoryDto>, List<VodCategoryDto>> splitCategories(List<VodCategoryDto> categories) {
		List<VodCategoryDto> mainCategories = new ArrayList<>();
		List<VodCategoryDto> subCategories = new ArrayList<>();
		List<VodCategoryDto> featuredSubCategories = new ArrayList<>();
		for (VodCategoryDto category : categories) {
			if (isFeaturedCategory(category)) {
				mainCategories.add(category);
			} else if (hasFeaturedParent(category)) {
				featuredSubCategories.add(category);
			} else if (category.getParentId() == null) {
				subCategories.add(category);
			} else {
				// A nested, non-featured category is not listed itself; its children are flattened
				// into the sub list.
				subCategories.addAll(category.getSubCategories());
			}
		}

		mainCategories.addAll(0, featuredSubCategories);

		return new Pair(mainCategories, subCategories);
	}
	/**
	 * The id is compared case-insensitively against every VodCategoryType string.
	 */
	private boolean isFeaturedCategory(VodCategoryDto category) {
		for (VodCategoryType type : VodCategoryType.values()) {
			if (type.getAsString().equalsIgnoreCase(category.getId())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * A null parent id means a top-level category, and it never counts as featured.
	 */
	private boolean hasFeaturedParent(VodCategoryDto category) {
		if (category.getParentId() != null) {
			for (VodCategoryType type : VodCategoryType.values()) {
				if (type.getAsString().equalsIgnoreCase(category.getParentId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Measures the widest upper-cased name at font_size_s and adds the horizontal, start and
	 * drawable paddings; an empty list gives just the sum of the paddings.
	 */
	private float measureTabWidth(List<VodCategoryDto> categories) {
		Paint textPaint = new Paint();
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_s));
		textPaint.setTextAlign(Paint.Align.CENTER);

		float maxTextWidth = 0.0f;
		for (VodCategoryDto category : categories) {
			float textWidth = textPaint.measureText(category.getName().toUpperCase());
			if (textWidth > maxTextWidth) {
				maxTextWidth = textWidth;
			}
		}

		return maxTextWidth
				+ DensityUtils.toPx(getResources().getDimension(R.dimen.vod_category_tab_horizontal_padding))
				+ DensityUtils.toPx(getResources().getDimension(R.dimen.vod_category_tab_start_padding))
				+ DensityUtils.toPx(getResources().getDimension(R.dimen.vod_category_tab_horizontal_drawable_padding));
	}


	/**
	 * This listener is given to the side pager's adapter. Each call closes the pager, moves focus
	 * to the edge tab only when reachedTop is set, and asks the adapter to remove the pages after
	 * index 0.
	 */
	private final KeyNavigationListener pageChangeListener = new KeyNavigationListener() {
		@Override
		public void onNavigate(boolean reachedTop) {
			hideCategoryPager();
			// Only reaching the top moves focus to the tabs. The request is posted, so it runs
			// after hideCategoryPager has rebuilt the tabs.
			if (reachedTop) {
				// move focus to the first tab (the last one in RTL)
				new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (DeviceUtils.isRtl()) {
                            tabIndicator.requestTabFocus(viewPager.getAdapter().getCount() - 1);
                        } else {
                            tabIndicator.requestTabFocus(0);
                        }
                    }
                });
			}
			// cleanup the category pager
			if (categoryAdapter != null) {
				categoryAdapter.removeViewsAfter(categoriesPager, 0);
			}
		}
	};

	/**
	 * A leaf click closes the side pager, hands the category to the main adapter and jumps to the
	 * edge page and tab. Every click then records the current side page, trims the pages after it,
	 * and passes the category to selectCategory, which pushes a page only for non-leaf categories.
	 */
	private final android.widget.AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			VodCategoryPagerAdapter adapter = (VodCategoryPagerAdapter) VodBrowseFragment.this.viewPager.getAdapter();
			VodCategoryDto category = (VodCategoryDto) adapterView.getAdapter().getItem(pos);
			if (category.isLeaf()) {
				hideCategoryPager();
				adapter.setSelectedCategory(category);
				// The adapter is notified before rebuildTabs so that the tabs are rebuilt from the
				// updated pages.
				adapter.notifyDataSetChanged();
				tabIndicator.rebuildTabs();
				if (DeviceUtils.isRtl()) {
					setCurrentPage(viewPager.getAdapter().getCount() - 1);
					tabIndicator.setCurrentItem(viewPager.getAdapter().getCount() - 1);
					tabIndicator.requestTabFocus(viewPager.getAdapter().getCount() - 1);
				} else {
					setCurrentPage(0);
					tabIndicator.requestTabFocus(0);
				}
			}

			// This is recorded before trimming, so reopening the pager returns to the list where
			// the click happened.
			selectedCategoryIndex = categoriesPager.getCurrentItem();
			// cleanup the category pager
			if (categoryAdapter != null) {
				// Pages after the clicked list are cleared, so a new list from selectCategory
				// follows directly after it.
				categoryAdapter.removeViewsAfter(categoriesPager, categoriesPager.getCurrentItem());
			}

			selectCategory(category);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// UP from inside the pages, and DOWN from outside both the pages and the tabs, send focus
		// to the current page's tab and return what requestTabFocus returns. Any other key is left
		// unhandled.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP && viewPager.hasFocus()) {
			return tabIndicator.requestTabFocus(viewPager.getCurrentItem());
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !viewPager.hasFocus()
				&& !tabIndicator.hasFocus()) {
			return tabIndicator.requestTabFocus(viewPager.getCurrentItem());
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean isFirstRow() {
		// The tabs count as the first row only while they hold focus.
		return tabIndicator.hasFocus();
	}
	
	private void selectCategory(VodCategoryDto category) {
		// Leaves have no children to list, so only non-leaf categories push a page.
		if(category == null || category.isLeaf())
			return;

		getActivity().findViewById(R.id.progress_bar_main_activity).setVisibility(View.GONE);
		// The returned index of the new page becomes both the page shown now and the one reopened
		// later.
		int newPosition = categoryAdapter.addCategoryList(category.getSubCategories());
		categoryAdapter.notifyDataSetChanged();
		categoriesPager.setCurrentItem(newPosition);
		selectedCategoryIndex = newPosition;
		categoriesPager.requestFocus();
	}
	
	/**
	 * Reopens the side pager at selectedCategoryIndex and focuses it. It also switches the main
	 * adapter's arrow to up, rebuilds the tabs, and scrolls the tab strip to its start edge, which
	 * is the right edge in RTL.
	 */
	private void showCategoryPager() {
		categoriesPager.setVisibility(View.VISIBLE);
		categoriesPager.setCurrentItem(selectedCategoryIndex);
		categoriesPager.requestFocus();
		((VodCategoryPagerAdapter) viewPager.getAdapter()).showArrowUp();
		tabIndicator.rebuildTabs();

		if (DeviceUtils.isRtl()) {
			tabIndicator.reselectCurrentTab();
			tabIndicator.smoothScrollTo(tabIndicator.getWidth(), 0);
		} else {
			tabIndicator.smoothScrollTo(0, 0);
		}
	}
	
	private void hideCategoryPager() {
		// The visibility check makes repeated calls do nothing, so page changes, navigation and
		// clicks can all call this method.
		if (categoriesPager.getVisibility() == View.VISIBLE) {
			categoriesPager.setVisibility(View.GONE);
			((VodCategoryPagerAdapter) viewPager.getAdapter()).showArrowDown();
			tabIndicator.rebuildTabs();
			if (DeviceUtils.isRtl()) {
				tabIndicator.reselectCurrentTab();
			}
		}
	}

	private void setCurrentPage(int currentPage) {
		viewPager.setCurrentItem(currentPage);
	}

}
