/*
 * Overlay for movie and trailer playback. playContent checks the request, auto-shows the info bar
 * on a normal start and loads the content details in the background. showDetails stores them,
 * fills in the title, HD badge and duration, then starts from the beginning. findMedia picks the
 * matching media entry, by media id for movies and by preview source for trailers. movieDetails
 * stays null until details arrive, and the share dialog and the play/pause dialog rely on it.
 */
package tv.fenlebex.video;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.mapper.ContentMapper;
import tv.fenlebex.library.managers.vod.model.VideoQuality;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.ShareImageUtils;
import tv.fenlebex.utils.helpers.ContentSharingIntents;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.video.playback.MoviePlayConfig;
import tv.fenlebex.video.playback.PlayConfig;

public class MovieInfoOverlay extends VodInfoOverlay {

    /**
     * Details of the most recently loaded movie or trailer; set only in showDetails.
     */
    private VodContentDetailsDto movieDetails = null;

    @Override
    public void playContent(final PlayConfig moviePlayConfig) {
        // The parent handles every request first, including repeats and requests that the type
        // check below rejects.
        super.playContent(moviePlayConfig);

        // content holds the previous request until it is reassigned at the end of this method, so
        // a request matching it in both type and id loads nothing new.
        if (content != null && content.getContentType() == moviePlayConfig.getContentType() && content.getContentId().equals(moviePlayConfig.getContentId())) {
            return; //skip if we get the request to repeat same content
        }

        // The exception is thrown after the parent has already processed the config.
        if (moviePlayConfig.getContentType() != MediaType2.MOVIE && moviePlayConfig.getContentType() != MediaType2.MOVIE_TRAILER) {
            throw new IllegalArgumentException("contentType should be " + MediaType2.MOVIE + " or " +
                    MediaType2.MOVIE_TRAILER);
        }

        // Other start modes leave the info bar as it is.
        if (moviePlayConfig.getType() == PlayConfig.StartMode.NORMAL) {
            showInfoBar(PlayerControlsFragment.InfoBarShowMode.AUTO);
        }

        // Only a MoviePlayConfig carries a VOD category id; any other config sends null to both
        // lookups.
        final String vodCategoryId = moviePlayConfig instanceof MoviePlayConfig ? ((MoviePlayConfig) moviePlayConfig).getVodCategoryId() : null;
        new BackgroundTask<VodContentDetailsDto>(new Task<VodContentDetailsDto>() {
            @Override
            public VodContentDetailsDto run() throws Exception {
                // Trailers and movies use different detail lookups. Both pass the category id of
                // the requested config, or null.
                if (moviePlayConfig.getContentType() == MediaType2.MOVIE_TRAILER) {
                    return VodManagerImpl.getInstance().getContentDetailsFor(moviePlayConfig.getContentId(), vodCategoryId);
                } else {
                    return VodManagerImpl.getInstance().getCmContentDetailsFor(moviePlayConfig.getContentId(), vodCategoryId);
                }
            }
        }, new RestCallback<VodContentDetailsDto>() {
            @Override
            public void onSuccess(VodContentDetailsDto vodInfo) {
                showDetails(vodInfo);
            }
        }).execute();

        // findMedia and currentVodCategoryId read the content type, id and tracks from this last
        // requested config.
        content = moviePlayConfig;
    }

    @Override
    protected void updatePlaybackInfo(Long pos, Long percent, Long duration, String uri, String subuuid) {
        // Only the position, duration and uri are used; the percentage and the subtitle id are
        // dropped.
        updateProgress(pos, duration, uri);
    }

    @Override
    void showShareDialog() {
        // Loads the poster first. A failed load still shares, just without an image uri.
        ImageCache.getInstance().loadImage(movieDetails.getDescription(), ImageType.POSTER, null, new ImageCallback() {

            @Override
            public void onError(Throwable t) {
                shareMovie(null);
            }

            @Override
            public void onLoaded(BitmapDrawable bitmapDrawable) {
                shareMovie(ShareImageUtils.saveDrawableToUri(bitmapDrawable, MovieInfoOverlay.this.getContext()));
            }
        });
    }

