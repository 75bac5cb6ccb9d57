package tv.fenlebex.video.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import app.remote.keymap.RemoteKeyMap;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tv.fenlebex.video.adapters.PagedBaseAdapter;

/**
 * Custom infinitely-scrolling {@see StickyListHeadersListView}
 */
public class InfiniteStickyHeaderListView extends StickyListHeadersListView implements PagedListLayout {

    /**
     * Represents the state of page load for the list view
     */
    private static enum LoadState {

        /**
         * The user has scrolled to the top and a new page is being loaded.
         */
        LOADING_TOP,
        /**
         * The user has scrolled to the bottom and a new page is being loaded
         * (the {@see scrollToPosition} method has not been called yet).
         */
        LOADING_BOTTOM,
        /**
         * The list is scrolled somewhere between the first and the last item.
         */
        NEUTRAL;
    }

    /**
     * Current {@see LoadState state} of this list view
     */
    private LoadState loadState = LoadState.LOADING_TOP;
    /**
     * Current {@see LoadState state} of the scrolling
     */
    private LoadState scrollState = LoadState.NEUTRAL;
    /**
     * {@see OnKeyListener} which is called first on key events
     */
    private OnKeyListener keyListener = null;
    /**
     * Whether the loading view is shown or not
     */
    private boolean loadingShown = false;


    /**
     * Whether scroll events may trigger loading a new page
     */
    protected boolean loadingEnabled = false;

    /**
     * Reference to the adapter used by this list for the infinite scrolling
     */
    private PagedBaseAdapter adapter;
    /**
     * Reference to the loading view used for showing that a new page is being loaded
     */
    private View loadingView;
    /**
     * {@see OnScrollListener} used for determining whether we're reaching the limits of
     * the currently loaded page.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // This local adapter shadows the field, and comes from getAdapter at every scroll
            // event.
            PagedBaseAdapter adapter = (PagedBaseAdapter) getAdapter();
            if (adapter == null) {
                return;
            }

            if (!loadingEnabled) {
                // A page is currently being loaded, nothing else to do
                return;
            }

            LoadState newState;
            // The top check runs first. A list that shows its first and last item together, such
            // as 5 items all visible, counts as LOADING_TOP.
            if (firstVisibleItem == 0) {
                // We scrolled to the first item, thus we need to load the previous page
                newState = LoadState.LOADING_TOP;
            } else if (firstVisibleItem + visibleItemCount == getCount()) {
                // We scrolled to the last item, thus we need to load the next page
                newState = LoadState.LOADING_BOTTOM;
            } else {
                // Going back to NEUTRAL lets the same edge trigger a new load after the list has
                // left it.
                scrollState = LoadState.NEUTRAL;
                return;
            }

            if (newState != scrollState) {
                // Only react when the state actually changed, since this event
                // is called repeatedly while the list stays at the same edge
                disableLoadingMode();
                setLoadState(newState);
                if (newState == LoadState.LOADING_TOP) {
                    adapter.loadPreviousDay();
                } else {
                    adapter.loadNextDay();
                }
                // scrollState is recorded after the load call, so repeated events at this edge are
                // ignored until the list leaves it.
                scrollState = newState;
            }
        }
    };

    /**
     * Simple constructor who passes the parameters on to the superclass.
     */
    public InfiniteStickyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Simple constructor who passes the parameters on to the superclass.
     */
    public InfiniteStickyHeaderListView(Context context) {
        this(context, null);
    }

    /**
     * Simple constructor who passes the parameters on to the superclass.
     */
    public InfiniteStickyHeaderListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Disables the loading mode, so that we are not going to process
     * any other events regarding the infinite scrolling. For example used
     * while scrolling to a certain position in the currently loaded page
     * when manually scrolling.
     */
    public void disableLoadingMode() {
        loadingEnabled = false;
    }

    /**
     * Enables the loading mode, so that we can process events regarding
     * infinite scrolling again
     */
    public void enableLoadingMode() {
        loadingEnabled = true;
    }

    /**
     * Set the view used while loading a new page
     */
    public void setLoadingView(View view) {
        loadingView = view;
    }

    /**
     * Dynamically show the loading view while a new page is being loaded
     */
    private void showLoadingView(View view, LoadState state) {
        if (view == null) {
            return;
        }

        // loadingShown pairs each show with a single hide, so repeated calls do nothing until the
        // matching hide.
        if (!loadingShown) {
            if (state == LoadState.LOADING_TOP) {
                addHeaderView(view);
            } else {
                addFooterView(view);
            }
            loadingShown = true;
        }
    }

    /**
     * Dynamically hide the loading view again
     */
    private void hideLoadingView(View view, LoadState state) {
        if (view == null) {
            return;
        }

        if (loadingShown) {
            if (state == LoadState.LOADING_TOP) {
                removeHeaderView(view);
            } else {
                removeFooterView(view);
            }
            loadingShown = false;
        }
    }

