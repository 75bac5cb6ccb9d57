/*
 * Attaches an AdapterClickHandler to an AdapterView, keeping at most one per view by storing it in
 * the view's tag. Each item click is forwarded together with the view's adapter.
 */
package tv.fenlebex.utils.click;

import android.view.View;
import android.widget.AdapterView;

import tv.fasternet.stb.R;

public class AdapterViewClickSupport extends AdapterClickHandler {

    private final AdapterView adapterView;

    private AdapterViewClickSupport(final AdapterView adapterView, boolean doubleTap, final GridClickListener listener) {
        super(listener, doubleTap);
        this.adapterView = adapterView;

        adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter is read on each click, so an adapter set after attaching is still
                // used.
                handleItemClick(AdapterViewClickSupport.this.adapterView.getAdapter(), v, position);
            }
        });
    }

    public static AdapterViewClickSupport attach(AdapterView view, GridClickListener listener) {
        return attach(view, true, listener);
    }

    public static AdapterViewClickSupport attach(AdapterView view, boolean doubleTap, GridClickListener listener) {
        AdapterViewClickSupport support = getClickSupport(view);

        if (support == null) {
            support = new AdapterViewClickSupport(view, doubleTap, listener);
            // Storing the instance in the tag makes later attach calls on the same view return it
            // unchanged, ignoring their listener and flag.
            view.setTag(R.id.adapter_view_item_click_support, support);
        }
        return support;
    }
}
