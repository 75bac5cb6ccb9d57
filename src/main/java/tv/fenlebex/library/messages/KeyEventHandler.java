/*
 * Receives key press and release events as Android key codes with their KeyEvent.
 */
package tv.fenlebex.library.messages;

import android.view.KeyEvent;

public interface KeyEventHandler {

    public boolean onKeyDown(int keyCode, KeyEvent event);

    public boolean onKeyUp(int keyCode, KeyEvent event);

}