    /**
     * Set the {@see PagedBaseAdapter} as content adapter to the sticky header list view.
     * <p/>
     * Will also register a {@see OnScrollListener} to the list view.
     */
    public <T extends PagedBaseAdapter & StickyListHeadersAdapter> void setAdapter(T adapter) {
        this.adapter = adapter;
        // The adapter receives this view as its PagedListLayout.
        this.adapter.setListener(this);

        // The scroll listener is removed while the adapter is swapped, so scroll events raised
        // meanwhile cannot start page loads. It is added back below.
        setOnScrollListener(null);

        // An empty view is shown while the adapter is set and removed afterwards
        View view = new View(getContext());
        showLoadingView(view, LoadState.LOADING_TOP);

        super.setAdapter(adapter);

        // This leaves loadingShown false, so the first real loading view can be shown later.
        hideLoadingView(view, LoadState.LOADING_TOP);

        setOnScrollListener(scrollListener);

        // setOnKeyListener only stores the listener, and it is reached through wrappedKeyListener
        // on the wrapped list.
        getWrappedList().setOnKeyListener(wrappedKeyListener);
    }

    public int getSelectedItemPosition() {
        return getWrappedList().getSelectedItemPosition();
    }

    /**
     * Wrapped version of the {@see keyListener} which moves the selection up or down
     * itself when the key was not handled by {@see keyListener}
     */
    private OnKeyListener wrappedKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // When no listener was set, the key counts as not handled by it.
            boolean handled = keyListener != null && keyListener.onKey(v, keyCode, event);

            if (!handled && event.getAction() == KeyEvent.ACTION_DOWN) {
                keyCode = RemoteKeyMap.translateKey(keyCode);

                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    int selectedPosition = getSelectedItemPosition();

                    if (selectedPosition == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Already at the first item, moving up is not handled here
                        return false;
                    }

                    int newSelected = selectedPosition + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);

                    // Moving down is clamped to the last item. With 10 items and 9 selected, 10
                    // becomes 9.
                    if (newSelected > getCount() - 1) {
                        newSelected = getCount() - 1;
                    }

                    // This is half the list height, the same offset that setSelection uses.
                    int offset = InfiniteStickyHeaderListView.this.getHeight() / 2;

                    if (loadingEnabled) {
                        InfiniteStickyHeaderListView.this.smoothScrollToPositionFromTop(newSelected, offset, 0);
                    } else if (newSelected > InfiniteStickyHeaderListView.this.getLastVisiblePosition()) {
                        return true;
                    } else {
                        return false;
                    }
                }

                return false;
            }

            // This is reached when the key was handled or is not a down event. The result of
            // the outer listener is reported.
            return handled;
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void scrollToPosition(int position) {
        hideLoadingView(loadingView, loadState);
        // A position of 0 or less re-positions nothing. It only hides the loading view and enables
        // loading again.
        if (position > 0) {
            // After a top load, position items sit above the old ones, so their indices shift. For
            // example, selected 2 with 24 rows added above becomes 26. Bottom loads keep the
            // indices unchanged.
            int scroll = loadState == LoadState.LOADING_TOP ? position : 0;

            // Get currently selected position
            // If loaded above, apply offset accordingly
            int selectedPosition = getSelectedItemPosition();
            selectedPosition = selectedPosition + scroll;

            // Keep the checked item, shifted by the loaded offset,
            // to restore it after the data has changed
            final int selectedItemPosition = getCheckedItemPosition() + scroll;

            adapter.notifyDataSetChanged();

            // Scroll to the right position again
            setSelection(selectedPosition);

            // This is deferred to a later main-thread message, after notifyDataSetChanged and
            // setSelection have returned.
            post(new Runnable() {
                @Override
                public void run() {
                    setItemChecked(selectedItemPosition, true);
                }
            });
        }

        // Loading is re-enabled on every call, whatever the position.
        enableLoadingMode();
    }

    /**
     * Set the {@see LoadState} of the current list view
     */
    public void setLoadState(LoadState newState) {
        // Disabling first stops scroll events during the load from requesting another page.
        disableLoadingMode();
        loadState = newState;
        showLoadingView(loadingView, loadState);
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        // super is not called, so the listener is only reached through wrappedKeyListener.
        keyListener = l;
    }

    @Override
    public void setSelection(int position) {
        // Before layout the height is 0 and the centered offset is unknown. A plain selection is
        // made, and centering is applied once after the next global layout.
        if (getHeight() != 0) {
            // For example, a height of 600 places the selected row's top 300 px below the list
            // top.
            setSelectionFromTop(position, getHeight() / 2);
        } else {
            super.setSelection(position);

            getWrappedList().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    setSelectionFromTop(getSelectedItemPosition(), getHeight() / 2);
                }
            });
        }
    }
}
