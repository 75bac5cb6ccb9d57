/*
 * Shows channels in a vertical RecyclerView, one row per channel with its current and next
 * program, and takes over D-pad handling. bind sets the list, the time and a new adapter. The
 * adapter reads the shared channelList and timeMillis on every bind, so setDataSet followed by
 * refresh redraws new data. On up and down presses the layout reads the focused row's tag, posts a
 * focus request for the next row to the main looper and scrolls one row further. focusedPosition
 * is shared by key handling, focusCurrentDelayed, focusChildWithRetry and the long-press key.
 */
package tv.fenlebex.channelsModule;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.ProgressMinutes;
import tv.fenlebex.video.detail.format.MetadataFormatter;
import tv.fasternet.stb.R;

public class ChannelsModuleLayout extends RecyclerView {

    /**
     * Main-looper handler for every focus request. Up and down presses clear all of its pending
     * work.
     */
    private Handler handler;
    private ChannelAdapter channelAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Each entry pairs a channel with its current and next program. The adapter reads it directly,
     * so it must be set before an adapter is attached; bind sets both.
     */
    private List<Pair<UserChannel, ChannelProgramPair>> channelList;

    private long timeMillis;
    /**
     * Position of the row last focused or being focused. It starts at 0 and is updated from the
     * focused row's tag, by key moves and by focusChildWithRetry.
     */
    private int focusedPosition;
    /**
     * When true, left presses are consumed so focus cannot leave the list sideways.
     */
    private boolean lockLeft;
    /**
     * When true, right presses are consumed in the same way.
     */
    private boolean lockRight;

    public ChannelsModuleLayout(Context context) {
        super(context);
        setup(context);
    }

    public ChannelsModuleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ChannelsModuleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * All three constructors end here. setHasFixedSize tells RecyclerView that adapter changes do
     * not alter the list's own size.
     */
    private void setup(Context context) {
        setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each call creates a new adapter, so all row views are created and bound again. Up to 30
     * detached rows are cached before they are recycled.
     */
    public void bind(List<Pair<UserChannel, ChannelProgramPair>> channels, long timeMillis, boolean lockLeft, boolean lockRight) {
        this.channelList = channels;
        this.timeMillis = timeMillis;
        channelAdapter = new ChannelAdapter();
        setItemViewCacheSize(30);
        setAdapter(channelAdapter);
        this.lockLeft = lockLeft;
        this.lockRight = lockRight;
    }

    /**
     * Does nothing before the first bind. Otherwise it rebinds every row from the current
     * channelList and timeMillis.
     */
    public void refresh() {
        if (channelAdapter != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int mappedKeyCode = RemoteKeyMap.translateKey(event.getKeyCode());
        if (mappedKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT && lockRight) {
            return true;
        }
        if (mappedKeyCode == KeyEvent.KEYCODE_DPAD_LEFT && lockLeft) {
            return true;
        }
        if (mappedKeyCode == KeyEvent.KEYCODE_DPAD_UP || mappedKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (channelAdapter != null) {
                    boolean goUp = mappedKeyCode == KeyEvent.KEYCODE_DPAD_UP;
                    boolean isLastChannel = false;
                    View focusedView;
                    // With no focused child, focusedPosition keeps its last value. A focused child
                    // means the list is not empty, so the last-index check is valid.
                    if ((focusedView = layoutManager.getFocusedChild()) != null) {
                        focusedPosition = (int) focusedView.getTag();
                        if (focusedPosition == channelList.size() - 1) {
                            isLastChannel = true;
                        }
                    }

                    // At row 0 an up press returns false, so the event stays unconsumed and can be
                    // handled outside this list.
                    if (focusedPosition <= 0 && goUp) {
                        return false;
                    }

                    // At the last row a down press is consumed without moving, so focus stays on
                    // that row.
                    if (isLastChannel && !goUp) {
                        return true;
                    }

                    // Focus the new position on a later pass of the main looper
                    focusedPosition += goUp ? -1 : 1;
                    // Drops any pending focus request, including those from focusCurrentDelayed or
                    // focusChildWithRetry. During a fast run of presses only the newest target
                    // gets focused.
                    handler.removeCallbacksAndMessages(null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the target row is not laid out when this runs, no focus request
                            // is made, but focusedPosition already holds the new value.
                            View view = layoutManager.findViewByPosition(focusedPosition);
                            if (view != null) {
                                view.requestFocus();
                            }
                        }
                    });

                    // Passes scrollToPosition() the row beyond the new position in the direction of travel, only
                    // when it exists. Moving down from 4 to 5 among 10 channels passes 6.
                    if (!goUp) {
                        if (focusedPosition < channelList.size() - 1) {
                            scrollToPosition(focusedPosition + 1);
                        }
                    } else if (focusedPosition > 0) {
                        scrollToPosition(focusedPosition - 1);
                    }
                } else {
                    return false;
                }
            }
            return true;
        }
        // 2031: remote key that triggers the focused item's long click
        if (mappedKeyCode == 2031 && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Uses the stored focusedPosition rather than the current focused child. The key is
            // consumed even when that row is not on screen.
            View focusedView = layoutManager.findViewByPosition(focusedPosition);
            if (focusedView != null) {
                focusedView.performLongClick();
            }
            return true;
        }

