/*
 * Abstract base for a dialog that shows one recording and the actions a user can take on it.
 * onItemSelected fills the inherited description, image, channel, duration and time views from a
 * RecordingItem, then calls loadProgramOptions to build the action buttons. Each lookup and server
 * call runs as a BackgroundTask paired with a RestCallback, and the callback updates the inherited
 * views and overlays. The action listeners call ContentManager and then reload the actions, close
 * the dialog or show an error. contentId keeps the last selected recording for flinging, and
 * subclasses can override the empty onSeriesDeleted and refreshButtons hooks.
 */
package tv.fenlebex.video.options;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.DensityUtils;
import tv.fenlebex.video.VodInfoOverlay;
import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingContentProvider;
import tv.fenlebex.fling.FlingInfo;
import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.managers.events.RecordingEvent;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ContentSharingIntents;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.layouts.ClickAction;
import tv.fenlebex.video.playback.PlayConfig.StartMode;

/**
 * Recording options dialog.
 */
public abstract class RecordingOptionsBase extends AbstractProgramOptionsAppDialogFragment {

    /**
     * ID of the selected recording.
     */
    protected String contentId = null;

    /**
     * Handle item selected event.
     *
     * @param item Recording item
     */
    protected void onItemSelected(final RecordingItem item) {
        //Save content ID:
        this.contentId = item.getRecordingId();

        //Clear description:
        if ( this.contentDescriptionTitle != null ) {
            // contentDescriptionTitle can be absent from the layout, so it is null-checked, while
            // contentDescription is used directly and must be present.
            this.contentDescriptionTitle.setVisibility(View.GONE);
        }
        // Clearing first means a recording whose program lookup gives nothing shows no text,
        // instead of the previous item's description.
        this.contentDescription.setText("");

        // Only non-instant recordings look up their EPG program by item.getProgramId(). Instant
        // recordings get the placeholder image and no description.
        if ( item.getRecordingType() != RecordingType.INSTANT ) {
            //Load program description:
            new BackgroundTask<>(
                new Task<Program>() {
                    @Override public Program run() throws Exception {
                        // The Program returned here is what handleProgram receives through the
                        // paired RestCallback.
                        return loadProgram();
                    }
                    public Program loadProgram() throws Exception {
                        // Uses getCurrentProgram with the recording's program ID. The share action
                        // below uses getProgram instead.
                        return EpgManager.getInstance().getCurrentProgram(item.getProgramId());
                    }
                },
                new RestCallback<Program>() {
                    @Override
                    public void onSuccess(Program program) {
                        handleProgram(program);
                    }
                    public void handleProgram(Program program) {
                        // A null program leaves the description empty and the image unchanged. The
                        // description title is shown only when the masked text passes
                        // StringUtils.isNotEmpty.
                        if ( program != null ) {
                            //Show description:
                            final String description = ParentalControl.maskTitle(program.getDescription(), program, program.getChannelId());
                            // An empty masked description leaves the title hidden, as set in
                            // onItemSelected, and the text empty.
                            if ( StringUtils.isNotEmpty(description) ) {
                                if ( contentDescriptionTitle != null ) {
                                    contentDescriptionTitle.setVisibility(View.VISIBLE);
                                }
                                contentDescription.setText(description);
                            }

                            //Show image:
                            program.loadImage(contentImage, new ImageCallback() {
                                // Only the single-argument onLoaded is overridden, so the image
                                // always goes to the contentImage field.
                                @Override
                                public void onLoaded(BitmapDrawable image) {
                                    // However late the artwork comes, a locked programme keeps
                                    // the lock icon.
                                    contentImage.setImageDrawable(ParentalControl.isContentLocked(program, program.getChannelId())
                                            ? ThemeHelper.getBitmapDrawable(ImageType.LOCKED_CONTENT) : image);
                                }
                            });
                        }
                    }
                }
            ).execute();
        } else {
            //Set default image:
            this.contentImage.setImageDrawable(ThemeHelper.getBitmapDrawable(ImageType.RECORDING_PLACEHOLDER));
        }

        //Load channel:
        new BackgroundTask<>(
            new Task<UserChannel>() {
                @Override public UserChannel run() throws Exception {
                    // The channel lookup runs as its own task, independent of the program lookup
                    // above, so the two callbacks can finish in either order.
                    return loadChannel();
                }
                public UserChannel loadChannel() throws Exception {
                    // Looked up by the item's channel ID. The channel's own ID is saved into
                    // currentChannelId in the callback.
                    return ChannelManagerImpl.getInstance().getChannel(item.getChannelId());
                }
            },
            new RestCallback<UserChannel>() {
                @Override
                public void onSuccess(UserChannel channel) {
                    handleChannel(channel);
                }
                public void handleChannel(UserChannel channel) {
                    // A null channel leaves currentChannelId, the channel views and the title
                    // untouched, so contentTitle is set only when the channel is found.
                    if ( channel != null ) {
                        //Save channel ID:
                        currentChannelId = channel.getChannelId();

                        //Show lock icon if the channel is locked:
                        if ( ParentalControl.isContentLocked(channel, channel.getChannelId()) ) {
                            // Replaces whatever image is shown at this point, including the
                            // recording placeholder set for instant recordings.
                            contentImage.setImageDrawable(ThemeHelper.getBitmapDrawable(ImageType.LOCKED_CONTENT));
                        }

                        //Show channel name:
                        channelNameView.setText(channel.getChannelName());

                        //Show channel number:
                        channelNumberView.setText(LocalizationManager.getInstance().formatNumber(channel.getNumber()));

                        //Show channel icon:
                        if ( channelImageView != null ) {
                            // Skipped when the layout has no channel icon view.
                            channel.loadIcon(channelImageView, new ImageCallback() {
                                @Override
                                public void onLoaded(BitmapDrawable image, ImageView imageView) {
                                    // The check is on the view passed back, but the drawable is
                                    // set on the channelImageView field.
                                    if ( imageView != null ) {
                                        channelImageView.setImageDrawable(image);
                                    }
                                }
                            });
                        }

                        //Show title:
                        contentTitle.setText(ParentalControl.maskTitle(item.getTitle(), item, item.getChannelId()));
                    }
                }
            }
        ).execute();

        //Show program duration:
        this.contentProperties.setText(VodInfoOverlay.formatDuration((int) (item.getDuration() / 1000)));

        //Show START and END time:
        if ( this.dateTimeView != null ) {
            // Skipped when the layout has no date view. The label combines a relative date for the
            // start with the start and end values of the item.
            this.dateTimeView.setText(DensityUtils.formatTimeRange(
                LocalizationManager.getInstance().formatRelativeDate(item.getStart(), true),
                item.getStart(),
                item.getEnd()
            ));
        }

        //Load actions:
        loadProgramOptions(item, false);
    }

