/*
 * Shows a full-screen overlay with two columns of options, subtitle tracks and audio tracks, both
 * supplied by a TrackSelectionListener. onCreateView inflates and themes the layout and sets up
 * the two containers and their view lists. Each onStart clears the old option views and loads both
 * stream lists in separate background tasks. Their callbacks build one focusable text view per
 * track. Picking a view by click or by remote ENTER reports that track's index to the listener and
 * marks only that view as selected within its column, and clicking the dimmed background dismisses
 * the dialog.
 */
package tv.fenlebex.video.dialogs;

import app.remote.keymap.RemoteKeyMap;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamList;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamTrack;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;
import tv.fenlebex.video.tracks.TrackSelectionListener;

public class SubtitlesAndAudioDialog extends DialogFragment
{

    /**
     * Used both as the fragment-manager tag in showIn and as the log tag for load failures.
     */
    public static final String TAG = tv.fenlebex.video.options.AbstractContentOptionsAppDialogFragment.class.getName();

    private LinearLayout subtitlesContainer;
    /**
     * Option views in the order their tracks were added; onStart swaps in a fresh list so stale
     * views from an earlier start are not reused.
     */
    private List<ThemedTextView> subtitleViews;
    private LinearLayout audioContainer;
    private List<View> audioViews;
    private TrackSelectionListener listener;
    /**
     * When true, the preselected audio option is marked selected but not given focus, so focus
     * stays wherever the framework puts it.
     */
    private boolean noInitialFocus;

    /**
     * Leaves the listener null, so onStart loads no tracks and both columns stay empty.
     */
    public SubtitlesAndAudioDialog()
    {
    }

    public SubtitlesAndAudioDialog(TrackSelectionListener listener, boolean noInitialFocus)
    {
        this.listener = listener;
        this.noInitialFocus = noInitialFocus;
    }

    public static SubtitlesAndAudioDialog newInstance(TrackSelectionListener listener, boolean noInitialFocus)
    {
        return new SubtitlesAndAudioDialog(listener, noInitialFocus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_fragment_subtitles_and_audio, container);
        RelativeLayout dialogLayoutParent = view.findViewById(R.id.dialog_parent_layout);
        ThemeHelper.applyTheme(dialogLayoutParent, ThemeConfig.create().setBackgroundColorKey("color-background-transparent-dark"));
        // Option views are clickable and handle their own clicks, so only taps that reach the
        // parent layout itself close the dialog.
        dialogLayoutParent.setOnClickListener(this::onBackgroundClick);
        TextView subtitlesText = view.findViewById(R.id.dialog_subtitles_txt);
        TextView audioText = view.findViewById(R.id.dialog_audio_txt);
        ThemeHelper.applyTheme(subtitlesText, ThemeConfig.create().setTextColorKey("color-text-highlighted").setTypeface(ThemeFontKey.BOLD).setTextFromKey(TextKey.BEETV_SUBTITLES));
        ThemeHelper.applyTheme(audioText, ThemeConfig.create().setTextColorKey("color-text-highlighted").setTypeface(ThemeFontKey.BOLD).setTextFromKey(TextKey.BEETV_AUDIO));

        subtitlesContainer = view.findViewById(R.id.dialog_subtitles_layout);
        audioContainer = view.findViewById(R.id.dialog_audio_layout);
        // The lists are created here and replaced in onStart, so onStart relies on the normal
        // fragment order in which onCreateView has already run.
        subtitleViews = new ArrayList<ThemedTextView>();
        audioViews = new ArrayList<View>();
        return view;
    }

    private void onBackgroundClick(View view)
    {
        dismiss();

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Without a listener there is nothing to query, so the columns keep whatever views they
        // already hold.
        if (listener != null) {
            // Removing the previous start's views first keeps each track from being listed twice
            // when the dialog is started again.
            for (View view : subtitleViews) {
                subtitlesContainer.removeView(view);
            }
            subtitleViews = new ArrayList<ThemedTextView>();
            // Fetches the subtitle list through listener.getSubtitleStreams; a failure is only
            // logged and leaves the subtitle column empty.
            new BackgroundTask<StreamList>(this::loadSubtitles, new RestCallback<StreamList>() {
                @Override
                public void onSuccess(StreamList data)
                {
                    populateSubtitleTracks(data);
                }

                @Override
                public void onFailure(Throwable error)
                {
                    Logger.error(TAG, error);
                }
            }).execute();
            for (View view : audioViews) {
                audioContainer.removeView(view);
            }
            audioViews = new ArrayList<View>();
            // The audio load is independent of the subtitle load, so either column may fill first.
            new BackgroundTask<StreamList>(this::loadAudioTracks, new RestCallback<StreamList>() {
                @Override
                public void onSuccess(StreamList data)
                {
                    populateAudioTracks(data);
                }

                @Override
                public void onFailure(Throwable error)
                {
                    Logger.error(TAG, error);
                }
            }).execute();

        }
    }

