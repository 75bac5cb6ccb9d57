/*
 * Opens recording, EPG detail and VOD options dialogs from an activity. The VOD variants converge
 * on ProductOptionsFragment, optionally with a ContentNavigator that steps through a list with
 * wraparound and a dismiss listener that returns focus to a given view. The EPG variant skips
 * showing a second detail dialog while one is visible.
 */
package tv.fenlebex.utils.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.mycontent.listener.ContentListener;
import tv.fenlebex.video.options.AbstractContentOptionsAppDialogFragment;
import tv.fenlebex.video.options.ProductOptionsFragment;
import tv.fenlebex.video.options.ProgramDetailFragment;
import tv.fenlebex.video.options.SeriesRecordingFragment;

public class PlayerDialogs {

    public static void showRecordingDialog(String channelId, long programId, String programUid, String programTitle, Activity activity, ContentListener callback) {
        SeriesRecordingFragment dialog = SeriesRecordingFragment.newInstance(programId, channelId, programUid, programTitle);
        dialog.showInActivity(activity);
        // The callback is attached after showInActivity returns, on the same dialog instance.
        dialog.setCallback(callback);
    }

    public static void showEpgDialog(Program program, Activity activity) {
        // The activity must be a FragmentActivity, and whatever fragment holds the shared tag must
        // be a ProgramDetailFragment, or the casts throw ClassCastException.
        ProgramDetailFragment fragment = (ProgramDetailFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(AbstractContentOptionsAppDialogFragment.TAG);
        if (fragment != null && fragment.isVisible()) {
            return;
        }
        ProgramDetailFragment.newInstance(program.getProgramId(), program.getChannelId()).showInActivity(activity);
    }

    /**
     * Shows {@link ProductOptionsFragment} with playout options for VOD content.
     *
     * @param content  VOD content to show options for
     * @param activity used by the fragment
     */
    public static void showVodDialog(final VodContentDto content, final Activity activity) {
        // An empty list makes the content's index -1 and makes the navigator's getNeighbour return
        // null.
        showVodDialogFull(content, null, new ArrayList<VodContentDto>(), activity, null, null);
    }

    /**
     * Shows {@link ProductOptionsFragment} with playout options for VOD content from a list.
     */
    public static void showVodDialogInList(final VodContentDto content, final Activity activity, final List<VodContentDto> productList, View focusView) {
        // focusView must be non-null here. It receives focus now and again when the dialog is
        // dismissed.
        focusView.requestFocus();

        showVodDialogFull(content, null, productList, activity, null, focusView);
    }

    public static void showVodDialogFull(final VodContentDto content, String pinCode, final List<VodContentDto> contents, final Activity activity, String title, final View focusView) {

        // A one-element array, so the anonymous navigator can update the position it keeps across
        // calls.
        final int[] index = new int[]{-1};

        ProductOptionsFragment.ContentNavigator contentNavigator = null;
        if (content != null){
            // indexOf compares with equals and yields -1 when the content is absent. The first
            // step then lands on the first item going forward, or wraps to the last going back.
            index[0] = contents.indexOf(content);

            contentNavigator = new ProductOptionsFragment.ContentNavigator() {

                @Override
                public VodContentDto getNeighbour(boolean next) {
                    if(contents.isEmpty()) {
                        return null;
                    }

                    int i = index[0];
                    if(next) {
                        i++;
                    }
                    else {
                        i--;
                    }

                    // Wraparound: with 3 items, next from index 2 becomes 3 and wraps to 0, and
                    // previous from 0 becomes -1 and wraps to 2.
                    if(i >= contents.size()) {
                        i = 0;
                    }
                    else if(i < 0) {
                        i = contents.size() - 1;
                    }

                    index[0] = i;
                    return contents.get(i);
                }

                @Override
                public int getCurrentIndex() {
                    // The item count: the dialog shows its arrows when there is more than one.
                    return contents.size();
                }
            };
        }

        AbstractContentOptionsAppDialogFragment productOptionsFragment = ProductOptionsFragment.newInstance(content, title, pinCode, contentNavigator);
        // When newInstance returns null, nothing is shown and no dismiss listener is set.
        if (productOptionsFragment != null) {
            productOptionsFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                }
            });
            productOptionsFragment.showInActivity(activity);
        }
    }

    public static void showVodDialogWithNavigator(final VodContentDto content, ProductOptionsFragment.ContentNavigator contentNavigator, Activity activity) {

        // The caller's navigator is passed unchanged with no title or PIN, and focus is not
        // restored on dismiss.
        AbstractContentOptionsAppDialogFragment productOptionsFragment = ProductOptionsFragment.newInstance(content, null, null, contentNavigator);

        if (productOptionsFragment != null) {
            productOptionsFragment.showInActivity(activity);
        }
    }

}