    /**
     * Called after a recorded series was deleted.
     */
    protected void onSeriesDeleted() {
    }

    /**
     * Load and show the available actions for a recording.
     *
     * @param item          Recording item
     * @param disableArrows Make arrows non-focusable while the actions are loading
     */
    private void loadProgramOptions(final RecordingItem item, final boolean disableArrows) {
        //Make arrows non-focusable while the actions are loading:
        if ( disableArrows && this.arrowLeftView != null ) {
            // Only the left arrow is null-checked, so a layout with a left arrow must also have a
            // right arrow.
            this.arrowLeftView.setFocusable(false);
            // Keeps focus from jumping to the arrows while the container is empty and reloading.
            this.arrowRightView.setFocusable(false);
        }

        //Clear container:
        this.actionsContainer.clear();

        //Request focus:
        this.contentTitle.requestFocus();

        //Hide container:
        this.actionsContainer.setVisibility(View.GONE);
        // The loading animation stays up until applyActions hides it once the actions arrive.
        this.actionsLoadingAnimation.setVisibility(View.VISIBLE);

        //Find content options:
        new BackgroundTask<>(
            new Task<List<ContentAction>>() {
                @Override public List<ContentAction> run() throws Exception {
                    // The list returned here is what applyActions receives.
                    return loadActions();
                }
                public List<ContentAction> loadActions() {
                    // Actions are found by recording ID and ordered by a ContentOrderSorter before
                    // any buttons are built.
                    return ContentOptionsProvider.getInstance().findContent(item.getRecordingId(), new ContentOrderSorter());
                }
            },
            new RestCallback<List<ContentAction>>() {
                @Override
                public void onSuccess(List<ContentAction> contentActions) {
                    applyActions(contentActions);
                }
                // On failure only the arrows are restored, and only when this load had disabled
                // them.
                @Override
                public void onFailure(Throwable error) {
                    //Make arrows focusable again in case they were disabled:
                    if ( disableArrows && RecordingOptionsBase.this.arrowLeftView != null ) {
                        RecordingOptionsBase.this.arrowLeftView.setFocusable(true);
                        RecordingOptionsBase.this.arrowRightView.setFocusable(true);
                    }
                }
                // Turns each ContentAction into a ClickAction with its listener, shows or hides
                // the container, then settles focus and restores the arrows.
                public void applyActions(List<ContentAction> contentActions) {
                    //Set content type:
                    actionsContainer.setContentType(PageSourceType.RECORDING);

                    // Collects the buttons in the order the actions came back, so the sorter's
                    // order becomes the button order.
                    final ArrayList<ClickAction> clickActions = new ArrayList<>();
                    // ORed across every action handled by the default branch, so one bound
                    // parental action is enough to make it true.
                    boolean hasParentalAction = false;

                    //Setup actions:
                    for ( ContentAction action : contentActions ) {
                        // Each action in the list yields at most one ClickAction. Any action not
                        // named below falls through to bindParentalAction.
                        switch ( action ) {
                            case PLAY:
                                //Setup play action:
                                clickActions.add(new ClickAction(action, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ((MainActivity) getActivity()).playRecording(item.getRecordingId(), null, StartMode.NORMAL);
                                    }
                                }));
                                break;

                            case DELETE_RECORDING:
                                // Stops this single recording. See createDeleteRecordingListener.
                                clickActions.add(new ClickAction(action, createDeleteRecordingListener(item)));
                                break;

                            case SAVE_EPISODE:
                                // Runs the save call and reloads the actions on success. See
                                // createSaveEpisodeListener.
                                clickActions.add(new ClickAction(action, createSaveEpisodeListener(item)));
                                break;

                            // The braces scope applicationContext to this case, since a switch
                            // shares one scope across its cases.
                            case SHARE: {
                                // Taken once, while the buttons are built, and reused for the
                                // toast, so the later click does not call getActivity() to get a
                                // context.
                                final Context applicationContext = getActivity().getApplicationContext();
                                clickActions.add(new ClickAction(action, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // For instant recordings the share button exists but a
                                        // click does nothing.
                                        if ( item.getRecordingType() != RecordingType.INSTANT ) {
                                            //Show loading overlay:
                                            actionLoadingOverlay.show();

                                            //Find program:
                                            new BackgroundTask<>(
                                                new Task<Pair<Program, UserChannel>>() {
                                                    @Override public Pair<Program, UserChannel> run() throws Exception {
                                                        // The Pair returned here is what handleShareResult
                                                        // receives.
                                                        return loadShareData();
                                                    }
                                                    public Pair<Program, UserChannel> loadShareData() throws Exception {
                                                        // The program and the channel are fetched in one
                                                        // task so the callback gets both together. Either
                                                        // can be null.
                                                        Program program = EpgManager.getInstance().getProgram(item.getProgramId());
                                                        UserChannel channel = ChannelManagerImpl.getInstance().getChannel(item.getChannelId());
                                                        return new Pair<>(program, channel);
                                                    }
                                                },
                                                new RestCallback<Pair<Program, UserChannel>>() {
                                                    @Override
                                                    public void onSuccess(Pair<Program, UserChannel> pair) {
                                                        handleShareResult(pair);
                                                    }
                                                    // The overlay is hidden first in every case. If
                                                    // either half of the pair is null, nothing else
                                                    // happens and no message is shown.
                                                    public void handleShareResult(Pair<Program, UserChannel> pair) {
                                                        //Hide loading overlay:
                                                        actionLoadingOverlay.hide();

                                                        //Handle program:
                                                        if ( pair.first != null && pair.second != null ) {
                                                            //Build intent:
                                                            Intent intent = ContentSharingIntents.buildProgramShareIntent(pair.first, pair.second, null);
                                                            // A null intent means no share intent could be built
                                                            // for this program, and the user sees a long toast
                                                            // with the translated message instead of the
                                                            // chooser.
                                                            if (intent != null) {
                                                                //Show selector:
                                                                startActivity(Intent.createChooser(intent, null));
                                                            } else {
                                                                //Show error message:
                                                                Toast.makeText(applicationContext, LocalizationManager.getInstance().translate(TextKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey()), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    }
                                                    // Hides the overlay shown before the request, then
                                                    // passes the error on to the base RestCallback
                                                    // handling.
                                                    @Override
                                                    public void onFailure(Throwable error) {
                                                        actionLoadingOverlay.hide();
                                                        super.onFailure(error);
                                                    }
                                                }
                                            ).execute();
                                        }
                                    }
                                }));
                            }
                            // The break sits after the braced block that closes the SHARE case.
                            break;

                            case DELETE_RECORDED_SERIES:
                                // Removes the whole recorded series for the item's series and
                                // channel, not just this recording.
                                clickActions.add(new ClickAction(action, createDeleteRecordedSeriesListener(item)));
                                break;

                            case SUSPEND_SERIES_RECORDING:
                                // false asks ContentManager to suspend the series recording.
                                clickActions.add(new ClickAction(action, createSeriesRecordingListener(item, false)));
                                break;

                            case RESUME_SERIES_RECORDING:
                                // true asks ContentManager to resume the series recording.
                                clickActions.add(new ClickAction(action, createSeriesRecordingListener(item, true)));
                                break;

                            case FLING:
                                clickActions.add(new ClickAction(action, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The provider is asked for its FlingInfo only when the
                                        // fling starts, so it uses the contentId current at that
                                        // moment rather than at bind time.
                                        flingLayerLayout.startFling(new FlingContentProvider() {
                                            @Override
                                            public FlingInfo getFlingContentInfo() {
                                                return getContentFlingInfo();
                                            }
                                        });
                                    }
                                }));
                                break;

                            default:
                                // Actions with no case above go to bindParentalAction, which works
                                // on actionsContainer directly rather than adding to clickActions.
                                hasParentalAction |= bindParentalAction(action, actionsContainer);
                                break;
                        }
                    }

                    //Hide progressbar:
                    actionsLoadingAnimation.setVisibility(View.GONE);

                    //Add actions to container:
                    if ( contentActions.size() > 0 || hasParentalAction ) {
                        // The container is shown whenever any action came back, even if none
                        // became a ClickAction. For example, a list of only parental actions adds
                        // an empty clickActions list and still shows the container.
                        actionsContainer.addOptions(clickActions);
                        actionsContainer.setVisibility(View.VISIBLE);
                    } else {
                        // An empty action list keeps the container hidden, as loadProgramOptions
                        // left it.
                        actionsContainer.setVisibility(View.GONE);
                    }

                    //Request focus:
                    actionsContainer.requestFocus();

                    //Check if the actions container does not have any actions:
                    if ( !actionsContainer.hasActions() ) {
                        //If there are no actions, then move the focus to content description if it's available:
                        if ( contentDescriptionContainer != null ) {
                            // With no actions to focus, focus falls back to the description
                            // container, if the layout has one.
                            contentDescriptionContainer.requestFocus();
                        }
                    }

                    //Make arrows focusable again in case they were disabled:
                    if ( disableArrows && RecordingOptionsBase.this.arrowLeftView != null ) {
                        // Restored only after focus has been placed, so the arrows cannot take
                        // focus while the buttons are still being built.
                        RecordingOptionsBase.this.arrowLeftView.setFocusable(true);
                        RecordingOptionsBase.this.arrowRightView.setFocusable(true);
                    }
                }
            }
        ).execute();
    }

    /**
     * Create delete recording button listener.
     *
     * @param item Recording item
     *
     * @return On-click listener
     */
    private View.OnClickListener createDeleteRecordingListener(final RecordingItem item) {
        // Each click starts a new stop-recording request. Nothing here blocks a second click while
        // one is running.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BackgroundTask<>(
                    new Task<Boolean>() {
                        @Override public Boolean run() throws Exception {
                            return deleteRecording();
                        }
                        public Boolean deleteRecording() throws Exception {
                            // The task returns true whenever stopRecording does not throw. Any
                            // exception goes to onFailure.
                            ContentManager.getInstance().stopRecording(item.getRecordingId());
                            return true;
                        }
                    },
                    new RestCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            handleResult(result);
                        }
                        // A failed request shows the same remove error as a false result.
                        @Override
                        public void onFailure(Throwable error) {
                            //Display error message:
                            showError(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                        }
                        public void handleResult(Boolean result) {
                            // On success the order is: start the overlay, run the refreshButtons
                            // hook, schedule the close, then dispatch the event.
                            if ( result ) {
                                //Show action overlay:
                                startActionOverlay();

                                //Refresh buttons:
                                refreshButtons();

                                //Close dialog:
                                closeDelayed();

                                //Notify about the deleted recording:
                                RecordingEvent event = new RecordingEvent(item.getChannelId(), item.getRecordingId(), item.getRecordingType());
                                // Other listeners get the channel ID, the recording ID and the
                                // recording type of the deleted item through the EventBus.
                                EventBus.getInstance().dispatch(ManagerEvent.RECORDING_DELETED, event);
                            } else {
                                //Display error message:
                                showError(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                            }
                        }
                    }
                ).execute();
            }
        };
    }

    /**
     * Create save button listener.
     *
     * @param item Recording item
     *
     * @return On-click listener
     */
    private View.OnClickListener createSaveEpisodeListener(final RecordingItem item) {
        // Each click starts a new request built from the same captured item.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BackgroundTask<>(
                    new Task<Boolean>() {
                        @Override public Boolean run() throws Exception {
                            return saveEpisode();
                        }
                        public Boolean saveEpisode() throws Exception {
                            // The save goes through ContentManager.playRecording with the
                            // recording ID, and true is returned whenever that call does not
                            // throw.
                            ContentManager.getInstance().playRecording(item.getRecordingId());
                            return true;
                        }
                    },
                    new RestCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            handleResult(result);
                        }
                        @Override
                        public void onFailure(Throwable error) {
                            //Display error message:
                            showError(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                        }
                        public void handleResult(Boolean result) {
                            // On success the actions reload with disableArrows set, so the arrows
                            // cannot take focus until the new buttons are in place. refreshButtons
                            // runs right after the reload starts.
                            if ( result ) {
                                //Hide action overlay:
                                hideActionOverlay();

                                //Reload actions:
                                loadProgramOptions(item, true);

                                //Refresh buttons:
                                refreshButtons();
                            } else {
                                //Display error message:
                                showError(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                            }
                        }
                    }
                ).execute();
            }
        };
    }

    /**
     * Create delete recorded series button listener.
     *
     * @param item Recording item
     *
     * @return On-click listener
     */
    private View.OnClickListener createDeleteRecordedSeriesListener(final RecordingItem item) {
        // Deletes the series recording of the item's series and channel. On success it reloads the
        // actions and runs onSeriesDeleted.
        return new View.OnClickListener() {
            // Each click sends a separate series delete for the item's series UID and channel ID.
            @Override
            public void onClick(View v) {
                new BackgroundTask<>(
                    new Task<Boolean>() {
                        @Override public Boolean run() throws Exception {
                            return recordSeries();
                        }
                        public Boolean recordSeries() throws Exception {
                            ContentManager.getInstance().deleteRecording(item.getSeriesUid(), item.getChannelId());
                            // true is returned whenever deleteRecording does not throw. Any
                            // exception goes to onFailure.
                            return true;
                        }
                    },
                    new RestCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            handleResult(result);
                        }
                        @Override
                        public void onFailure(Throwable error) {
                            //Display error message:
                            showError(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                        }
                        public void handleResult(Boolean result) {
                            // On success the order is: start the overlay, reload the actions, run
                            // the onSeriesDeleted hook, then dismiss the dialog 1250 ms later.
                            if ( result ) {
                                //Show action overlay:
                                startActionOverlay();

                                //Reload actions:
                                loadProgramOptions(item, true);

                                //Implementation method:
                                onSeriesDeleted();

                                //Hide dialog after a delay:
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted to the main looper, so the dismiss runs on the UI
                                        // thread after the delay.
                                        dismiss();
                                    }
                                }, 1250);
                            } else {
                                //Display error message:
                                showError(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                            }
                        }
                    }
                ).execute();
            }
        };
    }

    /**
     * Create suspend or resume series recording button listener.
     *
     * @param item    Recording item
     * @param resume  Resume recording flag
     *
     * @return On-click listener
     */
    protected View.OnClickListener createSeriesRecordingListener(final RecordingItem item, final boolean resume) {
        // The same listener type serves both buttons. resume is true for resume and false for
        // suspend, and it is passed straight to updateRecordingState.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show action overlay:
                showActionOverlay();

                //Set recording state:
                new BackgroundTask<>(
                    new Task<Boolean>() {
                        @Override public Boolean run() throws Exception {
                            return setRecordingState();
                        }
                        public Boolean setRecordingState() throws Exception {
                            // The state change applies to the item's series UID on its channel.
                            // true is returned whenever the call does not throw.
                            ContentManager.getInstance().updateRecordingState(item.getSeriesUid(), item.getChannelId(), resume);
                            return true;
                        }
                    },
                    new RestCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            handleResult(result);
                        }
                        public void handleResult(Boolean result) {
                            // A true result hides the overlay and reloads the actions with the
                            // arrows disabled, so the suspend and resume buttons swap to match the
                            // new state.
                            if ( result ) {
                                //Hide action overlay:
                                hideActionOverlay();

                                //Reload actions:
                                loadProgramOptions(item, true);
                            }
                        }
                        // A failed state change shows the trigger-action error rather than the
                        // remove-record error used by the delete listeners.
                        @Override
                        public void onFailure(Throwable error) {
                            //Display error message:
                            showError(TextKey.BEETV_CONTENT_OPTION_TRIGGER_ACTION_ERROR);
                        }
                    }
                ).execute();
            }
        };
    }

    /**
     * Get fling content info.
     *
     * @return Fling content info
     */
    @Override
    protected FlingInfo getContentFlingInfo() {
        // Uses the ID saved by the last onItemSelected call, which is null before any item has
        // been selected, with the media type set to RECORDING.
        return new FlingInfo(this.contentId, MediaType2.RECORDING, null);
    }

    /**
     * Called after a recording was deleted or an episode was saved.
     */
    protected void refreshButtons() {
    }
}
