/*
 * Shows one tab's search results in a grid and opens a detail dialog or player for the chosen
 * item. Once the activity exists, the tab index in the arguments picks a result list from the
 * parent search dialog. That list either fills a grid adapter, deferred until the grid can report
 * its width, or shows the no-results text. Tap, long press and the remote's confirm key all go
 * through onItemClicked, which records selectedPosition so the program detail dialog can later
 * step to neighbouring items through programProvider. Parental lock events, listened to between
 * onStart and onStop, redraw the grid.
 */
package tv.fenlebex.search;

import app.remote.keymap.RemoteKeyMap;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.content.model.ContentItem;
import tv.fenlebex.library.managers.content.model.ContentType;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.search.adapter.SearchResultsGridAdapter;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.click.AdapterViewClickSupport;
import tv.fenlebex.utils.click.GridClickListener;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.youtube.YoutubePlayer;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.video.options.ProgramDetailFragment;
import tv.fasternet.stb.R;

/**
 *  An instance of this class is shown inside SearchDialogFragment to display a
 *  grid of results for a particular selected tab.
 */
public class SearchResultsGridFragment extends AbstractFragment {
    /**
     * Static, so every instance shares one value; onCreateView overwrites it with 2 on tablets or
     * 3 otherwise, and both the key handler and the adapter rely on it.
     */
    private static int columnCount = 3;
    private GridView gridView;
    private TextView noContentView;
    private EventListener parentalListener;
    /**
     * The same array is passed to register and unregister so the listener is subscribed and
     * removed for exactly these two events.
     */
    private ManagerEvent[] parentalStates = {ManagerEvent.PARENTAL_UNLOCKED, ManagerEvent.PARENTAL_LOCKED};
    private int selectedPosition = 0;

