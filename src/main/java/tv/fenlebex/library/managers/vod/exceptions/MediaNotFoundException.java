package tv.fenlebex.library.managers.vod.exceptions;

/**
 * Exception emitted by VOD manager when movie not found.
 */
public class MediaNotFoundException extends Exception
{
}