    /**
     * The store lookup uses the movie's external url as the content id. When no intent can be
     * built, nothing is shown.
     */
    private void shareMovie(final Uri uri) {

        try {
            new BackgroundTask<>(new Task<ContentInfo>() {
                @Override
                public ContentInfo run() throws Exception {
                    String id = movieDetails.getExternalUrl();
                    return StoreManager.getInstance().getContentInfo(id);
                }
            }, new RestCallback<ContentInfo>() {
                @Override
                public void onSuccess(ContentInfo location) {
                    Intent shareIntent = ContentSharingIntents.buildVodShareIntent(location, uri);
                    if (shareIntent != null) {
                        startActivity(Intent.createChooser(shareIntent, null));
                    }
                }
            }).execute();
        } catch (Exception e) {
            // This catch only covers setting up and starting the task; a failed lookup goes to the
            // callback, which keeps the default failure handling.
            Logger.error("MovieInfoOverlayFragment", e);
        }
    }

    @Override
    protected void togglePlayPause() {
        // This opens the full VOD dialog for the loaded movie instead of toggling playback; before
        // the details load it opens nothing.
        if (movieDetails == null) {
            return;
        }
        PlayerDialogs.showVodDialogFull(ContentMapper.fromContentDetails(movieDetails), currentVodCategoryId(), new ArrayList<>(), getActivity(), String.valueOf(movieDetails.getId()), null);
    }

    private String currentVodCategoryId() {
        // Returns the category id of the last requested config when it is a MoviePlayConfig, and
        // null otherwise.
        if (content == null || !(content instanceof MoviePlayConfig)) {
            return null;
        }

        MoviePlayConfig moviePlayConfig = (MoviePlayConfig) content;
        return moviePlayConfig.getVodCategoryId();
    }

    private void showDetails(VodContentDetailsDto movie) {
        MediaDto videoMedia = findMedia(movie);

        // The progress resets before the new title is shown. The runtime text is cleared and is
        // not filled from the duration.
        seekBarLayout.setProgress(0);
        movieDetails = movie;
        contentName.setText(ParentalControl.maskTitle(movie.getTitle(), movie));
        totalRuntime.setText("");

        if (videoMedia != null) {

            VideoQuality videoQuality = videoMedia.getType();
            // The HD badge is changed only when the media reports a quality; otherwise it keeps
            // its previous visibility.
            if (videoQuality != null) {
                hdCapabilityImage.setVisibility(videoQuality == VideoQuality.HD ? View.VISIBLE : View.GONE);
            }

            switch (content.getContentType()) {
                case MOVIE_TRAILER:
                    if (!videoMedia.getPreviews().isEmpty()) {

                        // Durations are divided by 1000 before setDuration, so 5,400,000 gives
                        // 5400. Trailers use the first preview, and everything else uses the first
                        // source.
                        setDuration(videoMedia.getPreviews().get(0).getDuration() / 1000);
                    }
                    break;
                default:
                    if (!videoMedia.getSources().isEmpty()) {
                        setDuration(videoMedia.getSources().get(0).getDuration() / 1000);
                    }
            }
        }

        playFromStart();
    }

    /**
     * Returns null for any content type other than MOVIE or MOVIE_TRAILER, and showDetails then
     * skips the badge and the duration.
     */
    private MediaDto findMedia(VodContentDetailsDto movie) {
        MediaDto videoMedia = null;
        if (content.getContentType().equals(MediaType2.MOVIE)) {
            videoMedia = findMovieMedia(movie);
        } else if (content.getContentType().equals(MediaType2.MOVIE_TRAILER)) {
            videoMedia = findTrailerMedia(movie);
        }
        return videoMedia;
    }

    /**
     * Picks the media entry whose media id equals the requested content id.
     */
    private MediaDto findMovieMedia(VodContentDetailsDto movie) {
        for (MediaDto video : movie.getMediaList()) {
            if (video.getMediaId().equals(content.getContentId())) {
                return video;
            }
        }
        return null;
    }

    /**
     * Picks the first media entry that has a preview with the same source as any track in the
     * config. It always returns null when the config is not a MoviePlayConfig.
     */
    private MediaDto findTrailerMedia(VodContentDetailsDto movie) {
        for (MediaDto video : movie.getMediaList()) {
            if (content instanceof MoviePlayConfig) {
                for (MediaResource previewResource : video.getPreviews()) {
                    for (MediaResource trackResource : ((MoviePlayConfig) content).getTracks()) {
                        if (previewResource.getSrc().equals(trackResource.getSrc())) {
                            return video;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void refreshContent() {
    }
}
