package tv.fenlebex.vod.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.managers.vod.dto.VodCategoryDto;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.vod.KeyNavigationListener;
import tv.fasternet.stb.R;

/**
 * Custom ViewPager Adapter for Category Pages
 */
public class CategoryPagerAdapter extends PagerAdapter {

    /** Page views by index */
    private ArrayList<View> pageViews = new ArrayList<View>();

    /** Layout Inflater to inflate views */
    private LayoutInflater inflater;

    /** Root App Context */
    private Context context;

    /** OnItemClickListener to detect which category/subcategory was selected */
    private AdapterView.OnItemClickListener itemClickListener;

    /** Listener notified about key navigation in the category lists */
    private KeyNavigationListener navigationListener;

    /**
     * Class constructor
     *
     * @param context root App context
     * @param categories categories shown on the first page
     * @param itemClickListener OnItemClickListener to be attached
     * @param navigationListener listener notified about key navigation
     */
    public CategoryPagerAdapter(Context context, List<VodCategoryDto> categories,
                                AdapterView.OnItemClickListener itemClickListener, KeyNavigationListener navigationListener) {
        // The inflater is looked up once here and reused for every page that addCategoryList
        // creates.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.navigationListener = navigationListener;
        addCategoryList(categories);
    }

    /**
     * Adds an additional category page to the view.
     *
     * @param list which holds a list of categories to be displayed on the page.
     * @return the page index
     */
    public int addCategoryList( final List<VodCategoryDto> list) {
        // The page is inflated with no parent, so the pager supplies its layout params when
        // instantiateItem attaches it.
        final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.layout_vod_categories_listview, null);
        ListView listView = layout.findViewById(R.id.listview);
        VodCategoryPickerAdapter adapter = new VodCategoryPickerAdapter(context, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled. Key-up events fall through to return false and reach
                // the list's default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Remote-specific codes are mapped to standard KeyEvent codes before the
                    // switch.
                    int translatedKey = RemoteKeyMap.translateKey(keyCode);
                    switch (translatedKey) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Up on the first row tells the listener that the top edge was
                            // reached. The list still handles the key, since false is returned.
                            if (((ListView)v).getSelectedItemPosition() == 0) {
                                navigationListener.onNavigate(true);
                            }
                            break;
                        // These keys are left to the list and, unlike the default branch, do not
                        // report a vertical edge.
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            break;
                        // Right opens the selected category only if it has children, by simulating
                        // a click on it. Right is consumed even on a leaf, so focus never moves
                        // right from the list.
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                          ListView listView = (ListView) v;
                            VodCategoryPickerAdapter adapter = (VodCategoryPickerAdapter) listView.getAdapter();
                            if (adapter != null) {
                                VodCategoryDto category = (VodCategoryDto) listView.getSelectedItem();
                                if (category != null && !category.isLeaf()) {
                                    int position = adapter.getPosition(category);
                                    // The click listener receives a freshly built row view from
                                    // getView, not the on-screen row. Only the position and id
                                    // match the list.
                                    listView.performItemClick(adapter.getView(position, null, null), position, adapter.getItemId(position));
                                }
                            }
                            return true;
                        default:
                            // Any other key clears the edge state reported on Up.
                            navigationListener.onNavigate(false);
                            break;
                    }

                }
                return false;
            }
        });
        ThemeHelper.applyTheme(listView, ThemeConfig.create()
                .setBackgroundColorKey("color-deselected"));

        // New pages are always appended, so the returned index equals the previous page count.
        return addView(layout);
    }

    @Override
    public int getItemPosition(Object object) {
        // Views no longer in pageViews report POSITION_NONE, so the pager drops them when it
        // refreshes.
        int index = pageViews.indexOf (object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = pageViews.get(position);
        // Pages are built ahead of time. The cached view is attached and also serves as the page
        // key checked by isViewFromObject.
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        // The view is detached but stays in pageViews, so it can be attached again later.
        container.removeView(pageViews.get(position));
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    /**
     * Adds a view to the list.
     *
     * @param v View to be added.
     * @return the new position.
     */
    public int addView(View v) {
        return insertView(v, pageViews.size());
    }

    /**
     * Adds a view to the list at the given position.
     *
     * @param v View to be added.
     * @param position position of the added view .
     * @return position the new position.
     */
    public int insertView(View v, int position) {
        // The position must be in 0..size, or ArrayList throws. The pager is not notified here.
        pageViews.add(position, v);
        return position;
    }

    /**
     * Removes a view from the list at the given position.
     *
     * @param pager pager from which the view should be removed.
     * @param position position of the removed view .
     * @return position the removed position.
     */
    public int removeView(ViewPager pager, int position) {
        // Detaching the adapter first lets the pager destroy its pages while their indices still
        // match pageViews. Reattaching then rebuilds the pages from the shortened list.
        pager.setAdapter(null);
        pageViews.remove(position);
        pager.setAdapter(this);

        return position;
    }

    /**
     * Removes all views after the given index.
     *
     * @param pager pager from which the views should be removed.
     * @param index index of the view after which all next views will be removed .
     */
    public void removeViewsAfter(ViewPager pager, int index) {
        // The size is captured once, and each pass past index removes the current last page.
        // Example: with 4 pages and index 1, passes 2 and 3 remove pages 3 and 2. A negative index
        // removes all pages. Each removal resets the pager adapter.
        int listSize = pageViews.size();
        for (int listIndex = 0 ; listIndex < listSize; listIndex++) {
            if (listIndex > index) {
                removeView(pager, pageViews.size() -1);
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }
}
