/*
 * Reorders each list it receives in place, ascending by each action's ordered position.
 */
package tv.fenlebex.video.options;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.listener.ContentListener;

public class ContentOrderSorter implements ContentListener {

    @Override
    public void onContentLoaded(List<ContentAction> list) {
        // The sort is stable, so actions with equal positions keep their incoming order; the list
        // must be modifiable.
        Collections.sort(list, new Comparator<ContentAction>() {
            @Override
            public int compare(ContentAction lhs, ContentAction rhs) {
                // Integer.compare avoids the overflow that subtracting extreme positions could
                // cause.
                return Integer.compare(lhs.getOrderedPosition(), rhs.getOrderedPosition());
            }
        });
    }
}
