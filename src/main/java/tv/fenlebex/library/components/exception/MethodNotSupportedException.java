/*
 * Checked exception with only a message; DefaultNextList.getList catches it and falls back to
 * parsing the entries with Gson.
 */
package tv.fenlebex.library.components.exception;

public class MethodNotSupportedException extends Exception {

    public MethodNotSupportedException(String message) {
        super(message);
    }
}
