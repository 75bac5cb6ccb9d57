/*
 * Shows one My TV page as a grid, either of recommended programs or of the channels in one
 * category, chosen by the arguments the pager adapter supplies. onCreateView reads those
 * arguments, starts a background load, and on success installs a ProgramGridAdapter; for channels,
 * each cell then fetches that channel's next program in its own background task. A main-looper
 * handler redraws the grid every minute between onResume and onPause. Key, click and long-click
 * listeners turn the selected cell into playback, an EPG dialog or scrolling. categoryId is shared
 * state: it is set from the arguments or by loadRecommended, and passed along whenever content is
 * played or handled.
 */
package tv.fenlebex.mytv;

import app.DensityUtils;
import app.remote.keymap.RemoteKeyMap;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.callback.GlobalLayoutCallback;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager.ChannelResultCallback;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager.ProgramGridItemHolder;
import tv.fenlebex.utils.AbstractGridViewFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.click.AdapterViewClickSupport;
import tv.fenlebex.utils.click.GridClickListener;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class MyTvGridFragment extends AbstractGridViewFragment {

    private GridView grid;
    /**
     * Passed to ContentActions on play. It stays 0 until the arguments or loadRecommended set it,
     * and becomes -1 if the argument is missing.
     */
    private long categoryId = 0;
    private Handler handler;
    private TextView emptyView;
    /**
     * This is the logical page index from the arguments, or -1 if absent. getView uses it to show
     * help only on page 0.
     */
    private int position;

    // redraws the grid every minute while the fragment is active
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            grid.invalidateViews();
            handler.postDelayed(refreshRunnable, 60000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The handler must exist before onResume first runs refreshRunnable.
        handler = new Handler(Looper.getMainLooper());
        View rootView = inflater.inflate(R.layout.fragment_mytv_grid, container, false);
        grid = rootView.findViewById(R.id.rtl_gridView);
        emptyView = rootView.findViewById(R.id.no_content_text);
        // columns is inherited: 4 on phones and unsupported builds, otherwise 3.
        columns = DeviceUtils.isUnsupportedBuild() || DeviceUtils.isPhone() ? 4 : 3;
        grid.setNumColumns(columns);
        position = getArguments().getInt("POSITION", -1);
        if (getArguments().getBoolean("RECOMMENDED", false)) {

            // The recommended page loads programs and shows them without any empty check.
            new BackgroundTask<>(() -> loadRecommended(), new RestCallback<List<Program>>() {
                @Override
                public void onSuccess(List<Program> programs) {
                    showPrograms(programs);
                }
            }

            ).execute();
        } else {

            categoryId = getArguments().getLong("CATEGORY_ID", -1);
            new BackgroundTask<>(() -> loadCategoryPrograms(), new RestCallback<List<UserChannel>>() {
                @Override
                public void onSuccess(List<UserChannel> channels) {
                    // An empty channel list shows the no-content text instead of an adapter.
                    if (channels.size() != 0) {
                        // The width passed is the grid's whole current width, along with the
                        // column count, and both are handed to the cell view factory.
                        ProgramGridAdapter adapter = new ProgramGridAdapter(MyTvGridFragment.this.getActivity(), channels, grid.getWidth(), columns);
                        grid.setAdapter(adapter);
                    } else {
                        showNoContent();
                    }

                }
            }

            ).execute();
        }

        grid.setOnKeyListener(keyListener);

        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                notifyRowSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A plain click plays the cell's program; long clicks go through longClickListener
        // instead.
        AdapterViewClickSupport.attach(grid, new GridClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ProgramGridItemHolder holder = (ProgramGridItemHolder) v.getTag();
                // Cells whose holder has no epgItem are ignored.
                if (holder.epgItem == null) {
                    return;
                }
                ContentActions.playContent(holder.epgItem, categoryId, (MainActivity) MyTvGridFragment.this.getActivity());
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        });

        grid.setOnItemLongClickListener(longClickListener);

        return rootView;
    }

    private List loadRecommended() throws Exception {

        // Runs on the background thread and points categoryId at the first category of
        // ChannelType.ALL before fetching programs. An empty category list makes get(0) throw, so
        // the load fails before the programs are requested.
        categoryId = ChannelManagerImpl.getInstance().getCategories(ChannelType.ALL).get(0).getId();
        return EpgManager.getInstance().getPrograms();


    }

    private List loadCategoryPrograms() throws Exception {

        // Runs on the background thread and uses the categoryId already read from the arguments.
        return ChannelManagerImpl.getInstance().getChannels(categoryId, true);


    }

    private void showPrograms(List<Program> programs) {
        ProgramGridAdapter adapter = new ProgramGridAdapter(getActivity(), programs, grid.getWidth(), columns);
        grid.setAdapter(adapter);
        // The help overlay is shown only after the grid has been laid out, so its coordinates are
        // real.
        HelpUtils.whenLaidOut(grid, (x, y, w, h) -> showHelpOverlay(x, y, w, h));
    }

    private void showHelpOverlay(int x, int y, int w, int h) {

        HelpUtils.showHelp((MainActivity) getActivity(), 201, new HelpConfig(x + w / 2, y + h / 2, true, HelpConfig.HorizontalAlignment.CENTER));

    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down is handled, and the listener always returns false, so the grid's own
            // navigation still runs after this.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int translatedKeyCode = RemoteKeyMap.translateKey(keyCode);
                if (translatedKeyCode == KeyEvent.KEYCODE_DPAD_UP || translatedKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // keep the row that gets the selection scrolled into view
                    int nextPosition = grid.getSelectedItemPosition();
                    // The target is one row above or below. For example, with 3 columns and item 4
                    // selected, DPAD_DOWN gives 7, and the scroll happens only if 7 is below the
                    // item count.
                    nextPosition += translatedKeyCode == KeyEvent.KEYCODE_DPAD_UP ? -columns : columns;
                    if (nextPosition >= 0 && nextPosition < grid.getCount()) {
                        // The offset from the top is the grid height divided by the column count.
                        // For example, a height of 600 with 3 columns gives 200.
                        int rowHeight = grid.getHeight() / columns;
                        grid.smoothScrollToPositionFromTop(nextPosition, rowHeight, 0);
                    }
                } else {
                    View selectedView = grid.getSelectedView();
                    if (selectedView != null) {
                        ProgramGridItemHolder holder = (ProgramGridItemHolder) selectedView.getTag();
                        // Only these two translated key codes are passed to ContentActions,
                        // together with the selected cell's program and categoryId.
                        if (translatedKeyCode == 2031 || translatedKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            ContentActions.handleAction(translatedKeyCode, holder.epgItem, categoryId, (MainActivity) MyTvGridFragment.this.getActivity());
                        }
                    }
                }

            }
            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Running the runnable here redraws the grid at once and schedules the next redraw 60000
        // ms later.
        refreshRunnable.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the self-reposting refresh while the fragment is not in the foreground.
        handler.removeCallbacks(refreshRunnable);
    }

    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ProgramGridItemHolder holder = (ProgramGridItemHolder) view.getTag();
            // The dialog opens only for cells holding a program with a program id. Returning true
            // consumes the long press; otherwise it falls through.
            if (holder.epgItem != null && holder.epgItem.getProgramId() != null) {
                PlayerDialogs.showEpgDialog(holder.epgItem, MyTvGridFragment.this.getActivity());
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onParentalLockChanged() {
        // A redraw lets each cell rebind, so parental masking is applied again.
        grid.invalidateViews();
    }

    private void showNoContent() {
        emptyView.setVisibility(View.VISIBLE);

        ThemeHelper.applyTheme(emptyView, ThemeConfig.create()
                .setTextColorKey("color-text-disabled")
                .setTextFromKey(TextKey.BEETV_NO_CONTENT));

    }

    /**
     * Items are either Program objects (recommended page) or UserChannel objects (category page).
     * Items of any other type leave the recycled cell's contents as they were.
     */
    public class ProgramGridAdapter<T> extends BaseAdapter {

        private List<T> items;
        private final int columnWidth;
        private final int columnCount;
        private Context context;

        public ProgramGridAdapter(Context context, List<T> programs, int columnWidth, final int columnCount) {
            this.context = context;
            this.columnWidth = columnWidth;
            items = programs;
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
            // Item ids are simply positions.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The help check sits inside the creation branch, so it runs only when a new cell view
            // is made, not when one is recycled.
            if (convertView == null) {
                convertView = ProgramGridItemViewManager.createView(context, parent, columnWidth, columnCount);
                // The second cell of logical page 0 shows help 201 when handleHelpSection returns
                // false. The post defers the layout wait until the next pass of the main loop.
                if (position == 1 && MyTvGridFragment.this.position == 0) {
                    if (!((MainActivity) MyTvGridFragment.this.getActivity()).handleHelpSection(HelpScreenLayout.HelpSection.WHATSON)) {
                        View finalConvertView = convertView;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                HelpUtils.whenLaidOut(finalConvertView, new GlobalLayoutCallback() {
                                    @Override
                                    public void onGlobalLayout(int x, int y, int w, int h) {
                                        HelpUtils.showHelp((MainActivity) MyTvGridFragment.this.getActivity(), 201, new HelpConfig(x + w / 2, y + h / 2, true, HelpConfig.HorizontalAlignment.CENTER));
                                    }
                                });
                            }
                        });
                    }
                }
            }
            final ProgramGridItemHolder holder = (ProgramGridItemHolder) convertView.getTag();
            final T item = items.get(position);
            if (item instanceof Program) {
                final Program program = (Program) item;
                // The title goes through parental masking before it is shown.
                holder.title.setText(ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId()));

                holder.time.setText(DensityUtils.formatTimeRange(LocalizationManager.getInstance().formatRelativeDate(program.getStartDate(), true), program.getStartDate(), program.getEndDate()));
                ProgramGridItemViewManager.bindEpg(holder, program, false, new ChannelResultCallback() {
                    @Override
                    public void onChannelLoaded(UserChannel item) {
                        // The channel name is used only when the title is still empty after
                        // binding.
                        if (org.apache.commons.lang3.StringUtils.isEmpty(holder.title.getText().toString())) {
                            holder.title.setText(item.getChannelName());
                        }
                    }
                });
            } else if (item instanceof UserChannel) {
                final UserChannel channel = (UserChannel) item;
                // Each channel cell starts its own load of that channel's next program. The task
                // is given the cell's poster view and channel id.
                new BackgroundTask<Program>(holder.poster, channel.getChannelId(), new Task<Program>() {
                    @Override
                    public Program run() throws Exception {
                        return EpgManager.getInstance().getNextProgram(channel.getChannelId());
                    }
                }, new RestCallback<Program>() {
                    @Override
                    public void onSuccess(Program program) {
                        ProgramGridItemViewManager.bindEpg(holder, program, true, new ChannelResultCallback() {
                            @Override
                            public void onChannelLoaded(UserChannel item) {
                                // Same fallback as above: the channel name fills an empty title.
                                if (org.apache.commons.lang3.StringUtils.isEmpty(holder.title.getText().toString())) {
                                    holder.title.setText(item.getChannelName());
                                }
                            }
                        });
                    }
                }
                ).execute();

            }

            return convertView;
        }
    }


}