    private StreamList loadSubtitles() throws Exception
    {
        return listener.getSubtitleStreams();
    }


    private StreamList loadAudioTracks() throws Exception
    {
        return listener.getAudioStreams();
    }

    private void populateAudioTracks(StreamList availableAudioTracks)
    {
        if (availableAudioTracks != null) {
            // Audio options appear only when there are at least two tracks; with one or none there
            // is no choice to offer and the column stays empty, whereas subtitles are listed even
            // for a single track.
            if ((availableAudioTracks.getTracks() != null) && (availableAudioTracks.getTracks().size() > 1)) {
                for (StreamTrack audioTrack : availableAudioTracks.getTracks()) {
                    ThemedTextView optionView = createOptionView(audioTrack.getLanguage());
                    optionView.setOnClickListener((view) -> onAudioTrackClicked(audioTrack, view));
                    optionView.setOnKeyListener((view, keyCode, event) -> onAudioTrackKey(audioTrack, view, keyCode, event));
                    // Audio options are aligned to the start and subtitle options to the end, so
                    // the two columns mirror each other.
                    optionView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    optionView.setGravity(Gravity.START);
                    audioViews.add(optionView);
                    audioContainer.addView(optionView);
                }
                // Here the selected index is compared with the view's position in the list, not
                // with track.getIndex(); with selectedIndex 1 the second audio view is marked, and
                // an index outside the list marks none.
                for (int i = 0; i < audioViews.size(); i++) {
                    if (availableAudioTracks.getSelectedIndex() == i) {
                        audioViews.get(i).setSelected(true);

                        if (!noInitialFocus) {
                            audioViews.get(i).requestFocus();
                        }
                    }
                }
            }
        }
    }

    private void onAudioTrackClicked(StreamTrack audioTrack, View view)
    {
        // Reports the track's own index, which can differ from its position in the column.
        selectAudioTrack(view, audioTrack.getIndex());
    }

