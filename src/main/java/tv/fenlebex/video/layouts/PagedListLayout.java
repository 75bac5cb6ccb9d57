package tv.fenlebex.video.layouts;

/**
 * A list that pages its adapter in: after each load the adapter tells it how many items the load
 * added, so it can keep the selection in place.
 */
public interface PagedListLayout {

    void scrollToPosition(int position);
}
