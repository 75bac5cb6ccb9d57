/*
 * Checked exception that carries only a message, with no cause or extra state.
 */
package tv.fenlebex.library.managers.exceptions;

public class InvalidActionException extends Exception {

    public InvalidActionException(String message) {
        super(message);
    }
}
