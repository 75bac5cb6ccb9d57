/*
 * Checked exception for parentally locked content; toString gives only the fixed class name, so
 * the message is read through getMessage.
 */
package tv.fenlebex.library.managers.content.api;

public class ContentParentallyLockedException extends Exception {

    public ContentParentallyLockedException(String msg) {
        super(msg);
    }

    @Override
    public String toString() {
        return "ContentParentallyLockedException";
    }
}