    private boolean onAudioTrackKey(StreamTrack audioTrack, View view, int keyCode, KeyEvent event)
    {
        // RemoteKeyMap.translateKey converts the raw code first, then only ENTER on key-down is
        // consumed; other keys and key-up return false, so D-pad navigation between options still
        // works.
        int translatedKey = RemoteKeyMap.translateKey(keyCode);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (translatedKey == KeyEvent.KEYCODE_ENTER) {
                selectAudioTrack(view, audioTrack.getIndex());
                return true;
            }
        }
        return false;
    }

    private void populateSubtitleTracks(StreamList availableSubtitleTracks)
    {
        if (availableSubtitleTracks != null) {
            if (availableSubtitleTracks.getTracks() != null) {
                // Every subtitle track gets a view, in list order, before the selection is
                // applied.
                for (StreamTrack subtitleTrack : availableSubtitleTracks.getTracks()) {
                    ThemedTextView optionView = createOptionView(subtitleTrack.getLanguage());
                    optionView.setOnClickListener((view) -> onSubtitleTrackClicked(subtitleTrack, view));
                    optionView.setOnKeyListener((view, keyCode, event) -> onSubtitleTrackKey(subtitleTrack, view, keyCode, event));
                    optionView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    optionView.setGravity(Gravity.END);
                    subtitleViews.add(optionView);
                    subtitlesContainer.addView(optionView);
                }
                // Subtitle selection is matched by label text and track index rather than by view
                // position, unlike the audio column.
                updateSubtitleSelection(availableSubtitleTracks);
            }
        }
    }

    private void onSubtitleTrackClicked(StreamTrack subtitleTrack, View view)
    {
        selectSubtitleTrack(view, subtitleTrack.getIndex());
    }

    private boolean onSubtitleTrackKey(StreamTrack subtitleTrack, View view, int keyCode, KeyEvent event)
    {
        int translatedKey = RemoteKeyMap.translateKey(keyCode);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (translatedKey == KeyEvent.KEYCODE_ENTER) {
                selectSubtitleTrack(view, subtitleTrack.getIndex());
                return true;
            }
        }
        return false;
    }

    private void updateSubtitleSelection(StreamList availableSubtitleTracks)
    {
        for (ThemedTextView subtitleView : subtitleViews) {

            // A view counts as selected if some track has the same language text and its index
            // equals the selected index. For example, with tracks en(0) and de(2) and selected
            // index 2, only the de view is marked. Two tracks sharing a language would both show
            // as selected when either one is chosen.
            boolean selectedTrack = isTrackSelected(subtitleView.getText().toString(), availableSubtitleTracks);

            subtitleView.setSelected(selectedTrack);

        }
    }

    private boolean isTrackSelected(String uiText, StreamList availableSubtitleTracks)
    {
        for (StreamTrack track : availableSubtitleTracks.getTracks()) {
            if (track.getLanguage().equals(uiText) && track.getIndex() == availableSubtitleTracks.getSelectedIndex()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tells the listener first, then makes the selection exclusive within the subtitle column
     * only; the audio column is not touched.
     */
    private void selectSubtitleTrack(View selectedView, int trackIndex)
    {
        if (listener != null) {
            listener.onSubtitleSelected(trackIndex);
        }
        for (View view : subtitleViews) {
            if (view.equals(selectedView)) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    /**
     * Same pattern as selectSubtitleTrack, applied to the audio column.
     */
    private void selectAudioTrack(View selectedView, int trackIndex)
    {
        if (listener != null) {
            listener.onAudioSelected(trackIndex);
        }
        for (View view : audioViews) {
            if (view.equals(selectedView)) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    /**
     * Builds one option view whose text and background colours change with the pressed, focused
     * and selected states.
     */
    private ThemedTextView createOptionView(String language)
    {
        ThemedTextView textView = new ThemedTextView(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        int padding = getResources().getDimensionPixelSize(R.dimen.subtitles_option_padding);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_xxl));
        textView.setText(language);

        // ColorStateList uses the first matching row, so pressed, focused or selected text uses
        // the focus colour, and any other state falls through to the empty default row and uses
        // the normal text colour.
        int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_selected}, new int[0] // default state
        };
        int[] colors = new int[]{ThemeHelper.resolveColor("color-focus"), ThemeHelper.resolveColor("color-focus"), ThemeHelper.resolveColor("color-focus"), ThemeHelper.resolveColor("color-text")};
        ColorStateList colorList = new ColorStateList(states, colors);
        textView.setTextColor(colorList);
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));
        ColorDrawable colorDrawableNoFocus = new ColorDrawable();
        colorDrawableNoFocus.setColor(ThemeHelper.resolveColor("color-background"));
        GradientDrawable selBorder = new GradientDrawable();
        selBorder.setColor(ThemeHelper.resolveColor("color-background"));
        selBorder.setStroke(getResources().getDimensionPixelSize(R.dimen.vod_item_image_border), ThemeHelper.resolveColor("color-focus-background"));
        ColorDrawable colorDrawableTrans = new ColorDrawable();
        colorDrawableTrans.setColor(Color.TRANSPARENT);
        StateListDrawable stateListDrawable = new StateListDrawable();

        // StateListDrawable also picks the first matching entry, so selected-plus-focused must
        // come before focused alone. A focused selected option then shows the bordered background,
        // a focused unselected one the focus fill, a selected unfocused one the plain background,
        // and the rest stay transparent.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_focused}, selBorder);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, colorDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, colorDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, colorDrawableNoFocus);
        stateListDrawable.addState(StateSet.WILD_CARD, colorDrawableTrans);
        ThemeHelper.setBackground(textView, stateListDrawable);
        // Focusable so the D-pad can move between options, and clickable so the click listener
        // fires.
        textView.setFocusable(true);
        textView.setClickable(true);
        return textView;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The window has no title, is full screen and has a transparent background, so the
        // layout's own dark background is the only dimming shown.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        // requestFeature must be called before any content is set on the window, which is why it
        // is done here before the view exists.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public void showIn(Activity activity)
    {
        // The activity must be a FragmentActivity; any other Activity makes the cast fail with
        // ClassCastException.
        show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
    }
}
