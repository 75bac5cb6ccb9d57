package tv.fenlebex.library.managers.media.api.resource;

/**
 * Kind of content that is played: a live channel, a program of the archive (catch-up),
 * a recording, a VOD movie or its trailer.
 */
public enum MediaType2 {
    CHANNEL,
    PROGRAM,
    RECORDING,
    MOVIE,
    MOVIE_TRAILER
}
