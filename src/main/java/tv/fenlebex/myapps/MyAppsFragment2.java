/*
 * Shows either all apps or favorite apps in a 10-column grid, chosen by the CATEGORY_TYPE
 * argument. onCreateView builds the views and calls loadApps, which fetches the list on a
 * BackgroundTask and then creates or updates AppsAdapter. MY_FAVORITE_APPS_CHANGED events received
 * between onStart and onStop invalidate the grid and reload it. In the ALL category a long press
 * or a remote key flips an app's favorite flag at once and stores it in the background, undoing
 * the flip if storing fails. The favorite badge in each cell flips the flag in any category and
 * never undoes it. Clicking a cell starts the app.
 */
package tv.fenlebex.myapps;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.managers.apps.api.AppItem;
import tv.fenlebex.library.managers.apps.impl.AppsProvider;
import tv.fenlebex.library.managers.apps.impl.ApplicationPackageNotFoundException;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.sharedviews.MyAppGridItemViewManager;
import tv.fenlebex.utils.AbstractGridViewFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.click.AdapterViewClickSupport;
import tv.fenlebex.utils.click.GridClickListener;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class MyAppsFragment2 extends AbstractGridViewFragment implements EventListener {

    private GridView gridView2;
    /**
     * Set from the fragment arguments in onCreateView. The favorite toggles compare it with ALL,
     * and loadApps uses it to choose its list.
     */
    private MyAppsCategoryType category;
    private ProgressBar loadingSpinner;
    /**
     * Visible only when the FAVORITES list comes back empty.
     */
    private LinearLayout emptyHolder;

    /**
     * Handles key presses only; releases return false. For up and down the target is one grid row
     * away. From item 13, down gives 23; from item 5, up gives -5, so false is returned and the
     * event goes on. A target past the last item is consumed, so the selection stays put.
     * Otherwise the grid scrolls the target to an offset of height / columns from the top, for
     * example 600 / 10 = 60 px. It then returns false so the GridView still makes its own
     * selection move.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, final KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            int mappedKeyCode = RemoteKeyMap.translateKey(keyCode);
            if (mappedKeyCode == KeyEvent.KEYCODE_DPAD_UP || mappedKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                int nextPosition = gridView2.getSelectedItemPosition() + (mappedKeyCode == KeyEvent.KEYCODE_DPAD_UP ? -columns : columns);
                if (nextPosition < 0) {
                    return false;
                } else if (nextPosition >= gridView2.getCount()) {
                    return true;
                }
                int offset = gridView2.getHeight() / columns;
                gridView2.smoothScrollToPositionFromTop(nextPosition, offset, 0);
            } else if (mappedKeyCode == 2032) {
                // 2032: remote key that toggles the selected app's favorite state
                View selectedView = gridView2.getSelectedView();
                // Outside ALL, or with nothing selected, the key falls through and returns false.
                if (selectedView != null && category == MyAppsCategoryType.ALL) {
                    // The cell's tag must be a MyAppGridItemHolder, or the cast fails.
                    MyAppGridItemViewManager.MyAppGridItemHolder holder = (MyAppGridItemViewManager.MyAppGridItemHolder) selectedView.getTag();
                    AppItem app = holder.app;
                    app.setFavorite(!app.isFavorite());
                    // The Boolean result is not read. A failure restores the flag and redraws the
                    // grid.
                    final boolean favorite = app.isFavorite();
                    // run reads app.isFavorite() when it runs, not the captured value, so another
                    // flip before then decides what is stored.
                    new BackgroundTask<Boolean>(new Task<Boolean>() {
                        @Override
                        public Boolean run() throws Exception {
                            if (app.isFavorite()) {
                                AppsProvider.getInstance().addFavorite(app.getPackageName());
                            } else {
                                AppsProvider.getInstance().removeFavorite(app.getPackageName());
                            }
                            return true;
                        }
                    }, new RestCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // favorite is the value right after the flip, so this puts back the
                            // value from before it.
                            app.setFavorite(!favorite);
                            gridView2.invalidateViews();
                        }
                    }).execute();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Same flip and undo as the key path. Outside ALL it returns false, so the long click is not
     * consumed.
     */
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (category == MyAppsCategoryType.ALL) {
                MyAppGridItemViewManager.MyAppGridItemHolder holder = (MyAppGridItemViewManager.MyAppGridItemHolder) view.getTag();
                AppItem app = holder.app;
                app.setFavorite(!app.isFavorite());
                final boolean favorite = app.isFavorite();
                new BackgroundTask<Boolean>(new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        if (app.isFavorite()) {
                            AppsProvider.getInstance().addFavorite(app.getPackageName());
                        } else {
                            AppsProvider.getInstance().removeFavorite(app.getPackageName());
                        }
                        return true;
                    }
                }, new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        app.setFavorite(!favorite);
                        gridView2.invalidateViews();
                    }
                }).execute();
                return true;
            } else {
                return false;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // The fragment listens only while started, so favorite changes made while it is stopped
        // are not reloaded by an event.
        EventBus.getInstance().register(this, true, new ManagerEvent[]{ManagerEvent.MY_FAVORITE_APPS_CHANGED});
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getInstance().unregister(this, ManagerEvent.MY_FAVORITE_APPS_CHANGED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_myapps_grid, container, false);
        gridView2 = view.findViewById(R.id.my_apps_gridView);
        loadingSpinner = view.findViewById(R.id.my_apps_category_loading_spinner);
        ThemedTextView emptyText = view.findViewById(R.id.no_favorite_apps_text);
        emptyHolder = view.findViewById(R.id.no_favorite_apps_text_holder);

        // Text and colour of the message shown when there are no favorite apps.
        ThemeConfig config = ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_MY_APPS_NO_FAVOURITES)
                .setTextColorKey("color-text-disabled");
        ThemeHelper.applyTheme(emptyText, config);
        emptyHolder.setVisibility(View.GONE);
        // columns belongs to AbstractGridViewFragment. The key listener and AppsAdapter both read
        // it, so it must be set before either runs.
        columns = 10;
        gridView2.setNumColumns(columns);

        // The argument must name a MyAppsCategoryType constant, since Enum.valueOf throws for any
        // other name and for null.
        category = MyAppsCategoryType.valueOf(getArguments().getString("CATEGORY_TYPE"));
        gridView2.setOnKeyListener(keyListener);
        gridView2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Logger.debug("MyAppsGrid", "On onItemSelected " + i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Logger.debug("MyAppsGrid", "On onNothingSelected ");
            }
        });


        // Starting the app is the only click action. A missing package is only logged, and double
        // clicks do nothing.
        AdapterViewClickSupport.attach(gridView2, new GridClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                MyAppGridItemViewManager.MyAppGridItemHolder holder = (MyAppGridItemViewManager.MyAppGridItemHolder) view.getTag();
                AppItem app = holder.app;
                try {
                    AppsProvider.getInstance().startApp(app);
                } catch (ApplicationPackageNotFoundException e) {
                    Logger.info("Cannot start app");
                }
            }

            @Override
            public void onDoubleClick(View view, int position) {

            }
        });
        gridView2.setOnItemLongClickListener(longClickListener);
        loadApps();
        return view;
    }

    /**
     * The spinner is hidden on both success and failure. A failure leaves the grid showing its
     * previous items.
     */
    private void loadApps() {
        loadingSpinner.setVisibility(View.VISIBLE);
        new BackgroundTask<>(new Task<List<AppItem>>() {
            @Override
            public List<AppItem> run() throws Exception {
                if (category == MyAppsCategoryType.ALL) {
                    return AppsProvider.getInstance().getMyApps();
                } else {
                    return AppsProvider.getInstance().getMyFavoriteApps();
                }
            }
        }, new RestCallback<List<AppItem>>() {
            @Override
            public void onSuccess(List<AppItem> items) {
                onAppsLoaded(items);
            }


            public void onAppsLoaded(List<AppItem> items) {
                // Later loads keep the same adapter and swap only its items; the outer class can
                // write that private field. The grid width is read only when the adapter is first
                // created.
                if (gridView2.getAdapter() != null) {
                    AppsAdapter adapter = (AppsAdapter) gridView2.getAdapter();
                    adapter.items = items;
                    adapter.notifyDataSetChanged();
                } else {
                    AppsAdapter adapter = new AppsAdapter(getActivity(), items, gridView2.getWidth(), columns);
                    gridView2.setAdapter(adapter);
                }
                // The empty message belongs only to FAVORITES. An empty ALL list just shows an
                // empty grid.
                if (items.size() == 0 && category == MyAppsCategoryType.FAVORITES) {
                    emptyHolder.setVisibility(View.VISIBLE);
                } else {
                    emptyHolder.setVisibility(View.GONE);

                }
                loadingSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable error) {
                loadingSpinner.setVisibility(View.GONE);
            }
        }).execute();
    }

    @Override
    public void onEventReceived(ManagerEvent managerEvent, Event event) {
        gridView2.invalidateViews();
        loadApps();
    }

    /**
     * Items can be of any type, but getView binds only AppItem items into the cell. Positions
     * serve as item ids.
     */
    public class AppsAdapter<T> extends BaseAdapter {
        private Context context;
        private List<T> items;

        private final int columnCount;
        private final int gridWidth;

        public AppsAdapter(Context context, List<T> items, int gridViewWidth, int columnCount) {
            this.context = context;
            // gridWidth holds the whole grid width. createView receives it together with
            // columnCount.
            this.gridWidth = gridViewWidth;
            this.items = items;
            this.columnCount = columnCount;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyAppGridItemViewManager.MyAppGridItemHolder myAppGridHolder;
            // New cells come from MyAppGridItemViewManager with the grid width and column count;
            // recycled cells are reused. The holder is always read from the cell's tag.
            if (convertView == null) {
                convertView = MyAppGridItemViewManager.createView(context, parent, gridWidth, columnCount);
            }

            myAppGridHolder = (MyAppGridItemViewManager.MyAppGridItemHolder) convertView.getTag();

            Object object = items.get(position);

            // The badge listener is set again on every call. The badge's tag is the cell's holder,
            // so a click acts on the app currently bound to that cell. This flip has no failure
            // callback and is never undone.
            ImageView myAppsBadge = convertView.findViewById(R.id.my_apps_grid_app_favorite_mark);
            myAppsBadge.setTag(myAppGridHolder);
            myAppsBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyAppGridItemViewManager.MyAppGridItemHolder holder = (MyAppGridItemViewManager.MyAppGridItemHolder) view.getTag();
                    AppItem app = holder.app;
                    app.setFavorite(!app.isFavorite());
                    new BackgroundTask<Boolean>(new Task<Boolean>() {
                        @Override
                        public Boolean run() throws Exception {
                            if (app.isFavorite()) {
                                AppsProvider.getInstance().addFavorite(app.getPackageName());
                            } else {
                                AppsProvider.getInstance().removeFavorite(app.getPackageName());
                            }
                            return true;
                        }
                    }).execute();
                }
            });
            // A non-AppItem item leaves whatever content the recycled cell already had.
            if (object instanceof AppItem) {
                AppItem app = (AppItem) object;
                MyAppGridItemViewManager.bindView(convertView.getContext(), myAppGridHolder, app, category);
            }

            return convertView;
        }

    }

    /**
     * Parental lock changes need no action in this fragment.
     */
    @Override
    protected void onParentalLockChanged() {

    }
}