    /**
     * Handed to ProgramDetailFragment so it can ask for the previous or next result. Each call
     * first wraps selectedPosition and then returns that item's program, or null when the
     * neighbour is a movie or YouTube item.
     */
    private ProgramDetailFragment.ProgramProvider programProvider = new ProgramDetailFragment.ProgramProvider() {
        @Override
        public Program getProgram(boolean forward) {
            moveSelection(forward);
            ContentItem result = (ContentItem) gridView.getAdapter().getItem(selectedPosition);
            if (result.getType() == ContentType.PROGRAM) {
                return result.getProgram();
            } else {
                return null;
            }
        }
    };

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Only key presses are handled; the matching key releases fall through and return
            // false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int translatedCode = RemoteKeyMap.translateKey(keyCode);
                switch (translatedCode) {
                    // remote-specific confirm key code
                    case 2031:
                    // Confirm opens the grid's currently selected item and consumes the key, so
                    // the grid does no default handling.
                    case KeyEvent.KEYCODE_ENTER:
                        onItemClicked(gridView.getSelectedItemPosition());
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Up and down move by a whole row: with 3 columns and item 4 selected, up
                        // gives 1 and down gives 7. Targets outside 0..count-1 are ignored.
                        int destinationPosition =
                                gridView.getSelectedItemPosition() + (translatedCode == KeyEvent
                                        .KEYCODE_DPAD_UP ? -columnCount : columnCount);
                        if (destinationPosition >= 0 && destinationPosition < gridView.getCount()) {
                            // With 3 columns and a 900 px tall grid, the target row is scrolled to
                            // 300 px below the top, keeping it away from the edge.
                            int scrollOffset = (gridView.getHeight() / columnCount);
                            gridView.smoothScrollToPositionFromTop(destinationPosition,
                                    scrollOffset, 0);
                        }
                        // Breaking rather than returning true lets the grid still apply its own
                        // focus change after this scroll.
                        break;
                }
            }
            return false;
        }
    };

    public SearchResultsGridFragment() {
        // Created once per fragment so onStart and onStop register and unregister the very same
        // listener object.
        parentalListener = (event, value) -> {
            onParentalChanged(event, value);
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results_grid, container, false);
        gridView = view.findViewById(R.id.gridview);
        noContentView = view.findViewById(R.id.no_content_text);

        // on tablet show only 2 columns
        columnCount = DeviceUtils.isTablet() ? 2 : 3;
        gridView.setNumColumns(columnCount);
        AdapterViewClickSupport.attach(gridView, false, new GridClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onItemClicked(position);
            }

            @Override
            public void onDoubleClick(View view, int position) {

            }
        });


        // A long press behaves exactly like a tap and is consumed by returning true.
        gridView.setOnItemLongClickListener((parent, itemView, position, id) -> {
            return onItemLongClick(parent, itemView, position, id);
        });

        gridView.setOnKeyListener(keyListener);

        ThemeHelper.applyTheme(noContentView,
                ThemeConfig.create()
                        .setTextFromKey(TextKey.BEETV_SEARCH_VIEW_NO_RESULTS));

        return view;
    }

    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClicked(position);
        return true;
    }

    private void onItemClicked(int position) {
        // Stored so programProvider steps to neighbours relative to the item the user opened.
        selectedPosition = position;
        ContentItem item = (ContentItem) gridView.getAdapter().getItem(position);
        if (item.getType() == ContentType.PROGRAM) {
            showProgramDetails(item.getProgram());
        } else if(item.getType() == ContentType.YOUTUBE) {
            if (getView() != null) {
                YoutubePlayer.play(getView().getContext(),
                        item.getYoutubeVideo().getId());
            } else {
                Logger.error("SearchResultsGridFragment",
                        "Cannot play youtube video since view is null");
            }
        } else {
            // Any type other than PROGRAM or YOUTUBE is treated as VOD: the content is fetched
            // through fetchVodContent, and the result is cast to VodContentDto and shown in the
            // VOD dialog.
            new BackgroundTask<>(() -> {
                return fetchVodContent(item);
            }, new RestCallback() {
                @Override
                public void onSuccess(Object result) {
                    showVodDialog((VodContentDto) result);
                }

                public void showVodDialog(VodContentDto content) {
                    PlayerDialogs.showVodDialog(content, getActivity());
                }
            }).execute();
        }
    }

    private static VodContentDto fetchVodContent(ContentItem item) throws Exception {
        // The item's display name is passed as the content id for the lookup.
        return VodManagerImpl.getInstance().getContentByCiId(item.getDisplayName());
    }

    private void showProgramDetails(Program program) {
        ProgramDetailFragment dialog = new ProgramDetailFragment();
        dialog.setProgram(program);
        dialog.setProgramProvider(programProvider);
        dialog.showInActivity(getActivity());
    }

    /**
     * Wraps around the adapter's item count: with 6 items, moving forward from 5 gives 0 and
     * moving back from 0 gives 5.
     */
    private void moveSelection(boolean moveNext) {
        if (moveNext) {
            selectedPosition++;
        } else {
            selectedPosition--;
        }
        if (selectedPosition < 0) {
            selectedPosition = gridView.getAdapter().getCount() - 1;
        } else if (selectedPosition > gridView.getAdapter().getCount() - 1) {
            selectedPosition = 0;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives -1. Without arguments nothing loads and both views keep their
            // layout visibility.
            int searchResultType = args.getInt("ARGS_SEARCH_RESULTS_TYPE", -1);
            loadResults(searchResultType);
        }

    }

    private void loadResults(int searchResultType) {
        // The parent fragment must be a SearchDialogFragment, since it owns the result lists for
        // every tab.
        SearchDialogFragment parentFragment = (SearchDialogFragment) getParentFragment();
        List<ContentItem> results = parentFragment.getResultsForTab(searchResultType);
        if (results == null || results.size() == 0) {
            showEmptyState();
        } else {
            // Posting delays the adapter until the grid has been laid out, so gridView.getWidth()
            // gives a real width from which the adapter sizes its cells.
            gridView.post(() -> {
                showResults(results);
            });
        }
    }

    private void showResults(List<ContentItem> results) {
        showGrid();
        SearchResultsGridAdapter adapter = new SearchResultsGridAdapter(getActivity(), results,
                gridView.getWidth(), columnCount);
        gridView.setAdapter(adapter);
    }

    private void showEmptyState() {
        noContentView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.INVISIBLE);
    }

    private void showGrid() {
        noContentView.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getInstance().register(parentalListener, true, parentalStates);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(parentalListener, parentalStates);
    }

    private void onParentalChanged(ManagerEvent event, Event value) {
        // Both lock and unlock redraw the grid, so every visible item is bound again with the
        // current parental state.
        if (event == ManagerEvent.PARENTAL_UNLOCKED || event == ManagerEvent.PARENTAL_LOCKED) {
            refreshAdapter();
        }
    }

    private void refreshAdapter() {
        // Events can arrive before the view exists or before the posted adapter has been set, so
        // both are checked.
        if(gridView != null && gridView.getAdapter() != null) {
            ((SearchResultsGridAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }

    }
}
