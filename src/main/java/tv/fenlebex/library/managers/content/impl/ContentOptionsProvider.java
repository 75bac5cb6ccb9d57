/*
 * Decides which actions the user interface may offer for a video-on-demand item, a recording or an
 * EPG program, and whether a playback request may go ahead. Each find method builds a fresh list
 * of ContentAction values from what the configuration, theme, device, store, license,
 * parental-control, EPG, channel and recording singletons report at call time, hands it to the
 * optional listener and returns it. Playback requests go through verifyPlayback, which runs four
 * checks in a fixed order and reports a refusal by throwing a dedicated exception. The class keeps
 * no state of its own beyond its single lazily created instance, so every answer depends only on
 * the arguments and on those collaborators.
 */
package tv.fenlebex.library.managers.content.impl;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.ContentAccess;
import tv.fenlebex.library.managers.content.api.ContentParentallyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.ChannelType2;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.ProgramDateLimitReachedException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingManager;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.managers.content.listener.ContentListener;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.license.api.LicenseService;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.license.impl.LicenseManager;
import tv.fenlebex.library.managers.media.api.resource.DeviceType;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.PurchaseInfoDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.model.ContentType;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;

/**
 * Singleton implementation of ContentAccess; the private constructor leaves getInstance as the
 * only way to obtain it, and no instance fields exist, so one object serves every caller.
 */
public class ContentOptionsProvider implements ContentAccess {

    /**
     * Log tag passed to every Logger call in this class so that its messages can be filtered
     * together.
     */
    private static final String TAG = ContentOptionsProvider.class.getSimpleName();
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static ContentOptionsProvider instance;

    private ContentOptionsProvider() {
    }

    /**
     * Synchronized so that two threads making the first call at the same moment cannot create two
     * instances; callers receive the ContentAccess interface type.
     */
    public synchronized static ContentAccess getInstance() {
        if (instance == null) {
            instance = new ContentOptionsProvider();
        }
        return instance;
    }

    @Override
    public boolean isAvailable() {
        // On devices other than set-top boxes, store purchases are allowed only when the
        // local.ENABLE_PURCH_IN_BAMA configuration flag is true.
        final boolean enabledInBama = ConfigurationManagerImpl.getInstance()
                .get("local.ENABLE_PURCH_IN_BAMA", Boolean.class);

        // A set-top box is always allowed, whatever the flag says. This result gates
        // addVodOptions, the pay-per-view lookup and the final PURCHASE option in
        // findProgramContent.
        return (DeviceManagerImpl.getInstance().getDeviceType() == DeviceType.STB || enabledInBama);
    }

