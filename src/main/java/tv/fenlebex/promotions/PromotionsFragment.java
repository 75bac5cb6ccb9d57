/*
 * Shows promotions in a grid that is filled from a background fetch, and opens an item's content
 * when it is clicked, double-clicked, long-clicked or chosen with a remote key. onCreateView finds
 * the views, fixes the column count and attaches the listeners. onStart shows the spinner and asks
 * PromotionsManagerImpl for the list, then either builds a PromotionsAdapter sized from the grid's
 * width or shows the empty-state text. The column count is used by the key listener, the adapter
 * sizing and isFirstRow, so onCreateView must set it before any of them run.
 */
package tv.fenlebex.promotions;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.managers.content.api.contentlist.dto.ContentItem;
import tv.fenlebex.library.managers.content.impl.PromotionsManagerImpl;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.promotions.adapter.PromotionsAdapter;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.click.AdapterViewClickSupport;
import tv.fenlebex.utils.click.GridClickListener;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class PromotionsFragment extends AbstractFragment implements FirstRowAware, KeyEventHandler {

    /**
     * Number of grid columns, set once in onCreateView. It is the step between rows for up/down
     * keys and the divisor for cell width.
     */
    private int columnCount;
    private GridView gridView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private MainActivity activity;
    /**
     * Acts only on key-down events. Up/down returns false, so the GridView still moves its own
     * selection while this listener only scrolls ahead of it.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // Remote-specific codes are mapped to standard KeyEvent codes before any
                // comparison.
                int key = RemoteKeyMap.translateKey(keyCode);
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Scroll so that the row being moved to stays in view
                    int position = gridView.getSelectedItemPosition();
                    // A row is columnCount positions long: with 3 columns, position 7 moves to 4
                    // on up and to 10 on down.
                    int nextRowPosition = key == KeyEvent.KEYCODE_DPAD_UP ? position - columnCount : position + columnCount;
                    // Moving up from the first row or down from the last row falls outside this
                    // range, so no scroll happens.
                    if (nextRowPosition >= 0 && nextRowPosition < gridView.getCount()) {
                        // The offset is the grid height divided by the column count, not the real
                        // row height. With a 600 px grid and 3 columns, the target row lands 200
                        // px below the top.
                        int rowHeight = gridView.getHeight() / columnCount;
                        gridView.smoothScrollToPositionFromTop(nextRowPosition, rowHeight, 0);
                    }
                } else if (key == 2031 || key == KeyEvent.KEYCODE_ENTER) {
                    // Remote key code 2031 or Enter opens the selected promotion
                    if (((ContentItem) gridView.getAdapter().getItem(gridView.getSelectedItemPosition())).getContentId() != null) {
                        openPromotion(((ContentItem) gridView.getAdapter().getItem(gridView.getSelectedItemPosition())).getContentId());
                    }
                    return true;
                }
            }
            // All other keys and all key-up events go on to default handling.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_promotions, container, false);
        gridView = root.findViewById(R.id.promotions_gridView);
        emptyView = root.findViewById(R.id.promotions_gridView_no_content);
        progressBar = root.findViewById(R.id.promotions_loading_spinner);

        // This must be set before onStart builds the adapter, which divides the grid width by it.
        columnCount = computeColumnCount();
        gridView.setNumColumns(columnCount);
        // Single and double clicks do the same thing: open the item only when it has a content id.
        AdapterViewClickSupport.attach(gridView, new GridClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                if (((ContentItem) gridView.getAdapter().getItem(position)).getContentId() != null) {
                    openPromotion(((ContentItem) gridView.getAdapter().getItem(position)).getContentId());
                }
            }

            @Override
            public void onDoubleClick(View view, int position) {
                if (((ContentItem) gridView.getAdapter().getItem(position)).getContentId() != null) {
                    openPromotion(((ContentItem) gridView.getAdapter().getItem(position)).getContentId());
                }
            }
        });
        // Returning true consumes the long press, so it is not also delivered as a normal click.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (((ContentItem) gridView.getAdapter().getItem(position)).getContentId() != null) {
                    openPromotion(((ContentItem) gridView.getAdapter().getItem(position)).getContentId());
                }
                return true;
            }
        });

        gridView.setOnKeyListener(keyListener);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onAttach sets this field, so the host's dashboard is shown each time the fragment
        // resumes.
        if (activity != null) {
            activity.showDashboard();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that is not MainActivity fails fast with a message that names the context.
        try {
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner is shown and the list is fetched again on every start, not just the first.
        progressBar.setVisibility(View.VISIBLE);

        new BackgroundTask<>(new Task() {
            @Override
            public List<ContentItem> run() throws Exception {
                // The result or exception from this call goes to the callback below.
                return PromotionsManagerImpl.getInstance().getContentList();
            }
        }, new RestCallback<List<ContentItem>>() {
            @Override
            public void onSuccess(List<ContentItem> promotions) {
                // Only a null list leads to the empty state. An empty but non-null list still
                // shows the grid, with zero items.
                if (promotions != null) {
                    PromotionsAdapter promotionsAdapter = new PromotionsAdapter(getActivity(), promotions,
                            gridView.getWidth(), columnCount);
                    // Hides the spinner and the empty view before the adapter is attached.
                    showGrid();
                    gridView.setAdapter(promotionsAdapter);
                } else {
                    showEmptyState();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed fetch shows the same empty state as a null result.
                showEmptyState();
            }
        }).execute();
    }

    /**
     * Both key hooks decline every key; this fragment handles keys in the grid's own listener.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean isFirstRow() {
        // Positions 0 to columnCount-1 form the top row; with 2 columns, positions 0 and 1 count.
        // A position of -1 (no selection) also counts as first row.
        return gridView.getSelectedItemPosition() < columnCount;
    }

    /**
     * Hides the spinner and the grid, then shows the no-content text in the theme's disabled
     * colour.
     */
    private void showEmptyState() {
        progressBar.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        ThemeHelper.applyTheme(emptyView, ThemeConfig.create()
                .setTextColorKey("color-text-disabled")
                .setTextFromKey(TextKey.BEETV_NO_CONTENT));
    }

    private void showGrid() {
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
    }

    private int computeColumnCount() {
        // An unsupported build gets 4 columns whatever the device type; otherwise a phone gets 3
        // and any other device gets 2.
        return DeviceUtils.isUnsupportedBuild() ? 4 : DeviceUtils.isPhone() ? 3 : 2;
    }

    private void openPromotion(long contentId) {
        // Opens the promotion through the shared content actions, using the host activity.
        ContentActions.showPromotion(contentId, getActivity());
    }
}
