/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package tv.fenlebex.library.managers.content.api.channel;

public class ChannelNotFoundException extends Exception {

    public ChannelNotFoundException(String message) {
        super(message);
    }
}
