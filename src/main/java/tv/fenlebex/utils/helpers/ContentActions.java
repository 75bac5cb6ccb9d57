/*
 * Starts playback or shows detail dialogs for EPG programs, and computes how many minutes of a
 * program have elapsed. Key presses and play requests funnel into playOrRequest. It plays airing
 * programs on their channel at once. For programs that have started but are not airing, it checks
 * recording availability in a background task before starting timeshifted playback. Outcomes are
 * reported through an optional PlaybackCallback; playContent uses its failure case to fall back to
 * the EPG detail dialog.
 */
package tv.fenlebex.utils.helpers;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.concurrent.TimeUnit;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.promotions.PromotionOptionsFragment;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.dialogs.SubtitlesAndAudioDialog;
import tv.fenlebex.video.tracks.TrackSelectionListener;

/**
 * Actions on EPG programs.
 */
public class ContentActions {

    /**
     * Both values are whole minutes truncated by TimeUnit, with elapsed capped at the total. A
     * 10:00 to 11:00 program read at 10:25:40 gives 25 of 60, and read at 11:30 gives 60 of 60.
     * Only the upper bound is applied, so a program that has not begun yields zero or less.
     */
    public static ProgressMinutes getProgressMinutes(Program content) {

        long startMillis = content.getStartMillis();
        long endMillis = content.getEndMillis();

        long totalDurationMillis = endMillis - startMillis;
        long playedDurationMillis = (System.currentTimeMillis() - startMillis);

        int totalDurationMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(totalDurationMillis);
        int playedDurationMinutes = Math.min((int) TimeUnit.MILLISECONDS.toMinutes(playedDurationMillis), totalDurationMinutes);

        return new ProgressMinutes(playedDurationMinutes, totalDurationMinutes);
    }

    public static void playContent(final Program program, final long programId, final MainActivity activity) {
        playOrRequest(program, programId, activity, new PlaybackCallback() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onFailed() {
                PlayerDialogs.showEpgDialog(program, activity);
            }
        });
    }

    /**
     * Lets callers react to playOrRequest outcomes. A null delegate is allowed, and every call
     * site checks for it first.
     */
    private interface PlaybackCallback {
        void onStarted();
        void onFailed();
    }

    public static void showPromotion(long promotionId, Activity activity) {
        PromotionOptionsFragment promotionOptionsFragment = PromotionOptionsFragment.newInstance(promotionId);
        promotionOptionsFragment.showInActivity(activity);
    }

    public static void showVideoDialog(Activity activity, TrackSelectionListener mCurrentTrack, boolean isBackward) {
        SubtitlesAndAudioDialog.newInstance(mCurrentTrack, isBackward).showIn(activity);
    }

    /**
     * The Long is unboxed when passed on, so null throws NullPointerException. ENTER plays with
     * the dialog fallback, 2031 opens the dialog directly, and play/pause plays with no callback,
     * so a failure does nothing. Any other key is ignored.
     */
    public static void handleAction(int key, final Program program, final Long position, MainActivity activity) {

        if (key == KeyEvent.KEYCODE_ENTER) {
            playContent(program, position, activity);
        } else if (key == 2031) {
            PlayerDialogs.showEpgDialog(program, activity);
        } else if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            playOrRequest(program, position, activity, null);
        }
    }

    private static void playOrRequest(final Program program, final long programId, final MainActivity activity, final PlaybackCallback delegate) {
        if (program.isAiring()) {
            activity.playChannelAtOffset(program.getChannelId(), programId, PlayConfig.StartMode.NORMAL);

            if (delegate != null) {
                delegate.onStarted();
            }
        }
        else if (program.hasStarted()) {
            new BackgroundTask<Boolean>(new Task() {

                @Override
                public Object run() throws Exception {
                    return checkCanRecord();
                }

                public Boolean checkCanRecord() throws Exception {
                    // True only when the channel's recording options exist and the program itself
                    // is reported as recording.
                    return ContentManager.getInstance().getRecordingOptions(program.getChannelId()) != null && ContentManager.getInstance().isRecording(program.getProgramId());
                }
            }, new RestCallback() {

                @Override
                public void onSuccess(Object result) {
                    handleResult((Boolean) result);
                }

                public void handleResult(Boolean result) {
                    if (result) {
                        activity.playTimeshifted(program.getProgramId(), null, PlayConfig.StartMode.PUSHED);

                        if(delegate != null) {
                            delegate.onStarted();
                        }
                    }
                    else {
                        if(delegate != null) {
                            delegate.onFailed();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if(delegate != null) {
                        delegate.onFailed();
                    }
                }
            }).execute();
        }
        else if(delegate != null) {
            delegate.onFailed();
        }
    }
}
