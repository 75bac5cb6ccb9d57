/*
 * Shows details for one EPG program and moves the shared player surface between full size and a
 * small window placed over the poster area. bindProgram stores the channel, program and lock flag,
 * builds playout coordinates and starts the poster load. It then fills the metadata views, or
 * blanks them when the program is parental-locked. updateProgramDetails, onRecordingChanged,
 * onCatchupChanged and updateChannelIcon later refresh parts for the bound channel and program.
 * onIndexSelected switches between the two playout layouts. The switches log and return while no
 * coordinates exist, and every view setter needs onViewCreated to have run first.
 */
package tv.fenlebex.epg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import tv.fenlebex.epg.layouts.ChannelBannerView;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.messages.BitmapUtils;
import tv.fenlebex.library.messages.IndexCallback;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class ProgramDetailsFragment extends Fragment implements KeyEventHandler, IndexCallback {
    private ChannelBannerView channelBanner;

    private ImageView posterBackground;

    private TextView titleView;
    private TextView lengthGenresView;
    private TextView countryView;
    private TextView releaseDateView;
    private TextView directorsView;
    private TextView actorsView;
    private TextView descriptionView;
    private ImageView catchupIcon;
    private ImageView recordingIcon;

    private ImageView videoBackground;
    private RelativeLayout videoPlaceholder;

    private UserChannel channel;
    private Program program;

    /**
     * Null until applyProgram finds a video placeholder. It is rebuilt on every bindProgram call
     * from the views' positions at that moment.
     */
    private PlayoutCoordinates playoutCoordinates;
    /**
     * When true, updateProgramDetails ignores later metadata so the locked placeholder text stays
     * in place.
     */
    private boolean parentalLocked;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_epg_program_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.posterBackground = view.findViewById(R.id.view_program_details_poster_background);
        this.titleView = view.findViewById(R.id.view_program_details_metadata_data_title);
        this.lengthGenresView = view.findViewById(R.id.view_program_details_metadata_data_length_genres_parental);
        this.countryView = view.findViewById(R.id.view_program_details_metadata_data_country);
        this.releaseDateView = view.findViewById(R.id.view_program_details_metadata_data_release_date);
        this.directorsView = view.findViewById(R.id.view_program_details_metadata_data_directors);
        this.actorsView = view.findViewById(R.id.view_program_details_metadata_data_actors);
        this.catchupIcon = view.findViewById(R.id.view_program_details_metadata_data_icon_catchup);
        this.recordingIcon = view.findViewById(R.id.view_program_details_metadata_data_icon_recording);
        this.descriptionView = view.findViewById(R.id.view_program_details_description_data);
        // Placeholder and background come from getActivity()'s view hierarchy, not this fragment's. Both
        // stay null when getActivity() is null, and applyProgram then never builds playout coordinates.
        this.videoPlaceholder = getActivity() != null ? (RelativeLayout) getActivity().findViewById(R.id.video_placeholder) : null;
        this.videoBackground = getActivity() != null ? (ImageView) getActivity().findViewById(R.id.background) : null;
        this.videoPlaceholder = getActivity() != null ? (RelativeLayout) getActivity().findViewById(R.id.video_placeholder) : null;
        this.channelBanner = view.findViewById(R.id.view_program_details_poster_channel_info_banner);
        this.catchupIcon.setImageDrawable(ThemeHelper.getDrawable(R.drawable.epg_capability_timeshift, false));
        this.recordingIcon.setImageDrawable(ThemeHelper.getDrawable(R.drawable.cib_record_enabled_icon, false));
        // One regular theme font is loaded from assets and shared by every text view. Only the
        // title adds the bold style.
        Typeface typeface = Typeface.createFromAsset(view.getContext().getAssets(), ThemeManager.getInstance().getFontPath(ThemeFontKey.REGULAR));
        this.titleView.setTypeface(typeface, Typeface.BOLD);
        this.lengthGenresView.setTypeface(typeface);
        this.countryView.setTypeface(typeface);
        this.releaseDateView.setTypeface(typeface);
        this.directorsView.setTypeface(typeface);
        this.actorsView.setTypeface(typeface);
        this.descriptionView.setTypeface(typeface);
    }

    /**
     * The playout layout is set up before any text. Whether the video is scaled depends on
     * changingChannels, which reaches applyProgram as its second argument; the epgMode argument
     * goes only to the channel banner.
     */
    public void bindProgram(UserChannel userChannel, float epgMode, Program program, boolean changingChannels, boolean catchUpAvailable, boolean parentalLocked) {
        this.channel = userChannel;
        this.program = program;
        this.parentalLocked = parentalLocked;
        applyProgram(program, changingChannels);
        if (parentalLocked) {
            // In the locked branch the title is a localized lock message, every metadata view is
            // cleared or hidden, and only the channel banner keeps real data.
            ThemeHelper.applyTheme(this.titleView, ThemeConfig.create().setTextFromKey(TextKey.BEETV_PARENTAL_LOCK_CHANNEL_TITLE));
            setLengthInfo(null, null, null);
            setCountries(Collections.emptyList());
            setReleaseDate("");
            setDirectors("");
            setActors("");
            setCatchupVisible(false);
            setRecordingVisible(false);
            setDescription("");
            setChannelInfo(userChannel.getNumber(), userChannel.getChannelName(), epgMode);
        } else {
            // The description is not set in this branch; updateProgramDetails supplies it.
            setTitle(program.getTitle());
            setLengthInfo(String.valueOf(program.getDuration()), program.getGenresText(), program.getAgeRating());
            setCountries(program.getCountries());
            setReleaseDate(program.getYear());
            setDirectors(program.getDirectors());
            setActors(program.getActors());
            setCatchupVisible(catchUpAvailable);
            setRecordingVisible(program.isReplayable());
            setChannelInfo(userChannel.getNumber(), userChannel.getChannelName(), epgMode);
        }
    }

    @Override
    public void onIndexSelected(int tagActive) {
        // Acts only while isAdded() is true. Tag 0 picks the scaled layout; any other value picks the
        // normal one.
        if (isAdded()) {
            if (tagActive == 0) {
                switchToScaledPlayout();
            } else {
                switchToNormalPlayout();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Puts the player surface back to full size before super.onDestroyView() runs.
        switchToNormalPlayout();
        super.onDestroyView();
    }

    /**
     * Matches the icon to the bound channel by channel name. A null argument, or no bound channel,
     * leaves the banner unchanged.
     */
    public void updateChannelIcon(UserChannel userChannel, Bitmap icon) {
        if (!(userChannel == null || this.channel == null || !userChannel.getChannelName().equals(this.channel.getChannelName()))) {
            this.channelBanner.setChannelIcon(icon);
        }
    }

    /**
     * The coordinates are measured before the playout switch below, because both switch methods
     * return early while playoutCoordinates is null.
     */
    private void applyProgram(Program program, boolean epgMode) {
        if (this.videoPlaceholder != null) {
            this.playoutCoordinates = new PlayoutCoordinates(this.videoPlaceholder, this.posterBackground);
        }
        loadPoster(program);
        // When the flag is true, the video is scaled and the poster is given alpha 0. Otherwise
        // the poster is fully opaque and the video is full size.
        if (epgMode) {
            switchToScaledPlayout();
            setBackgroundDimmed(true);
            return;
        }
        setBackgroundDimmed(false);
        switchToNormalPlayout();
    }

    private void setTitle(String title) {
        this.titleView.setText(title);
    }

    /**
     * Each part is appended onto the current text. For example, length "95", genres "Drama" and
     * rating 12 give "95 min - drama - PG-12". A rating of zero or below is left out.
     */
    private void setLengthInfo(String length, String category, Integer ageRating) {
        this.lengthGenresView.setText("");
        if (!(length == null || length.isEmpty())) {
            this.lengthGenresView.setText(String.format("%s min", new Object[]{length}));
        }
        if (!(category == null || category.isEmpty())) {
            this.lengthGenresView.setText(String.format("%s - %s", new Object[]{this.lengthGenresView.getText(), category.toLowerCase()}));
        }
        if (ageRating != null && ageRating.intValue() > 0) {
            this.lengthGenresView.setText(String.format("%s - PG-%d", new Object[]{this.lengthGenresView.getText(), ageRating}));
        }
        // The view is hidden whenever all three parts were absent, so no empty line takes up
        // space.
        if (this.lengthGenresView.getText().toString().isEmpty()) {
            this.lengthGenresView.setVisibility(View.GONE);
        } else {
            this.lengthGenresView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a localized label followed by the comma-joined list, for example "label: France,
     * Italy". A null or empty list hides the view.
     */
    private void setCountries(List<String> countries) {
        if (countries == null || countries.isEmpty()) {
            this.countryView.setText("");
            this.countryView.setVisibility(View.GONE);
            return;
        }
        String title = String.format("%s: %s", new Object[]{LocalizationManager.getInstance().get(TextKey.BEETV_PROGRAM_COUNTRY, String.class), TextUtils.join(", ", countries)});
        this.countryView.setText(title);
        this.countryView.setVisibility(View.VISIBLE);
    }

    /**
     * This and the next two setters follow the same pattern: a null or empty value hides the view,
     * and otherwise the text is a localized label, a colon and the value.
     */
    private void setReleaseDate(String releaseDate) {
        if (releaseDate == null || releaseDate.equals("")) {
            this.releaseDateView.setText(releaseDate);
            this.releaseDateView.setVisibility(View.GONE);
            return;
        }
        String title = String.format("%s: %s", new Object[]{LocalizationManager.getInstance().get(TextKey.BEETV_PROGRAM_RELEASE_DATE, String.class), releaseDate});
        this.releaseDateView.setText(title);
        this.releaseDateView.setVisibility(View.VISIBLE);
    }

    private void setDirectors(String directors) {
        if (directors == null || directors.equals("")) {
            this.directorsView.setText(directors);
            this.directorsView.setVisibility(View.GONE);
            return;
        }
        String title = String.format("%s: %s", new Object[]{LocalizationManager.getInstance().get(TextKey.BEETV_CONTENT_OPTION_DIRECTOR, String.class), directors});
        this.directorsView.setText(title);
        this.directorsView.setVisibility(View.VISIBLE);
    }

    private void setActors(String actors) {
        if (actors == null || actors.equals("")) {
            this.actorsView.setText(actors);
            this.actorsView.setVisibility(View.GONE);
            return;
        }
        String title = String.format("%s: %s", new Object[]{LocalizationManager.getInstance().get(TextKey.BEETV_CONTENT_OPTION_CASTING, String.class), actors});
        this.actorsView.setText(title);
        this.actorsView.setVisibility(View.VISIBLE);
    }

    /**
     * The icons use INVISIBLE rather than GONE, so they keep their space in the layout when
     * hidden.
     */
    private void setCatchupVisible(boolean visible) {
        if (visible) {
            this.catchupIcon.setVisibility(View.VISIBLE);
        } else {
            this.catchupIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void setRecordingVisible(boolean recordingActive) {
        if (recordingActive) {
            this.recordingIcon.setVisibility(View.VISIBLE);
        } else {
            this.recordingIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void setDescription(String description) {
        if (description == null) {
            description = "";
        }
        this.descriptionView.setText(description);
    }

    /**
     * Alpha 0 leaves the poster fully transparent, and 255 draws it fully opaque.
     */
    private void setBackgroundDimmed(boolean dimmed) {
        this.posterBackground.setImageAlpha(dimmed ? 0 : 255);
    }

    /**
     * Program.loadImage is given the poster view. Both callback overloads apply the same
     * centre-crop drawable to posterBackground and ignore the ImageView passed to them.
     */
    private void loadPoster(Program program) {
        program.loadImage(this.posterBackground, new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable bitmap) {
                if (ProgramDetailsFragment.this.posterBackground != null) {
                    ProgramDetailsFragment.this.posterBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ProgramDetailsFragment.this.posterBackground.setImageDrawable(bitmap);
                }
            }

            @Override
            public void onLoaded(BitmapDrawable bitmap, ImageView imageView) {
                if (ProgramDetailsFragment.this.posterBackground != null) {
                    ProgramDetailsFragment.this.posterBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ProgramDetailsFragment.this.posterBackground.setImageDrawable(bitmap);
                }
            }
        });
    }

    private void applyScaledPlayout() {
        updateBackground(true);
        setScaledBounds();
    }

    private void applyNormalPlayout() {
        updateBackground(false);
        setFullBounds();
    }

    private void updateBackground(boolean forScaledPlayout) {
        if (forScaledPlayout) {
            // Clears the part of the full background where the scaled video sits, so the video
            // shows through. Normal 0,0,1920,1080 with scaled 1200,100,1720,400 clears fractions 0.625, 0.093,
            // 0.896, 0.370. Right and bottom equal width and height only when left and top are 0.
            this.videoBackground.setImageBitmap(BitmapUtils.clearRegion(ThemeManager.getInstance().getThemedImage(R.drawable.image_background).getBitmap(), ((float) this.playoutCoordinates.scaledBounds.left) / ((float) this.playoutCoordinates.normalBounds.right), ((float) this.playoutCoordinates.scaledBounds.top) / ((float) this.playoutCoordinates.normalBounds.bottom), ((float) this.playoutCoordinates.scaledBounds.right) / ((float) this.playoutCoordinates.normalBounds.right), ((float) this.playoutCoordinates.scaledBounds.bottom) / ((float) this.playoutCoordinates.normalBounds.bottom)));
            return;
        }
        this.videoBackground.setImageBitmap(ThemeManager.getInstance().getThemedImage(R.drawable.image_background).getBitmap());
    }

    /**
     * Width and height come from the scaled bounds, and the left and top margins place the
     * surface. Bounds 1200,100,1720,400 give a 520 by 300 surface with margins 1200 and 100.
     */
    private void setScaledBounds() {
        MediaPlayerManager.getInstance().getPlayerSurface().setDimensions(this.playoutCoordinates.scaledBounds.right - this.playoutCoordinates.scaledBounds.left, this.playoutCoordinates.scaledBounds.bottom - this.playoutCoordinates.scaledBounds.top);
        MediaPlayerManager.getInstance().getPlayerSurface().setMargins(this.playoutCoordinates.scaledBounds.left, this.playoutCoordinates.scaledBounds.top, 0, 0);
    }

    /**
     * Sizes the surface to the placeholder's own bounds and clears every margin.
     */
    private void setFullBounds() {
        MediaPlayerManager.getInstance().getPlayerSurface().setDimensions(this.playoutCoordinates.normalBounds.right - this.playoutCoordinates.normalBounds.left, this.playoutCoordinates.normalBounds.bottom - this.playoutCoordinates.normalBounds.top);
        MediaPlayerManager.getInstance().getPlayerSurface().setMargins(0, 0, 0, 0);
    }

    /**
     * The placeholder is turned black before the background and surface return to full size.
     */
    private void switchToNormalPlayout() {
        if (this.playoutCoordinates == null) {
            Logger.debug("EPGProgramDetailsFragment", "Called switchToNormalPlayout() before playout coordinates set!");
            return;
        }
        setVideoPlaceholderColor(Color.BLACK);
        applyNormalPlayout();
    }

    /**
     * The order is the reverse of the normal switch: the background is cut out and the surface
     * resized first, then the placeholder takes the menu colour. getResources requires the
     * fragment to be attached.
     */
    private void switchToScaledPlayout() {
        if (this.playoutCoordinates == null) {
            Logger.debug("EPGProgramDetailsFragment", "Called switchToScaledPlayout() before playout coordinates set!");
            return;
        }
        applyScaledPlayout();
        setVideoPlaceholderColor(getResources().getColor(R.color.epg_blue_menu));
    }

    private void setVideoPlaceholderColor(int color) {
        this.videoPlaceholder.setBackgroundColor(color);
    }

    private void setChannelInfo(Integer channelNumber, String channelName, float epgMode) {
        this.channelBanner.setChannelInfo(channelNumber, channelName, epgMode);
    }

    /**
     * Refreshes every metadata view except the title and icons. It does nothing while the bound
     * program is parental-locked.
     */
    public void updateProgramDetails(Program program) {
        if (!this.parentalLocked) {
            setDirectors(program.getDirectors());
            setActors(program.getActors());
            setCountries(program.getCountries());
            setReleaseDate(program.getYear());
            setDescription(program.getDescription());
            setLengthInfo(String.valueOf(program.getDuration()), program.getGenresText(), program.getAgeRating());
        }
    }

    /**
     * Updates the recording icon only when both the channel id and the program id match the bound
     * ones. bindProgram must have run first, because channel and program are dereferenced without
     * a null check.
     */
    public void onRecordingChanged(String channelId, String programId, boolean recording) {
        if (this.channel.getUserChannelInfo() != null && this.channel.getUserChannelInfo().getId().toString().equals(channelId) && this.program.getProgramId().equals(programId)) {
            setRecordingVisible(recording);
        }
    }

    /**
     * Matches on channel id only, then decides visibility from the bound program's start time.
     */
    public void onCatchupChanged(String channelId, RecordingInfo2 recordingInfo) {
        if (this.channel.getUserChannelInfo() != null && this.channel.getUserChannelInfo().getId().toString().equals(channelId)) {
            // Visible when the program has started and started less than the timeshift window ago.
            // A window of 120 minutes is 7,200,000 ms: a program started 30 minutes ago shows the
            // icon, one started 3 hours ago does not.
            setCatchupIconVisible(recordingInfo.getTimeshiftMinutes() * 60 * 1000L > new Date().getTime() - this.program.getStartMillis() && this.program.getStartMillis() <= new Date().getTime());
        }
    }

    private void setCatchupIconVisible(boolean visible) {
        if (visible) {
            this.catchupIcon.setVisibility(View.VISIBLE);
        } else {
            this.catchupIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds two rectangles in pixels. normalBounds is the full video placeholder. scaledBounds is
     * the poster area, where the small video is drawn.
     */
    private class PlayoutCoordinates {
        Bounds normalBounds;
        /**
         * Added to the right and bottom edges of the scaled rectangle only.
         */
        private final int margin = 8;
        Bounds scaledBounds;

        private class Bounds {
            int bottom;
            int left;
            int right;
            int top;

            Bounds(int left, int top, int right, int bottom) {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }
        }

        /**
         * Before layout, views report zero positions and sizes, so both rectangles would collapse
         * to empty ones. normalBounds comes from the placeholder's position within its parent,
         * while scaledBounds comes from the poster's position on screen.
         */
        PlayoutCoordinates(View normalView, View scaledView) {
            this.normalBounds = new Bounds(normalView.getLeft(), normalView.getTop(), normalView.getRight(), normalView.getBottom());
            int[] coordinates = new int[2];
            scaledView.getLocationOnScreen(coordinates);
            // A poster at screen position 1200,100 with size 512 by 292 gives right 1200+512+8 =
            // 1720 and bottom 100+292+8 = 400.
            this.scaledBounds = new Bounds(coordinates[0], coordinates[1], (coordinates[0] + (scaledView.getRight() - scaledView.getLeft())) + margin, (coordinates[1] + (scaledView.getBottom() - scaledView.getTop())) + margin);
        }
    }
}
