/*
 * Declares a callback that takes no arguments and returns nothing, run through perform().
 */
package tv.fenlebex.android.mycontent.module.lib.callback;

public interface Action {
    void perform();
}
