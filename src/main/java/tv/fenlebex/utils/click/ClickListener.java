package tv.fenlebex.utils.click;

import android.view.View;

/**
 * Receives the clicks and long clicks of a view that ClickHandler is attached to.
 */
public interface ClickListener {

    void onClick(View view);

    void onLongClick(View view);
}
