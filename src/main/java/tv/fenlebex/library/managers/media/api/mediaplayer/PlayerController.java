package tv.fenlebex.library.managers.media.api.mediaplayer;

import java.util.List;

import tv.fenlebex.library.managers.content.api.ContentParentallyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.info.UserChannelInfo;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.media.api.TimeshiftHistory;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Every method here is abstract whether or not it says so, including getCurrentChannel and
 * getCurrentContent. playContentAt takes an epoch position in milliseconds, while seekToPosition
 * takes a SeekMode plus an offset.
 */
public abstract interface PlayerController {

    /**
     * Things to do:
     * 1) check if content is locked (parental control),
     * 2) detect the network (DVB or OTT),
     * 2.5) check if user is on mobile networks when trying to upload or playout shared video
     * 3) if on DVB then tune,
     * 4) resolve credentials,
     * 5) notify product-manager about credentials,
     * 6) do playout (OTT mediaPlayer or DVB)
     * @param content : a content ID (program or channel)
     * @return true if credentials could be resolved AND if playout has started, false otherwise
     */
    public abstract boolean playContent(ContentRequest content) throws PlayerPlayCommandException, ContentNotPurchasedException, ContentParentallyLockedException, ProgramBarredException, PlayoutOnMobileNetworkException;

    /**
     * Things to do:
     * 1) check if content is locked (parental control),
     * 2) detect the network (DVB or OTT),
     * 3) if on DVB then tune,
     * 4) resolve credentials,
     * 5) notify product-manager about credentials,
     * 6) do playout (OTT mediaPlayer or DVB)
     * @param content : a content ID (program or channel)
     * @param position : the position (in milliseconds as epoch) to seek to
     * @return true if credentials could be resolved AND if playout has started, false otherwise
     */
    public abstract boolean playContentAt(ContentRequest content, Long position) throws PlayerPlayCommandException, ContentNotPurchasedException, ContentParentallyLockedException, ProgramBarredException, PlayoutOnMobileNetworkException;

    /**
     * Stop any ongoing playout, and switch to another content CID.
     * @param newContentId : the channel ID or recording ID
     */
    public abstract void switchChannel(String newContentId);

    /**
     * Suspend any current session.
     * This command should destroy any caches and templates in memory, going back to the original state.
     * If a recording is suspended, the position should be saved somewhere
     */
    public abstract void suspend();

    /**
     * Close any current session.
     * This command should destroy any caches and templates in memory, going back to the original state.
     * If a recording is suspended, the position should be saved somewhere
     */
    public abstract void closeSession();

    /**
     * Resuming can fail for the same reasons as playContent, including parental lock, missing
     * purchase, barred program and mobile network, plus PlayerResumeCommandException. Callers must
     * handle all of them here as well.
     */
    public abstract boolean resumePlayback() throws PlayerResumeCommandException, PlayerPlayCommandException, ContentNotPurchasedException, ContentParentallyLockedException, ProgramBarredException, PlayoutOnMobileNetworkException;

    /**
     * Seek to the given position
     * @param mode : The mode
     * @param offset : The offset
     */
    public abstract void seekToPosition(SeekMode mode, long offset);

    /**
     * Set the playback speed
     * @param speed The speed at which you want to play
     */
    public abstract void setPlaybackSpeed(int speed);

    public abstract PlayerSurface getPlayerSurface();

    public abstract List<PlayerViewProvider> getPlayerViewProviders();

    /**
     * Returns long, whereas MediaPlayer2 reports position as int. Epoch milliseconds, as used by
     * playContentAt, are far above the int maximum of 2,147,483,647, so narrowing this value to
     * int would corrupt it.
     */
    public abstract long getCurrentPosition();

    public abstract StreamList getAvailableAudioStreams();

    public abstract StreamList getAvailableSubtitleStreams();

    public abstract String getMediaUrl();

    public abstract void prepare();

    public abstract void setVideoQuality(int index);

    public abstract void fastForward();

    public UserChannelInfo getCurrentChannel();

    public ContentRequest getCurrentContent();

    /**
     * Retrieve the current stream ID
     */
    public String getCurrentStreamId();

    /**
     * Get timeshift, programID, when the channel has been previously played
     * @param channel
     * @return TimeshiftHistory containing the programID and the startTime of the channel
     * @throws ChannelNotFoundException
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    public abstract TimeshiftHistory getTimeshiftHistory(String channel) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException;

    /**
     * Translate the position offset on the past playout into a position epoch inside the channel
     */
    public abstract long computeSeekPosition(SeekDirection direction, long position, long max);


    /**
     * Play the program with the given id
     */
    public abstract void playProgram(String programId)  throws RestApiException, NoUserLoggedInException, ProgramNotFoundException;

}
