package tv.fenlebex.widgets.PagingHorizontalScrollView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the items of a PagingHorizontalScrollView: builds each item's view, restyles it when
 * its selection or focus changes and is told which item the strip has scrolled to.
 */
public abstract class PagingAdapter<T> {

    protected List<T> items = new ArrayList<>();

    public void setItems(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public int getCount() {
        return items.size();
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    /** Builds the view of an item, or rebinds convertView when it is given. */
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        return createItemView(position, convertView, parent, inflater);
    }

    public void onItemStateChanged(int position, View itemView, boolean selected, boolean focused) {
        updateItemView(position, itemView, selected, focused);
    }

    public void onItemScrolledTo(int position, View itemView) {
        onItemSelected(position, itemView);
    }

    public abstract View createItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater);

    public abstract void updateItemView(int position, View itemView, boolean selected, boolean focused);

    public abstract void onItemSelected(int position, View itemView);
}