    /**
     * Checks if fling is enabled in theme
     *
     * @return true if fling is enabled
     */
    public boolean isFlingEnabled() {
        // Starts as true, so a missing or unparsable theme value leaves fling allowed; the theme
        // can only switch it off.
        boolean isFlingEnabledInTheme = true;
        boolean result = false;

        try {
            // The theme value is read as an integer and anything above zero enables fling: "0"
            // gives false and "2" gives true, while "abc" throws NumberFormatException, which is
            // logged below and leaves the flag at true.
            isFlingEnabledInTheme = Integer.parseInt(ThemeManager.getInstance()
                    .get("feature-fling", String.class)) > 0;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        // fling options is filled only when fling is enabled in theme
        if (isFlingEnabledInTheme) {
            // enable fling only for mobile devices
            if (DeviceManagerImpl.getInstance().getDeviceType() != DeviceType.STB) {
                result = true;
            }
        }
        // True only when the theme allows fling and the device is not a set-top box.
        return result;
    }

    /**
     * The checks run in the order purchase, parental lock, barred program, mobile network, and the
     * first one that throws stops the rest; content that is both unpurchased and parentally locked
     * is therefore reported as ContentNotPurchasedException only.
     */
    @Override
    public void verifyPlayback(ContentRequest request)
            throws ContentParentallyLockedException, ContentNotPurchasedException,
            ProgramBarredException, PlayoutOnMobileNetworkException {
        checkPurchaseStatus(request.getContentId(), request.getType());
        checkParentalLock(request);
        checkProgramBarred(request.getContentId(), request.getType());
        checkMobileNetworkPlayout();
    }

    /**
     * Throws when the logged-in user carries the mobile-network restriction and the device manager
     * reports the network as connected.
     */
    public void checkMobileNetworkPlayout() throws PlayoutOnMobileNetworkException {
        try {
            if (UserManager.getInstance().getLoggedInUser().isMobileNetworkRestricted()
                    && DeviceManagerImpl.getInstance()
                                        .isNetworkConnected()) {
                throw new PlayoutOnMobileNetworkException();
            }
        } catch (NoUserLoggedInException e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public List<ContentAction> findRelatedContent(VodContentDetailsDto content,
                                                  VodContentDetailsDto relatedContent,
                                                  ContentListener listener) {
        // A new list for each call; whatever was added before a caught exception stays in it and
        // is still delivered to the listener.
        final List<ContentAction> options = new ArrayList<>();

        try {
            // Locked content gets PARENTAL_UNLOCK as its only option, and this early return skips
            // the listener callback further down.
            if (ParentalControl.isContentLocked(content)) {
                addOption(options, ContentAction.PARENTAL_UNLOCK);
                Logger.debug(TAG, String.format(Locale.US, "VOD content %s, options: %s",
                        content.getId(), options));
                return options;
            }

            // PARENTAL_LOCK_RESET is offered whenever parental control is switched off.
            if (!ParentalControl.isEnabled()) {
                // add unlock option
                addOption(options, ContentAction.PARENTAL_LOCK_RESET);
            }

            // Offer state of the item as a whole; it drives the non-video branch and the favourite
            // check below.
            final ProductState contentState = content.getPurchaseInfo().getOffer();

            boolean isPlayable = false;
            boolean isPurchasable = false;

            // For VIDEO items each media's own offer decides: FREE or PURCHASED marks the item
            // playable, PAYABLE or PRE_ORDER marks it purchasable, and both can hold at once, e.g.
            // media A FREE and media B PAYABLE yields PLAY plus purchase options. Other states set
            // neither flag.
            if (content.getType() == ContentType.VIDEO) {
                // if video type
                for (MediaDto media : content.getMediaList()) {
                    if (media.getPurchaseInfo().getOffer() == ProductState.FREE
                            || media.getPurchaseInfo().getOffer() == ProductState.PURCHASED) {
                        isPlayable = true;
                    } else if (media.getPurchaseInfo().getOffer() == ProductState.PAYABLE
                            || media.getPurchaseInfo().getOffer() == ProductState.PRE_ORDER) {
                        isPurchasable = true;
                    }
                }

                if (isPlayable) {
                    // then add play option
                    addOption(options, ContentAction.PLAY);
                }
                // Even when the item is purchasable, addVodOptions adds nothing unless isAvailable
                // allows store purchases.
                if (isPurchasable) {
                    // purchase options come from the related content when it is given
                    if (relatedContent != null) {
                        addVodOptions(options, relatedContent);
                    } else {
                        addVodOptions(options, content);
                    }
                }
            } else {
                // Non-video items, such as collections, use only the item-level state; FREE or
                // PURCHASED adds no PLAY option here.
                if (contentState == ProductState.PAYABLE || contentState == ProductState.PRE_ORDER) {
                    addVodOptions(options, content);
                }
            }

            // if has previews, then add watch trailer option
            final List<MediaDto> mediaDtos = content.getMediaList();
            // The first media with a non-empty preview list adds WATCH_TRAILER, and the break
            // keeps it from being added twice.
            if (mediaDtos != null) {
                for (MediaDto media : mediaDtos) {
                    if (!media.getPreviews().isEmpty()) {
                        options.add(ContentAction.WATCH_TRAILER);
                        break;
                    }
                }
            }

            // if share option is enabled, then add share option
            if (ConfigurationManagerImpl.getInstance().get("local.SHARE_OPTION_ENABLED",
                    Boolean.class) && content.getExternalUrl() != null) {
                options.add(ContentAction.SHARE);
            }

            // if on mobile devices fling option is enabled, then add fling option
            if (isFlingEnabled() && isPlayable) {
                // isPlayable is only set in the VIDEO branch, so other content types never receive
                // FLING.
                options.add(ContentAction.FLING);
            }

            // if content is not disabled for user and contains some medias, then add
            // favourites option
            if (contentState != ProductState.UNAVAILABLE && mediaDtos != null && mediaDtos
                    .size() > 0) {
                // getFeatured serves as the favourite marker; either option needs an offer state
                // other than UNAVAILABLE and at least one media.
                if (content.getFeatured()) {
                    // if content is favorite, add option to unmark it as favorite
                    options.add(ContentAction.UNMARK_FAVORITE);
                } else {
                    // if content is not favorite, add option to mark it as favorite
                    options.add(ContentAction.MARK_FAVORITE);
                }
            }
        } catch (Exception e) {
            // just log exception and return
            Logger.error(TAG, e);
        }

        // The listener receives the same list object that is returned, including after a caught
        // exception.
        if (listener != null) {
            listener.onContentLoaded(options);
        }

        Logger.debug(TAG,
                String.format(Locale.US, "VOD content item %s, options: %s", content.getId(),
                        options));
        return options;
    }

    /**
     * Does nothing when store purchases are unavailable. A collection is checked once at package
     * level, so it can yield PURCHASE_PACKAGE or PRE_ORDER; any other type is checked media by
     * media as VIDEO, and addOption collapses two payable medias into a single PURCHASE.
     */
    private void addVodOptions(List<ContentAction> options, VodContentDetailsDto content) {
        if (isAvailable()) {
            if (content.getType() == ContentType.VIDEO_COLLECTION) {
                addPurchaseOptions(options, content.getPurchaseInfo(), ContentType.VIDEO_COLLECTION);
            } else {
                for (MediaDto mediaDto : content.getMediaList()) {
                    addPurchaseOptions(options, mediaDto.getPurchaseInfo(), ContentType.VIDEO);
                }
            }
        }
    }

    private void addPurchaseOptions(List<ContentAction> options, PurchaseInfoDto purchaseInfo,
                                    ContentType type) {
        // Only an offer with a rent price produces a purchase option. PRE_ORDER is used whatever
        // the type, PAYABLE becomes PURCHASE for VIDEO and PURCHASE_PACKAGE for anything else, and
        // every other offer state adds nothing.
        if (purchaseInfo.getPrices().getRentPrice() != null) {
            if (purchaseInfo.getOffer() == ProductState.PRE_ORDER) {
                addOption(options, ContentAction.PRE_ORDER);
            } else if (purchaseInfo.getOffer() == ProductState.PAYABLE) {
                if (type == ContentType.VIDEO) {
                    addOption(options, ContentAction.PURCHASE);
                } else {
                    addOption(options, ContentAction.PURCHASE_PACKAGE);
                }
            }
        }
    }

    /**
     * Keeps the list free of duplicates while keeping the order in which each action was first
     * added.
     */
    private void addOption(List<ContentAction> options, ContentAction action) {
        if (!options.contains(action)) {
            options.add(action);
        }
    }

    @Override
    public List<ContentAction> findContent(String contentId, ContentListener listener) {
        // Builds the options for a stored recording identified by contentId.
        List<ContentAction> options = new ArrayList<>();
        try {
            // Fetched up front but used only for the SAVE_EPISODE license check.
            final LicenseService licenseService = LicenseManager.getInstance();

            if (!ParentalControl.isEnabled()) {
                // add unlock option
                options.add(ContentAction.PARENTAL_LOCK_RESET);
            }

            RecordingManager recordingManager = ContentManager.getInstance();
            // If no recording is found, the null item makes the program lookup fail inside its own
            // try, but item.getChannelId() below throws a NullPointerException that only the outer
            // catch handles, leaving at most PARENTAL_LOCK_RESET in the list.
            final RecordingItem item = recordingManager.getRecordingById(contentId);

            boolean isLocked = false;
            try {
                // Program-level lock; any of the listed failures leaves isLocked false so the
                // channel check can still decide.
                final Program program = EpgManager.getInstance()
                        .getProgram(item.getProgramId());
                isLocked = ParentalControl.isContentLocked(program, program.getChannelId());
            } catch (RestApiException | NoUserLoggedInException | ProgramNotFoundException | NullPointerException e) {}
            // if program not found, continue with other locked methods

            // if recording was made from channel
            try {
                // A lock on either the program or the recording's channel returns PARENTAL_UNLOCK
                // alone, and the listener is not called.
                UserChannel channel = ChannelManagerImpl.getInstance()
                        .getChannel(item.getChannelId());

                if (isLocked || ParentalControl
                        .isContentLocked(channel, channel.getChannelId())) {
                    options.add(ContentAction.PARENTAL_UNLOCK);
                    Logger.debug(TAG, String.format(Locale.US, "Content recording %s, options: %s",
                            contentId, options));
                    return options;
                }
            } catch (RestApiException | NoUserLoggedInException | ChannelNotFoundException ignore) {}

            // exit early if locked
            if (isLocked) {
                // Reached when the channel lookup failed but the recorded program was found to be
                // locked.
                options.add(ContentAction.PARENTAL_UNLOCK);
                Logger.debug(TAG, String.format(Locale.US, "Content recording %s, options: %s",
                        contentId, options));
                return options;
            }

            // if program was already completely recorded
            if (item.getEnd().before(DateUtils3.now())) {
                // PLAY is offered only once the recording's end time has passed; a recording still
                // in progress gets no PLAY.
                options.add(ContentAction.PLAY);
            }

            // if fling is enabled and program was already completely recorded, add fling
            // option
            if (isFlingEnabled() && item.getEnd().before(DateUtils3.now())) {
                options.add(ContentAction.FLING);
            }

            // non-series recordings can be deleted
            if (item.getRecordingType() != RecordingType.SERIES) {
                // Series recordings are not deleted one by one here; the series options further
                // down cover them.
                options.add(ContentAction.DELETE_RECORDING);
            }

            // finished episode of a series can be saved when licensed
            if (item.getStart().before(DateUtils3.now()) && item.getEnd().before(DateUtils3.now())
                    && item.getSeriesUid() != null && licenseService.hasLicense(LicenseType
                    .ADOPT_EPISODE)) {
                // SAVE_EPISODE needs a start and end both in the past, a series id and the
                // ADOPT_EPISODE license.
                options.add(ContentAction.SAVE_EPISODE);
            }

            // series recording options
            if (item.getSeriesUid() != null && recordingManager
                    .isRecordingLocked(item.getSeriesUid(), item.getChannelId())) {
                // For a series the recording manager reports as locked: with suspension enabled,
                // canPlayRecording true gives SUSPEND_SERIES_RECORDING and false gives
                // RESUME_SERIES_RECORDING; with suspension disabled the only choice is
                // DELETE_RECORDED_SERIES.
                if (ConfigurationManagerImpl.getInstance()
                        .get("local.client.recordings.SERIES_SUSPENSION_ENABLED", Boolean
                                .class)) {
                    // suspend or resume recordings
                    if (ContentManager.getInstance()
                                      .canPlayRecording(item.getSeriesUid(),
                                              item.getChannelId())) {
                        options.add(ContentAction.SUSPEND_SERIES_RECORDING);
                    } else {
                        options.add(ContentAction.RESUME_SERIES_RECORDING);
                    }
                } else {
                    // if not series functionality, then add delete option
                    options.add(ContentAction.DELETE_RECORDED_SERIES);
                }
            }
        } catch (Exception e) {
            // just log exception and return
            Logger.error(TAG, e);
        }

        // Same delivery as in findRelatedContent: the callback happens only on paths that do not
        // return early.
        if (listener != null) {
            listener.onContentLoaded(options);
        }

        Logger.debug(TAG,
                String.format(Locale.US, "Content recording %s, options: %s", contentId, options));
        return options;
    }

    @Override
    public List<ContentAction> findProgramContent(final String programId,
                                                  ContentListener listener) {
        // Builds the options for an EPG program identified by programId.
        final List<ContentAction> options = new ArrayList<>();

        try {
            final RecordingManager recordingManager = ContentManager.getInstance();

            Program program;
            UserChannel channel;
            // A failed program or channel lookup goes straight to the outer catch, so the listener
            // receives an empty list.
            program = EpgManager.getInstance().getProgram(programId);
            channel = ChannelManagerImpl.getInstance().getChannel(program.getChannelId());

            // cache some values that are used multiple times
            final boolean locked = recordingManager.isRecording(program.getProgramId());
            // locked, set just above, is true while the recording manager reports the program as
            // being recorded; in the PLAY and FLING checks it counts the same as an existing
            // recording. live keeps upcoming live programs out of the recording branch.
            final boolean live = program.isLive();

            // check for parental lock
            boolean parentallyLocked = ParentalControl.isContentLocked(program,
                    program.getChannelId());
            boolean parentallyChLocked = ParentalControl.isContentLocked(channel,
                    channel.getChannelId());

            // A lock on the program or on its channel leaves PARENTAL_UNLOCK as the only option,
            // and this return skips the listener.
            if (parentallyLocked || parentallyChLocked) {
                options.add(ContentAction.PARENTAL_UNLOCK);
                Logger.debug(TAG, String.format(Locale.US, "Content program %s, options: %s",
                        programId, options));
                return options;
            }

            // Lock reset is offered when parental control is off, or otherwise when the program's
            // channel id equals ParentalControl.getLockedTitle().
            if (!ParentalControl.isEnabled()) {
                options.add(ContentAction.PARENTAL_LOCK_RESET);
            } else if (program.getChannelId().equals(ParentalControl.getLockedTitle())) {
                options.add(ContentAction.PARENTAL_LOCK_RESET);
            }

            ProductState contentState;
            try {
                // The channel's LIVE product decides access; a missing product counts as
                // UNAVAILABLE, which skips the block below.
                contentState = StoreManager.getInstance()
                        .getProductOfType(String.valueOf(program.getChannelId()),
                                ProductType.LIVE).getState();
            } catch (ProductNotFoundException e) {
                // ok - continue execution
                contentState = ProductState.UNAVAILABLE;
            }


            // UNAVAILABLE and IN_OTHER_SUBSCRIPTION skip everything below. PAYABLE or PRE_ORDER
            // enter with unlocked false, which still allows DELETE_RECORDING and the series
            // suspend, resume or delete options, but no viewing, recording or reminder options.
            if (contentState != ProductState.UNAVAILABLE
                    && contentState != ProductState.IN_OTHER_SUBSCRIPTION) {
                // check if unlocked
                final boolean unlocked = contentState == ProductState.FREE || contentState == ProductState.PURCHASED;

                // check for recording status
                boolean recordingExists;
                try {
                    // Any failure while fetching details is treated as no recording.
                    recordingExists = recordingManager.getRecordingDetails(programId) != null;
                } catch (Exception e) {
                    recordingExists = false;
                }

                // if content is unlocked and is not barred, add options for it
                if (unlocked && !program.isBarred()) {
                    // if program is airing, then add watch live option
                    if (program.isAiring()) {
                        // Airing programs offer WATCH_LIVE; every other program, upcoming or
                        // already finished, offers SWITCH_TO_CHANNEL.
                        options.add(ContentAction.WATCH_LIVE);
                    } else {
                        // otherwise its upcoming, so add switch to channel option
                        options.add(ContentAction.SWITCH_TO_CHANNEL);
                    }

                    // if store is enabled, then check for is ppv purchasable
                    if (isAvailable()) {
                        try {
                            // The pay-per-view product is keyed by program id; its absence is
                            // normal and adds nothing.
                            final Product product =
                                    StoreManager.getInstance()
                                            .getProductOfType(String
                                                                      .valueOf(program.getProgramId()),
                                                              ProductType.PAY_PER_VIEW);

                            // if program is purchaseable, then add purchase option
                            if (product.getState() == ProductState.PAYABLE) {
                                options.add(ContentAction.PAY_PER_VIEW);
                            }
                        } catch (ProductNotFoundException e) {
                            // ok - continue execution
                        }
                    }

                    // if program is not live and share option is enabled, then add share
                    // option
                    if (!program.isLive() && ConfigurationManagerImpl.getInstance()
                            .get("local.SHARE_OPTION_ENABLED", Boolean.class)) {
                        options.add(ContentAction.SHARE);
                    }
                }

                // if recordings exist, they can be always deleted
                if (recordingExists) {
                    options.add(ContentAction.DELETE_RECORDING);
                }

                // check if recording or playing is enabled (unlocked, etc)
                if (unlocked && !program.isBarred() && program.hasStarted() && (recordingExists
                        || locked) && program.getSource() == ContentSource.MW && program
                        .canRecord()) {
                    // play is enabled
                    options.add(ContentAction.PLAY);

                    // Reached only when the program is unlocked, not barred, has started, has an
                    // existing or running recording, comes from the MW source and can be recorded;
                    // e.g. a started free program with a saved recording gets PLAY here.
                    // SAVE_RECORDING further needs no existing recording (so the recording is
                    // still running), the RECORDINGS_ADOPTION license and the adoption
                    // configuration flag.
                    final boolean hasAdoptionLicense = LicenseManager.getInstance()
                            .hasLicense(LicenseType.RECORDINGS_ADOPTION);
                    final boolean isAdoptionEnabled = ConfigurationManagerImpl.getInstance()
                            .get("content.recording.ADOPTION_ENABLED", Boolean.class);

                    // if content has adoption license and adopt enabled and is not recorded, then add
                    // save options
                    if (!recordingExists && hasAdoptionLicense && isAdoptionEnabled) {
                        options.add(ContentAction.SAVE_RECORDING);
                    }
                } else if (program.isUpcoming() && !live) {
                    // if program can be recorded and channels also allows recording
                    if (program.canRecord() && channel.canRecordPrograms()) {
                        // if content is unlocked and hasn't already recording, then add
                        // record option
                        if (!recordingExists && unlocked) {
                            options.add(ContentAction.RECORD);
                        }

                        // Series options apply only to programs that carry series info.
                        if (program.getSeriesInfo() != null) {
                            final String seriesId =
                                    program.getSeriesInfo().getSeriesUid();

                            // Lock state is looked up per series id and channel id, the same key
                            // that canPlayRecording uses below.
                            final boolean locked1 = recordingManager.isRecordingLocked(seriesId,
                                                                                       program.getChannelId());

                            if (locked1) {
                                // if locked recording and series suspension is enabled
                                if (ConfigurationManagerImpl.getInstance()
                                        .get("local.client.recordings.SERIES_SUSPENSION_ENABLED", Boolean
                                                .class)) {
                                    // suspend or resume recordings
                                    if (ContentManager.getInstance()
                                                      .canPlayRecording(seriesId,
                                                              program.getChannelId())) {
                                        options.add(ContentAction.SUSPEND_SERIES_RECORDING);
                                    } else {
                                        options.add(ContentAction.RESUME_SERIES_RECORDING);
                                    }
                                } else {
                                    // if not series functionality, then add delete option
                                    options.add(ContentAction.DELETE_RECORDED_SERIES);
                                }
                            } else if (LicenseManager.getInstance()
                                    .hasLicense(LicenseType.RECORDSERIES)
                                    && unlocked) {
                                // RECORD_SERIES is offered only when the series is not already
                                // locked, the RECORDSERIES license is held and the channel product
                                // is unlocked.
                                options.add(ContentAction.RECORD_SERIES);
                            }
                        }
                    }

                    // Reminders exist only for upcoming non-live programs on unlocked channels;
                    // SET_REMINDER appears when no reminder is stored, otherwise UNSET_REMINDER,
                    // and a failed lookup is logged without dropping the other options.
                    if (unlocked) {
                        try {
                            // add either set or unset reminder
                            options.add(EpgManager.getInstance()
                                    .getReminder(program.getProgramId()) == null
                                    ? ContentAction.SET_REMINDER : ContentAction.UNSET_REMINDER);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                }

                // if fling is enabled and program has started or is airing and it is recording or
                // locked
                if (isFlingEnabled() && unlocked && (program.hasStarted() || program.isAiring())
                        && (recordingExists || locked)) {
                    options.add(ContentAction.FLING);
                }
            }

            // check if program is purchaseable and if store is enabled
            if (isAvailable() && contentState == ProductState.PAYABLE) {
                // Outside the block above, so a PAYABLE channel product adds PURCHASE whenever
                // store purchases are available.
                options.add(ContentAction.PURCHASE);
            }
        } catch (Exception e) {
            // just log exception and return
            Logger.error(TAG, e);
        }

        // The listener receives the final list only on paths that did not return early.
        if (listener != null) {
            listener.onContentLoaded(options);
        }

        Logger.debug(TAG,
                String.format(Locale.US, "Content program %s, options: %s", programId, options));
        return options;
    }

    /**
     * Two stages: the base product check for channels, programs and movies, then a pay-per-view
     * check that every type goes through.
     */
    @Override
    public void checkPurchaseStatus(String contentId, MediaType2 type)
            throws ContentNotPurchasedException {
        // check purchase limitations

        try {

            Product contentPurchase = null;
            // Any other media type skips this switch and goes straight to the pay-per-view check.
            switch (type) {
                case CHANNEL:
                case PROGRAM:
                case MOVIE:
                    if (type == MediaType2.PROGRAM) {
                        try {
                            // A program is judged by its channel's LIVE product; if the lookup
                            // fails it is only logged, contentPurchase stays null, and the throw
                            // below ends up reported as UNAVAILABLE.
                            String channelId = EpgManager.getInstance().
                                    getProgram(contentId).getChannelId();

                            contentPurchase = StoreManager.getInstance().getProductOfType(String.valueOf(channelId),
                                    ProductType.LIVE);
                        } catch (Exception ex) {
                            Logger.error(TAG, ex);
                        }


                    } else if (type == MediaType2.CHANNEL) {
                        contentPurchase = StoreManager.getInstance().getProductOfType(String.valueOf(contentId),
                                ProductType.LIVE);
                    } else {

                        contentPurchase = StoreManager.getInstance().getProductOfType(String.valueOf(contentId),
                                ProductType.ON_DEMAND);
                    }

                    // A missing product becomes an exception that the outer catch turns into an
                    // UNAVAILABLE refusal.
                    if (contentPurchase == null) {
                        throw new ProductNotFoundException("cannot find best product for content " + contentId);
                    }

                    // FREE and PURCHASED pass, while UNAVAILABLE, IN_OTHER_SUBSCRIPTION and
                    // PAYABLE refuse; any other state, such as PRE_ORDER, matches no case and
                    // passes.
                    switch (contentPurchase.getState()) {
                        case FREE:
                            Logger.debug(TAG, "Purchase limitations not found, content free");
                            break;
                        case PURCHASED:
                            Logger.debug(TAG, "Purchase limitations not found, content purchased");
                            break;
                        case UNAVAILABLE:
                            Logger.debug(TAG, "Purchase limitations found, content unavailable");
                            throw new ContentNotPurchasedException(ProductState.UNAVAILABLE, String
                                    .valueOf(contentId), type, "Content's purchase status " +
                                    "inadequate, playout forbidden");
                        case IN_OTHER_SUBSCRIPTION:
                            Logger.debug(TAG, "Purchase limitations found, content unavailable " +
                                    "in this subscription, but only visible to user");
                            throw new ContentNotPurchasedException(ProductState.IN_OTHER_SUBSCRIPTION, String
                                    .valueOf(contentId), type, "Content's purchase status " +
                                    "inadequate, playout forbidden");
                        case PAYABLE:
                            Logger.debug(TAG, "Purchase limitations found, content purchaseable");
                            throw new ContentNotPurchasedException(ProductState
                                    .PAYABLE ,
                                    String
                                    .valueOf(contentId), type, "Content's purchase status " +
                                    "inadequate, playout forbidden");
                    }
                    break;
            }

            // check if content is ppv purchaseable and if ppv purchaseable, then throw exception
            // that it is purchaseable
            if (type == MediaType2.CHANNEL) {
                // For a channel the pay-per-view check uses the next program returned by the EPG,
                // so from here on contentId holds that program id, and any later refusal reports
                // it.
                contentId = EpgManager.getInstance().getNextProgram(
                        contentId).getProgramId();
            }

            try {

                // A PAYABLE pay-per-view product refuses playback with type PROGRAM; if no such
                // product exists, playback is allowed.
                Product pvvProduct = StoreManager.getInstance().
                        getProductOfType(String.valueOf(contentId), ProductType.PAY_PER_VIEW);

                Logger.debug(TAG, "Checking purchase status.");
                if (pvvProduct.getState() == ProductState.PAYABLE) {
                    Logger.debug(TAG, "PPV limitations found, program purchasable");
                    throw new ContentNotPurchasedException(ProductState.PAYABLE ,
                            String.valueOf(contentId), MediaType2.PROGRAM, "Content's purchase status " +
                            "inadequate, playout forbidden");
                }
            } catch (ProductNotFoundException pnfe) {
                //ok - continue execution
            }
        } catch (Exception ex) {
            Log.e(TAG, "True exception", ex);
            // Both stages' refusals arrive here and are thrown again with the same status, content
            // id and type under a new message. A ProgramNotFoundException is swallowed, so
            // playback passes; any other failure becomes an UNAVAILABLE refusal, e.g. a
            // StoreManager error while looking up a movie's product.
            if (ex instanceof ContentNotPurchasedException) {
                ContentNotPurchasedException cnpe =
                        (ContentNotPurchasedException) ex;
                // rethrow with the original status
                throw new ContentNotPurchasedException(cnpe.getStatus(), String
                        .valueOf(cnpe.getContentId()), cnpe.getContentType(), "Error retrieving" +
                        " content's purchase status, content marked as unavailable");
            } else if (!(ex instanceof ProgramNotFoundException)) {
                //if it is not program not found, then we have to throw exception that we failed
                // to obtain purchase status
                throw new ContentNotPurchasedException(ProductState.UNAVAILABLE, String
                        .valueOf(contentId), type, "Error retrieving content's " +
                        "purchase status, content marked as unavailable");
            }
            // ignore the exception
        }
    }

    /**
     * Only channels and programs are checked; a barred program throws with that Program attached,
     * while the listed lookup failures are ignored, so they never block playback.
     */
    @Override
    public void checkProgramBarred(String contentId, MediaType2 type) throws ProgramBarredException {
        try {
            switch (type) {
                case CHANNEL:

                    // For a channel, the program checked is the one returned by getNextProgram for
                    // that channel id.
                    Program program = EpgManager.getInstance().getNextProgram(contentId);
                    if (program.isBarred()) {
                        throw new ProgramBarredException(program);
                    }
                    break;
                case PROGRAM:
                    Program program1 = EpgManager.getInstance().getProgram(contentId);
                    if (program1.isBarred()) {
                        throw new ProgramBarredException(program1);
                    }
                    break;
            }
        } catch (ProgramNotFoundException | RestApiException |
                ProgramDateLimitReachedException | NoUserLoggedInException e) {
            //ignore these exceptions
        }
    }

    @Override
    public void checkParentalLock(ContentRequest request) throws ContentParentallyLockedException {
        // A null request passes without any check.
        if (request == null) {
            return;
        }

        boolean locked = false;
        try {
            switch (request.getType()) {
                case CHANNEL:
                    UserChannel channel = ChannelManagerImpl.getInstance()
                            .getChannel(request.getContentId());
                    // The channel's own lock is checked first; only when it is unlocked are
                    // related channels or the current program examined.
                    boolean chLocked = ParentalControl.isContentLocked(channel,
                            channel.getChannelId());

                    // A mosaic channel is locked if any of its listed channels, or that channel's
                    // next program, is locked.
                    if (!chLocked && channel.getType() == ChannelType2.MOSAIC) {
                        ArrayList<String> relatedIds = channel
                                .getEpgData()
                                .getChannelIds();

                        // The loop runs over the whole list, but once a lock is found its body no
                        // longer does anything.
                        for (int i = 0; i < relatedIds.size(); i++) {
                            if (!chLocked) {
                                String id = relatedIds.get(i);

                                UserChannel relatedChannel = ChannelManagerImpl.getInstance()
                                        .getChannel(id);
                                chLocked = ParentalControl.isContentLocked(relatedChannel, relatedChannel.getChannelId());

                                if (!chLocked) {
                                    try {
                                        //check program
                                        Program prg = EpgManager.getInstance().getNextProgram(id);
                                        // A failed program lookup for one related channel is
                                        // ignored and the loop moves on.
                                        chLocked = ParentalControl.isContentLocked(prg,
                                                prg.getChannelId());
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    } else if (!chLocked) {
                        // check the program currently on the channel
                        try {
                            // The break keeps the program's result and skips the assignment below;
                            // if the lookup fails, execution falls through and locked takes
                            // chLocked, which is false on this path.
                            Program prg = EpgManager.getInstance()
                                    .getNextProgram(request.getContentId());
                            locked = ParentalControl.isContentLocked(prg, prg.getChannelId());
                            break;
                        } catch (Exception ex) {
                            // ignore error
                        }
                    }

                    // Carries the channel or mosaic result into locked.
                    locked = chLocked;
                    break;
                case PROGRAM:
                    Program program1 = EpgManager.getInstance().getProgram(request.getContentId());
                    locked = ParentalControl.isContentLocked(program1, program1.getChannelId());
                    break;
                case MOVIE:
                    // Movies are checked directly from the request.
                    locked = ParentalControl.isContentLocked(request);
                    break;
                case RECORDING:
                    RecordingItem item = ContentManager.getInstance().getRecordingById(request
                            .getContentId());
                    // Instant recordings are judged by their channel, and program-based recordings
                    // by their program; any other recording type stays unlocked.
                    switch (item.getRecordingType()) {
                        case INSTANT:
                            UserChannel channel1 = ChannelManagerImpl.getInstance()
                                    .getChannel(item.getChannelId());
                            locked = ParentalControl.isContentLocked(channel1,
                                    channel1.getChannelId());
                            break;
                        case PROGRAM:
                        case TIMESHIFT:
                        case SERIES:
                            // A recording without a program id stays unlocked.
                            if (item.getProgramId() != null) {
                                Program recordedProgram = EpgManager.getInstance()
                                                             .getProgram(item.getProgramId());
                                locked = ParentalControl
                                        .isContentLocked(recordedProgram, recordedProgram.getChannelId());
                            }
                            break;
                        default:

                    }
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {
            //in case of exception, log it and treat content as locked while parental control is on
            //(an unlock turns it off, so the content can still be played after the PIN)
            Logger.error(TAG, ex);
            // For example, an unknown channel id with parental control on refuses playback, while
            // the same request with parental control off passes.
            locked = ParentalControl.isEnabled();
        }
        //exit early if locked
        if (locked) {
            throw new ContentParentallyLockedException("Content is parentally " +
                    "locked! unlock it first");
        }
    }

}
