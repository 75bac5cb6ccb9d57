/*
 * Callback interface with one method that hands a list of ContentAction objects to the
 * implementer.
 */
package tv.fenlebex.library.managers.content.listener;

import java.util.List;

import tv.fenlebex.library.managers.content.api.action.ContentAction;

public interface ContentListener {
    void onContentLoaded(List<ContentAction> actions);
}
