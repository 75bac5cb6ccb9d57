/*
 * Callback contract reporting a change to one content id, with operation and data strings, and
 * closing.
 */
package tv.fenlebex.mycontent.listener;

public interface ContentListener {
    void onContentChanged(long contentId, String operation, String data);
    void onClosed();
}