        // Every other key, and left or right when unlocked, takes the normal RecyclerView
        // dispatch.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Requests focus for the stored position after 100 ms. If that row is not on screen then,
     * nothing happens.
     */
    public void focusCurrentDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = layoutManager.findViewByPosition(focusedPosition);
                if (view != null) {
                    view.requestFocus();
                }
            }
        }, 100);
    }

    /**
     * Does nothing while the adapter is missing or empty. Each attempt waits 250 ms, and
     * focusedPosition changes only when the row is found. Called with retry 0, it makes at most 21
     * attempts, the last about 21 × 250 = 5250 ms after the call. An up or down press cancels the
     * chain.
     */
    public void focusChildWithRetry(final int position, final int retry) {
        if (channelAdapter != null && channelAdapter.getItemCount() > 0) {
            // Retries up to 20 times until the view for the position is available
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View view = layoutManager.findViewByPosition(position);
                    if (view != null) {
                        focusedPosition = position;
                        view.requestFocus();
                    } else if (retry < 20) {
                        focusChildWithRetry(position, retry + 1);
                    }
                }
            }, 250);
        }
    }

    /**
     * Only replaces the list, and no adapter is notified. getItemCount reads the new list at once,
     * so refresh should follow to rebind the rows.
     */
    public void setDataSet(List<Pair<UserChannel, ChannelProgramPair>> value) {
        this.channelList = value;
    }

    /**
     * Inner class, so it reads the enclosing layout's channelList and timeMillis each time it
     * binds.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
        private final LayoutInflater inflater;

        public ChannelAdapter() {
            this.inflater = LayoutInflater.from(getContext());
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            bindItemView(holder, position);
        }

        @Override
        public int getItemCount() {
            return channelList.size();
        }

        public ChannelViewHolder createItemView(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            final View view = inflater.inflate(R.layout.channels_linear_layout_view_item, parent, false);
            return new ChannelViewHolder(view);
        }

        /**
         * Each view is set on both branches because holders are recycled. A view left out would
         * keep text from the channel bound there before.
         */
        public void bindItemView(ChannelViewHolder holder, int position) {
            Pair<UserChannel, ChannelProgramPair> pair = channelList.get(position);
            final UserChannel channel = pair.first;
            ChannelProgramPair channelProgramPair = pair.second;
            final Program currentProgram = channelProgramPair.getCurrentProgram();
            final Program nextProgram = channelProgramPair.getNextProgram();
            if (currentProgram != null) {
                holder.bind(currentProgram, timeMillis);
                // With an empty genre list, the line is formatted from duration and age rating
                // only. The result is parsed as HTML before it is shown.
                String currentProgramGenres = MetadataFormatter.formatMetadata(null, new MetadataFormatter.MetadataSource() {
                    @Override
                    public int getDuration() {
                        return currentProgram.getDuration();
                    }

                    @Override
                    public Integer getAgeRating() {
                        return currentProgram.getAgeRating();
                    }

                    @Override
                    public List<String> getGenres() {
                        return Collections.emptyList();
                    }
                });
                holder.currentGenres.setText(Html.fromHtml(currentProgramGenres));
                holder.currentTime.setText(LocalizationManager.getInstance().formatShortTime(currentProgram.getStartDate()));
                // The title is shown through ParentalControl.maskTitle, which also receives the
                // program and its channel id.
                holder.currentProgramName.setText(ParentalControl.maskTitle(currentProgram.getTitle(), currentProgram, currentProgram.getChannelId()));
                // The bar's maximum is the program's total minutes and its progress is the minutes
                // elapsed, both from ContentActions.getProgressMinutes.
                ProgressMinutes progress = ContentActions.getProgressMinutes(currentProgram);
                holder.progressBar.setMax(progress.totalMinutes);
                holder.progressBar.setProgress(progress.elapsedMinutes);
                // Turning the bar by 180 degrees makes it fill from the right in right-to-left
                // mode.
                if (DeviceUtils.isRtl()) {
                    holder.progressBar.setRotation(180);
                }
            } else {
                // Binding null makes clicks on this row do nothing. Only the progress is reset,
                // and the bar keeps the maximum it had before.
                holder.bind(null, timeMillis);
                holder.currentGenres.setText("");
                holder.currentTime.setText("");
                holder.currentProgramName.setText("");
                holder.progressBar.setProgress(0);
            }
            if (nextProgram != null) {
                String nextProgramGenres = MetadataFormatter.formatMetadata(null, new MetadataFormatter.MetadataSource() {
                    @Override
                    public int getDuration() {
                        return nextProgram.getDuration();
                    }

                    @Override
                    public Integer getAgeRating() {
                        return nextProgram.getAgeRating();
                    }

                    @Override
                    public List<String> getGenres() {
                        return Collections.emptyList();
                    }
                });
                holder.nextGenres.setText(Html.fromHtml(nextProgramGenres));
                holder.nextTime.setText(LocalizationManager.getInstance().formatShortTime(nextProgram.getStartDate()));
                holder.nextProgramName.setText(ParentalControl.maskTitle(nextProgram.getTitle(), nextProgram, nextProgram.getChannelId()));
            } else {
                holder.nextGenres.setText("");
                holder.nextTime.setText("");
                holder.nextProgramName.setText("");
            }
            holder.channelNumber.setText(LocalizationManager.getInstance().formatNumber(channel.getNumber()));
            holder.channelName.setText(channel.getChannelName());
            // Records the position read by dispatchKeyEvent when a row has focus.
            holder.setPosition(position);
            // The callback sets the loaded drawable on the ImageView it is given.
            channel.loadIcon(holder.channelIcon, new ImageCallback() {
                @Override
                public void onLoaded(BitmapDrawable drawable, ImageView imageView) {
                    imageView.setImageDrawable(drawable);
                }

            });
        }
    }
}
