/*
 * Draws a grid of focusable tiles over a mosaic channel, one per channel id in the channel's EPG
 * data, and lets the remote or a tap move a selection through it and tune to the selected tile's
 * channel. showInfoBarFor stores the mosaic channel, starts a background parental-lock check and
 * builds the grid once from a "rows x columns" matrix string. selectPosition marks one tile and
 * calls showPosition, which loads that tile's next program and channel and passes the channel back
 * into showInfoBarFor. accessDenied is set by each lock check; while it is true, selection and
 * Enter-tuning are blocked, and a PARENTAL_LOCKED event re-runs the check. applyTheme must run
 * before showInfoBarFor, because it creates the tile list, finds the container and registers for
 * the event that unregisterEvents later removes.
 */
package tv.fenlebex.video;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.ChannelType2;
import tv.fenlebex.library.managers.content.api.channel.info.ChannelInfo2;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.keys.KeyCodeMapper;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.player.ChannelOverlayListener;
import tv.fenlebex.video.layouts.PlaybackProgressController;
import tv.fasternet.stb.R;

public class MosaicInfoOverlay extends LiveInfoOverlayFragment implements EventListener,
        ChannelOverlayListener {

    /**
     * Container for the generated grid; showInfoBarFor hides it when the lock check fails and
     * shows it when the check passes.
     */
    private FrameLayout mosaicLayout;
    /**
     * Index into mosaicViews of the selected tile, or -1 before any selection. Because a wrapped
     * position is never -1, the first selectPosition call always selects rather than tunes.
     */
    private int selectedIndex = -1;
    /**
     * Tiles in row-major order. Each tile's tag is the channel id string at the same index in the
     * EPG channel id list.
     */
    private List<View> mosaicViews;
    /**
     * Holds the last played channel of type MOSAIC. Per-tile channels passed to showInfoBarFor never
     * replace it.
     */
    private UserChannel channel = null;
    /**
     * Outcome of the most recent checkChannelAccess call. It starts false, so selection works
     * until a check fails.
     */
    private boolean accessDenied = false;

    @Override
    public void onEventReceived(ManagerEvent event, Event eventData) {
        super.onEventReceived(event, eventData);

        // Re-checks access for the stored mosaic channel when the lock state changes. This
        // listener leaves mosaicLayout's visibility unchanged; only accessDenied is updated,
        // inside checkChannelAccess.
        if (event == ManagerEvent.PARENTAL_LOCKED) {
                checkChannelAccess(new VisibilityListener() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onHide() {
                        // onHide runs after the asynchronous check, and channel is read again
                        // inside the background task that follows.
                        if (channel != null) {
                            new BackgroundTask<Program>(new Task<Program>() {
                                @Override
                                public Program run() throws Exception {
                                    return EpgManager.getInstance().getNextProgram(
                                            channel.getChannelId());
                                }
                            }, new RestCallback<Program>() {
                                @Override
                                public void onSuccess(Program nextProgram) {
                                    infoBarHolder.showProgram(nextProgram,
                                            PlaybackProgressController.SlideDirection.ANIMATE_NONE);
                                    updateProgramUi(nextProgram);
                                }
                            }).execute();

                        }
                    }
                });
        }
    }

    @Override
    public void unregisterEvents() {
        super.unregisterEvents();

        // Matches the registration made in applyTheme.
        EventBus.getInstance().unregister(this, ManagerEvent.PARENTAL_LOCKED);
    }

    @Override
    protected void applyTheme(View root) {
        // Makes this overlay the touch gesture handler, so its selectAtPoint turns a tap into a
        // tile selection.
        touchGestureHandler = this;

        // Must be created before showInfoBarFor runs, which calls size() on it.
        mosaicViews = new ArrayList<View>();

        mosaicLayout = root.findViewById(R.id.live_info_mosaic_layout);

        subtitlesIcon.setVisibility(View.GONE);
        EventBus.getInstance().register(this, true, ManagerEvent.PARENTAL_LOCKED);
    }

    private interface VisibilityListener {

        void onShow();

        void onHide();

    }

    /**
     * Runs the parental-lock check for the stored mosaic channel, not the current tile, on a
     * background task. A passing check reports success with true; any thrown exception counts as
     * refusal. When no mosaic channel has been stored yet, it returns at once: no callback runs
     * and accessDenied keeps its old value.
     */
    private void checkChannelAccess(final VisibilityListener listener) {
        if (channel == null) {
            return;
        }

        new BackgroundTask<Boolean>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                ContentOptionsProvider.getInstance().checkParentalLock(
                        new ContentRequest(channel.getChannelId(), MediaType2.CHANNEL));
                return true;
            }
        }, new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                accessDenied = false;
                listener.onShow();
            }

            @Override
            public void onFailure(Throwable t) {
                accessDenied = true;
                listener.onHide();
                // The base failure handling still runs after the listener has reacted.
                super.onFailure(t);
            }
        }).execute();
    }

    /**
     * Shows the mosaic channel's own next program; it is used when the grid is hidden and no tile
     * can be selected.
     */
    private void showMosaicChannelProgram() {
        new BackgroundTask<Program>(new Task<Program>() {
            @Override
            public Program run() throws Exception {
                return EpgManager.getInstance().getNextProgram(channel.getChannelId());
            }
        }, new RestCallback<Program>() {
            @Override
            public void onSuccess(Program nextProgram) {
                infoBarHolder.showProgram(nextProgram,
                        PlaybackProgressController.SlideDirection.ANIMATE_NONE);
                updateProgramUi(nextProgram);
            }
        }).execute();
    }

    @Override
    protected void showInfoBarFor(UserChannel playedChannel) {
        super.showInfoBarFor(playedChannel);

        // The access check below therefore always targets the mosaic channel, even when a tile's
        // channel arrives here from showPosition.
        if (playedChannel != null && playedChannel.getType() == ChannelType2.MOSAIC) {
            channel = playedChannel;
        }

        // Runs on every showInfoBarFor, including per-tile calls, and hides the grid while access is
        // refused.
        checkChannelAccess(new VisibilityListener() {
            @Override
            public void onShow() {
                mosaicLayout.setVisibility(View.VISIBLE);
                accessDenied = false;
            }

            @Override
            public void onHide() {
                mosaicLayout.setVisibility(View.GONE);
                accessDenied = true;
                showMosaicChannelProgram();
            }
        });

        // The grid is built only while the tile list is empty. Later calls, including the ones
        // from showPosition, skip this block.
        if (mosaicViews.size() == 0 && playedChannel.getEpgData() != null) {
            ChannelInfo2 channelInfo = playedChannel.getEpgData();

            String matrix = channelInfo.getMatrix();

            // For "3x4" the split gives ["3", "4"], so 3 rows and 4 columns. Input such as "4" or
            // "2x2x2" splits into 1 or 3 parts, is logged, and produces no grid.
            String[] matrixDimensions = matrix.split("x");

            if (matrixDimensions.length != 2) {
                Logger.error("MosaicInfoOverlayFragment", "Matrix dimensions are wrong");
                return;
            }

            int numRows = Integer.valueOf(matrixDimensions[0]);
            int numColumns = Integer.valueOf(matrixDimensions[1]);

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            int currentChannelPos = -1;
            for (int rowNumber = 1; rowNumber <= numRows; rowNumber++) {
                LinearLayout rowLayout = new LinearLayout(getActivity());
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                // Height 0 with weight 1 gives every row an equal share of the grid's height.
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1));


                for (int columnNumber = 1; columnNumber <= numColumns; columnNumber++) {
                    View view = new View(getActivity());

                    // Every tile has weight 1, so the tiles in a row share its width equally.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1);
                    view.setLayoutParams(layoutParams);


                    //set up the view look
                    GradientDrawable frameShape = new GradientDrawable();
                    frameShape.setColor(Color.TRANSPARENT);
                    // The frame is a transparent fill with a focus-coloured border whose width
                    // comes from a dimension resource.
                    frameShape.setStroke(getResources().getDimensionPixelSize(R.dimen.mosaic_border),
                            ThemeHelper.resolveColor("color-focus"));
                    StateListDrawable selector = new StateListDrawable();
                    selector.addState(new int[]{android.R.attr.state_pressed}, frameShape);
                    selector.addState(new int[]{android.R.attr.state_focused}, frameShape);
                    selector.addState(new int[]{android.R.attr.state_selected}, frameShape);
                    selector.addState(new int[]{android.R.attr.state_activated}, frameShape);
                    // A StateListDrawable uses the first state set that matches. The empty set
                    // matches every state, so it must stay last; otherwise it would hide the frame
                    // for pressed, focused, selected and activated tiles.
                    selector.addState(new int[]{}, null); // non focused state

                    ThemeHelper.setBackground(view, selector);

                    mosaicViews.add(view);
                    // The counter advances row by row. In a 2x3 grid, row 2 column 1 gets index 3,
                    // so the channel id list needs at least rows × columns entries.
                    currentChannelPos++;
                    view.setTag(channelInfo.getChannelIds().get(currentChannelPos));

                    rowLayout.addView(view);
                }

                layout.addView(rowLayout);
            }

            mosaicLayout.addView(layout);

            // Starts on the third tile. A grid with fewer than three tiles wraps this to index 0,
            // and nothing is selected while accessDenied is true.
            selectPosition(2);
        }
    }

    @Override
    public boolean handleKeyEvent(int keycode, KeyEvent event) {

        // The raw key code is first translated by the remote key map, then mapped to an internal
        // code that is compared with the standard KeyEvent constants.
        int internalKeyCode = KeyCodeMapper.map(RemoteKeyMap.translateKey(keycode));

        // Enter tunes only while access is allowed. Left and right are handled even when access is
        // denied, but selectPosition then returns without changing anything.
        if (internalKeyCode == KeyEvent.KEYCODE_ENTER && !accessDenied) {
            tuneToPosition(selectedIndex);
            return true;
        } else if (internalKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // There is no up or down handling. The grid is walked as one row-major sequence, so
            // right from the last tile of a row moves to the first tile of the next row.
            selectPosition(selectedIndex - 1);
            return true;
        } else if (internalKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            selectPosition(selectedIndex + 1);
            return true;
        }

        // The method returns true whatever the parent does, so every key counts as consumed here.
        super.handleKeyEvent(keycode, event);

        return true;
    }

    /**
     * Wraps out-of-range positions. With 6 tiles, 6 becomes 0 and -1 becomes 5. Choosing the tile
     * that is already selected tunes to it instead of reselecting it.
     */
    private void selectPosition(int position) {
        if (accessDenied) {
            return;
        }

        if (position >= mosaicViews.size()) {
            position = 0;
        } else if (position < 0) {
            position = mosaicViews.size() - 1;
        }

        //if the requested is already select request new tunning
        if (position == selectedIndex) {
            // A tap or arrow press that lands on the current tile therefore switches playback to
            // that tile's channel.
            tuneToPosition(position);
            return;
        }

        for (View view : mosaicViews) {
            if (mosaicViews.indexOf(view) == position) {
                view.setSelected(true);
                // Each new selection opens the info bar in manual mode and then loads the chosen
                // tile's program and channel.
                showInfoBar(PlayerControlsFragment.InfoBarShowMode.MANUAL);

                selectedIndex = position;
                showPosition(selectedIndex);

            } else {
                view.setSelected(false);
            }
        }

    }

    /**
     * Plays the channel whose id is in the tile's tag. Enter pressed before any tile is selected
     * passes -1, which is logged and ignored.
     */
    private void tuneToPosition(int position) {
        if (mosaicViews == null) {
            return;
        }

        if (position < 0 || position >= mosaicViews.size()) {
            Logger.error("MosaicInfoOverlayFragment", "Cannot switch to channel, position is out of view size! (position " + position + ", view size: " + mosaicViews.size());
            return;
        }
        mainActivity.playChannelById((String) mosaicViews.get(position).getTag(), PlayConfig.StartMode.NORMAL);
    }

    /**
     * Starts two independent requests, and their callbacks can arrive in either order. When the
     * channel lookup fails, showInfoBarFor is called with null.
     */
    private void showPosition(final int position) {
        // Fills the info bar with the next program on the tile's channel.
        new BackgroundTask<>(new Task() {
            @Override
            public Program run() throws Exception {
                return EpgManager.getInstance().getNextProgram((String) mosaicViews.get(position).getTag());
            }
        }, new RestCallback<Program>() {
            @Override
            public void onSuccess(Program programToPlay) {
                infoBarHolder.showProgram(programToPlay, PlaybackProgressController.SlideDirection.ANIMATE_NONE);
                updateProgramUi(programToPlay);
            }
        }).execute();


        // Fetches the tile's channel and passes it to showInfoBarFor, which updates the base info
        // bar and repeats the lock check. The grid is not rebuilt because the tile list is already
        // filled.
        new BackgroundTask<>(new Task() {
            @Override
            public UserChannel run() throws Exception {
                return ChannelManagerImpl.getInstance().getChannel((String) mosaicViews.get(position).getTag());
            }
        }, new RestCallback<UserChannel>() {
            @Override
            public void onSuccess(UserChannel channelToSet) {
                showInfoBarFor(channelToSet);
            }

            @Override
            public void onFailure(Throwable t) {
                showInfoBarFor((UserChannel) null);
            }
        }).execute();

    }

    @Override
    protected void showInfoBar(PlayerControlsFragment.InfoBarShowMode infoBarShowMode) {
        super.showInfoBar(infoBarShowMode);
    }

    @Override
    protected void hideInfoBar() {
        super.hideInfoBar();

    }


    @Override
    public boolean selectAtPoint(float x, float y) {
        // Selects the first tile that contains the point and returns false when no tile does, so
        // the caller can handle the touch.
        if (mosaicViews != null && mosaicViews.size() > 0) {
            for (View v : mosaicViews) {
                if (isPointInView(x, y, v)) {
                    selectPosition(mosaicViews.indexOf(v));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the point against the view's on-screen rectangle, so x1 and y1 must be screen
     * coordinates. Edges are excluded: a view at (100, 50) sized 200×100 accepts x strictly
     * between 100 and 300 and y strictly between 50 and 150.
     */
    public static boolean isPointInView(float x1, float y1, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        if ((x1 > viewX && x1 < (viewX + view.getWidth())) &&
                (y1 > viewY && y1 < (viewY + view.getHeight()))) {
            return true;
        } else {
            return false;
        }
    }
}
