package tv.fenlebex.library.managers.vod.exceptions;

/**
 * Exception emitted by VOD manager when movie resource (stream) not found.
 */
public class MediaResourceNotFoundException extends Exception
{
}
