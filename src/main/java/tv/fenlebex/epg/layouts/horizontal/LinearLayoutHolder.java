/*
 * Wraps a row whose root view must be a LinearLayout. The constructor casts itemView and exposes
 * it as layout.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutHolder extends RecyclerView.ViewHolder {

    public LinearLayout layout;

    public LinearLayoutHolder(View itemView) {
        super(itemView);
        layout = (LinearLayout) itemView;
    }
}
