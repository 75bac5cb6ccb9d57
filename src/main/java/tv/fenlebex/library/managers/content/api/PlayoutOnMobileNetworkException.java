/*
 * Checked exception whose message is fixed by the no-argument constructor.
 */
package tv.fenlebex.library.managers.content.api;

public class PlayoutOnMobileNetworkException extends Exception {

    public PlayoutOnMobileNetworkException() {
        super("Playout on mobile network is not allowed");
    }
}
